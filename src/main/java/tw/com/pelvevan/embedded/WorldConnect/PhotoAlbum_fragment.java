package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class PhotoAlbum_fragment extends Fragment{
	
	private static final String TAG = "PhotoAlbum";
	
	private PhotoPagerAdapter photoPagerAdapter;
	private CentralAlignPager photoViewPager;
	private ImageButton prevPhotoBtn, nextPhotoBtn, homeBtn;
	private RelativeLayout photoPagerLayout;
	private TextView photoNumber, photoIndex, photoCurrent, mTitle, photoTime;
	private ImageView pageBackground, pageImage, timeIcon;
	
	String date, ampm, time, timeInfo;
	
	private Resources resources;
	private Handler mUIHandler = null;
	private Activity activity;
	private Context context;
	View photoPager;
	private ProgressBar loadingIcon;
	private int currentImageIndex, mTotalPageSize;
	
	private int deleteImageIndex = -1;
	
	public ArrayList<File> albumPhotosFile;
	public ArrayList<Bitmap> albumPhotos = null;
	
	Bitmap bitmap;
	String[] token;
	int pagerWidth, pagerHeight, pagerMargin, pagerPadding;

	private boolean buttonHasEffect = false;
	private boolean Debug = false;
	
	private boolean reloading = false;

	ArrayList<View> photos = new ArrayList<View>();
	
	public void setDeleteImageIndex(int imageIndex) {
		deleteImageIndex = imageIndex;
	}
	
	public void setHandler(Handler handler) {
		mUIHandler = handler;
	}
	
	public void setPhotoResource(ArrayList<File> files) {
		albumPhotosFile = files;
	}
	
	public void setReloading(boolean reload) {
		reloading = reload;
	}

    /**
     * Function to update photos for the receiving broadcast.
     * */
	
	public void notifyDataChange() {
		
		// Runs only after onCreateView has built the first adapter and pager. Each call replaces
		// the adapter instead of updating the old one.
		if (photoPagerAdapter != null) {

			if (Debug) Log.e(TAG, "---------- data change");
			
			if (photos == null) {
				
				photos = new ArrayList<View>();
				
			} else {
				
				if (!photos.isEmpty()) {
					photos.clear();
				}
				
			}

			// proess for receiving broadcast, delete image
		    convertFileToBitmap();

			for (int i=0; i<albumPhotosFile.size(); i++) {

				// instantiating photo page
				View page = LayoutInflater.from(getActivity()).inflate((R.layout.photoalbum_page), (ViewGroup)getView().getParent(), false);
				
				pageBackground = (ImageView)page.findViewById(R.id.pageBackground);
				
				pageImage = (ImageView)page.findViewById(R.id.pageImage);
				pageImage.setImageBitmap(albumPhotos.get(i));
				
				// store background image view
				pageImage.setTag(pageBackground);
				
				// store page image view
				page.setTag(pageImage);
				
				photos.add(page);
				
			}
					
			// set the adapter
			photoViewPager.removeOnPageChangeListener(photoPagerAdapter);
			photoPagerAdapter = null;
			photoPagerAdapter = new PhotoPagerAdapter(photos);
			
			photoViewPager.destroyDrawingCache();
			photoViewPager.setOnTouchListener(photoPagerAdapter);
			photoViewPager.setAdapter(photoPagerAdapter);
	        photoViewPager.setPageTransformer(false, photoPagerAdapter);
	        photoViewPager.addOnPageChangeListener(photoPagerAdapter);
	        photoViewPager.setCounts(photos.size());
	        
	        mTotalPageSize = photos.size();
	        currentImageIndex = 0;
	        photoNumber.setText(Integer.toString(mTotalPageSize));
	        photoIndex.setText(" / " + Integer.toString(mTotalPageSize));
	        photoCurrent.setText(mTotalPageSize == 0 ? "0" : "1");
	        if (mTotalPageSize > 0) updatePhotoInfo(0);
	        
	        // Sent after the new adapter is in place, so the receiver sees the updated pages.
	        Message.obtain(mUIHandler, UIComm.FragmentID.PhotoAlbum_Data_Complete.ordinal()).sendToTarget();
		}
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
		
		// Raw height and width of image
	    final int rawHeight = options.outHeight;
	    final int rawWidth = options.outWidth;
	    int inSampleSize = 1;

	    // Images already within the target, or bounds of -1 from an undecodable file, keep the
	    // factor 1.
	    if (rawHeight > targetHeight || rawWidth > targetWidth) {

	        final int halfHeight = rawHeight / 2;
	        final int halfWidth = rawWidth / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) >= targetHeight
	                && (halfWidth / inSampleSize) >= targetWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * Rebuilds every bitmap regardless of deleteImageIndex or list sizes; always returns true.
	 */
	public boolean forceConvertToBitmap() {
		
		if (albumPhotos != null) {
			
			albumPhotos.clear();
			albumPhotos = null;
		}

		albumPhotos = new ArrayList<Bitmap>();
		
		// load all image files into bitmaps
		for (int i=0; i<albumPhotosFile.size(); i++) {
						
			// first decode with inJustDecodeBounds = true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    
			// With inJustDecodeBounds set, this pass only fills outWidth and outHeight; the bitmap
			// it returns is not used.
			bitmap = BitmapFactory.decodeFile(albumPhotosFile.get(i).getPath(), options);
			
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, 200, 200);

		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(albumPhotosFile.get(i).getPath(), options);
			
			// A file that cannot be decoded adds null, so bitmap indexes stay aligned with
			// albumPhotosFile.
			albumPhotos.add(bitmap);
		}
		
		return true;
	}
	
	/**
	 * Three cases: with no list yet it decodes everything; with a pending delete it drops just
	 * that bitmap; otherwise it redecodes everything only if files outnumber bitmaps. A non-null
	 * empty list is decoded in full as well.
	 */
	public void convertFileToBitmap() {
		
		if (albumPhotos == null || albumPhotos.isEmpty()) {
			
			albumPhotos = new ArrayList<Bitmap>();
			
			// load all image files into bitmaps
			for (int i=0; i<albumPhotosFile.size(); i++) {
				
				// first decode with inJustDecodeBounds = true to check dimensions
			    final BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    
				bitmap = BitmapFactory.decodeFile(albumPhotosFile.get(i).getPath(), options);
				
				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, 200, 200);

			    // Decode bitmap with inSampleSize set
			    options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(albumPhotosFile.get(i).getPath(), options);
				
				albumPhotos.add(bitmap);
			}
		} else {
			
			if (!albumPhotos.isEmpty()) {
				
				if (deleteImageIndex != -1) {
					
					if (Debug) Log.e(TAG, "deleteIndex = " + deleteImageIndex);
					
					// The caller must already have removed the matching file from albumPhotosFile,
					// or the two lists no longer line up by index.
					albumPhotos.remove(deleteImageIndex);
					// Cleared so that the next call does not remove a second bitmap.
					deleteImageIndex = -1;
				} else {
					
					if (albumPhotosFile.size() > albumPhotos.size()) {
						
						if (Debug) Log.e(TAG, "Image reload, convert to bitmap");
						
						albumPhotos.clear();
						
						// load all image files into bitmaps
						for (int i=0; i<albumPhotosFile.size(); i++) {
							
							// first decode with inJustDecodeBounds = true to check dimensions
						    final BitmapFactory.Options options = new BitmapFactory.Options();
						    options.inJustDecodeBounds = true;
						    
							bitmap = BitmapFactory.decodeFile(albumPhotosFile.get(i).getPath(), options);
							
							// Calculate inSampleSize
							options.inSampleSize = calculateInSampleSize(options, 200, 200);

						    // Decode bitmap with inSampleSize set
						    options.inJustDecodeBounds = false;
							bitmap = BitmapFactory.decodeFile(albumPhotosFile.get(i).getPath(), options);
							
							albumPhotos.add(bitmap);
						}
					}
				}				
			}
		}
	}
	
	public void updatePhotoInfo(int i) {
		
		// Expects names of the form A_B_C.ext with at least three underscore parts and a dot in
		// the third. For "A_B_C.jpg" the text is " A B C"; any other form throws.
		token = albumPhotosFile.get(i).getName().split("_");
        date = token[0];
        ampm = token[1];
        
        // remove extension from String token
        time = token[2].substring(0, token[2].indexOf("."));
        
        timeInfo = " " + date + " " + ampm + " " + time;
        
        photoTime.setText(timeInfo);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Needs setPhotoResource to have been called first, since this reads albumPhotosFile. It
		// runs before resources is set, and onCreateView needs both.
		convertFileToBitmap();
		
		// The cast throws if the fragment is hosted by any other activity.
		activity = (MainActivity)getActivity();
        context = activity.getApplicationContext();
        resources = context.getResources();
	}
	
	@Override
	public void onPause() {
		
		// call if fragment paused
		super.onPause();
	}
	
	@Override
	public void onStart() {
		
		// call if fragment started
		super.onStart();
	}
	
	@Override
	public void onResume() {

		// call if fragment resumed
		super.onResume();
		
		if (reloading) {
		
			loadingIcon.setVisibility(View.VISIBLE);
			photoViewPager.setVisibility(View.INVISIBLE);
		}
	}
	
	private class PhotoPagerAdapter extends PagerAdapter implements ViewPager.PageTransformer, ViewPager.OnPageChangeListener, View.OnTouchListener {

		private ArrayList<View> photos;
		
		private boolean ACTION_DOWN = false;
		private boolean ACTION_UP = true;
		
		private int currPosition = -1;
		private float positionSign = 0;
		private float positionOffset = 0;
		private float positionCompensation = 100;
		
		private int prevPosition = -1;
		private int nextPage = -1;
		
		private float prevPositionOffset = 0;
		
		public PhotoPagerAdapter(ArrayList<View> photos) {
			
			this.photos = photos;
		}

		// This method should create the requested page view as described by the position argument and add it to the container.
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			
			if (Debug) Log.e(TAG, "position = " + position);
			
			View page = photos.get(position);
			page.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Bundle bundle = new Bundle();
					// position is captured per page when the page is instantiated and sent as the
					// full-screen index.
					bundle.putInt("INDEX", position);
				
					Message message = Message.obtain(mUIHandler, UIComm.FragmentID.PhotoFullScreen.ordinal());
					message.setData(bundle);
					message.sendToTarget();
				}
				
			});
			container.addView(page);
						
			return page;
		}

		// This method should remove the page view at position requested by the argument from the ViewGroup container.
		// The page is the object instantiateItem gave: after a reload the list holds new pages.
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
			container.removeView((View) object);
		}

		// This method should return the number of pages currently available in the PagerAdapter.
		@Override
		public int getCount() {

			return photos.size();
		}

		// This method tells whether the given page view belongs to the given key object.
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View)object;
		}

		// This method should render the given property on the view each time its called.
		@Override
		public void transformPage(View page, float position) {
			
			// Relies on the tag chain built when pages are inflated: page tag holds the image
			// view, and the image view's tag holds the background view. A page without both tags
			// fails here.
			ImageView pageImage = (ImageView)page.getTag();
			ImageView backgroundImage = (ImageView)pageImage.getTag(); 
			
			// 100 marks "no baseline yet". The first transformPage call stores its position, and
			// later offsets are measured against it.
			if (positionCompensation == 100) {
				positionCompensation = position;
			}

			float positionDiff = position - positionCompensation;
			
			if (positionDiff != 0) {
				// Accumulates the direction of every call. The sum is cleared only when the pager
				// goes idle in onPageScrollStateChanged.
				positionSign += Math.signum(positionDiff);
			}
			float temp = Math.abs(positionDiff);		
			
			// scale page image
			pageImage.setScaleX(0.875f);
			pageImage.setScaleY(0.875f);
			
			// background shrinks vertically while moving away from center
			backgroundImage.setScaleX(0.9155f);
			// Y scale falls linearly with distance from center. At temp 0 it is 0.9675; at temp 1
			// it is 0.9675 - 0.052 = 0.9155, equal to the X scale, so a neighbour's background is
			// uniformly scaled.
			backgroundImage.setScaleY(-0.051999986f * temp + 0.9675f);
			
			// Horizontal gap between background and image at their resting scales (0.9155 vs
			// 0.875); verticalInset below is the vertical gap at 0.9675 vs 0.875.
			float horizontalInset = (backgroundImage.getWidth() * 0.9155f - pageImage.getWidth() * 0.875f) / 2;
			float verticalInset = (backgroundImage.getHeight() * 0.9675f - pageImage.getHeight() * 0.875f) / 2;
			// insetDiff is how much taller the vertical margin is than the horizontal one. The
			// page shift grows with distance, while the image shift is -insetDiff at the center
			// (temp 0) and zero one page away (temp 1).
			float insetDiff = verticalInset - horizontalInset;
			
			// vertical shift of the whole page and of the image inside it
			page.setTranslationY((verticalInset + insetDiff) * temp * 1.5f);
			pageImage.setTranslationY(insetDiff * (temp - 1));
		}

		// Triggered according to the page change state of the ViewPager.
		@Override
		public void onPageScrollStateChanged(int state) {
			
			if(Debug) Log.e(TAG, "onPageScroll state: " + state);
			
			// 0 is ViewPager.SCROLL_STATE_IDLE; the scroll bookkeeping restarts from zero for the
			// next drag.
			if (state == 0) {
				positionOffset = 0;
				positionSign = 0;
			}
		}

		// This method will be invoked when the current page is scrolled occurred rolling when changing page.
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			if(Debug) Log.e(TAG, "onPageScrolled: " + position + " selected" );
		}

		// Triggered when a new page is selected by the user, CAN be overridden.
		@Override
		public void onPageSelected(int position) {
			
			if (Debug) Log.e(TAG, "currentIndex = " + Integer.toString(currentImageIndex));
			if (Debug) Log.e(TAG, "position = " + Integer.toString(position));
			if (Debug) Log.e(TAG, "buttonEffect = " + buttonHasEffect);
			
			// skip if the change came from a button click
			if (!buttonHasEffect) {
				
				currentImageIndex = position;
				
				if (Debug) Log.e(TAG, "onPageSelected: " + position + " selected" );

				prevPhotoBtn.bringToFront();
				nextPhotoBtn.bringToFront();
				
				// update page index
				photoCurrent.setText(Integer.toString(position+1));

				updatePhotoInfo(position);
			}
		}
		
	    @Override
	    public int getItemPosition(Object object) {
	    	
	    	// Reporting every page as gone makes the pager discard and re-add all pages whenever
	    	// the data set is marked changed.
	    	return PagerAdapter.POSITION_NONE;
	    }
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	       
            // Returning false leaves the touch to the pager, so swiping still works.
            return false;
        }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	pagerWidth = (int)(UIComm.ScreenWidth*0.65);
    	pagerHeight = (int)(UIComm.ScreenHeight*0.675);
    	// The negative margin makes adjacent pages overlap. With padding and clipToPadding off,
    	// neighbours stay visible at the sides. For a 1000px screen: width 650, margin -276,
    	// padding 81.
    	pagerMargin = (int) (-pagerWidth*0.425);
    	pagerPadding = (int) (pagerWidth*0.125);
    	
    	if (Debug) {
    		
    		Log.e(TAG, "=================== onCreateView");
    		Log.e(TAG, "screenWidth=" + UIComm.ScreenWidth + ", pagerMargin=" + pagerMargin);
    	}

        View view = inflater.inflate(R.layout.photoalbum_fragment, container, false);
        
        // Title of fragment
        mTitle = (TextView)view.findViewById(R.id.photoalbumtitle);
        
        mTitle.setText(resources.getString(R.string.photoalbum_title));
        
        photoPagerLayout = (RelativeLayout)view.findViewById(R.id.pagerlayout_photoalbum);
        
        photoPager = inflater.inflate(R.layout.photoalbum_pager, container, false);
        
        if (photos == null) {
        	
        	photos = new ArrayList<View>();
        	
        } else {
        	
	        if (!photos.isEmpty()) {
	        	photos.clear();
	        }
        }

        // proess for receiving broadcast, delete image
        if (albumPhotosFile.size() > albumPhotos.size()) {

        	convertFileToBitmap();
		}
        
        // For each image, we create an ImageView to be placed in the ViewPager
        for (int i=0; i<albumPhotosFile.size(); i++) {
        	
        	View page = inflater.inflate((R.layout.photoalbum_page), container, false);
        	
			pageBackground = (ImageView)page.findViewById(R.id.pageBackground);
			
			pageImage = (ImageView)page.findViewById(R.id.pageImage);
			pageImage.setImageBitmap(albumPhotos.get(i));
			
			// store background image view
			pageImage.setTag(pageBackground);
			
			// store page image view
			page.setTag(pageImage);
			
			photos.add(page);
        }
        
		// set page adapter
        photoPagerAdapter = new PhotoPagerAdapter(photos);
        
        // Find the ViewPager that we set up in the XML.
        photoViewPager = (CentralAlignPager)photoPager.findViewById(R.id.photoalbum_pager);
        photoViewPager.setCounts(photos.size());

        // Set a page margin between pages, use negative value for paging transformer
        photoViewPager.setPageMargin(pagerMargin);
        photoViewPager.setClipToPadding(false);
        photoViewPager.setPadding(pagerPadding, 0, pagerPadding, 0);
        photoViewPager.setOnTouchListener(photoPagerAdapter);
        photoViewPager.setAdapter(photoPagerAdapter);
        photoViewPager.setPageTransformer(false, photoPagerAdapter);
        photoViewPager.addOnPageChangeListener(photoPagerAdapter);
        
        mTotalPageSize = photos.size();

        prevPhotoBtn = (ImageButton)view.findViewById(R.id.prevphoto_photoalbum);
        nextPhotoBtn = (ImageButton)view.findViewById(R.id.nextphoto_photoalbum);
        
        loadingIcon = (ProgressBar)view.findViewById(R.id.loading_photoalbum);
        
        // While reloading, the pager view is not attached to the layout, and only the loading icon
        // shows.
        if (!reloading) {

	        loadingIcon.setVisibility(View.INVISIBLE);
	        photoViewPager.setVisibility(View.VISIBLE);
	        
	        photoPagerLayout.addView(photoPager);
        } else {
        	
        	loadingIcon.setVisibility(View.VISIBLE);
        	photoViewPager.setVisibility(View.INVISIBLE);
        }
        
        photoNumber = (TextView)view.findViewById(R.id.photonumber_photoalbum);
        photoNumber.setText(Integer.toString(mTotalPageSize));
        
        photoIndex = (TextView)view.findViewById(R.id.photoindex_photoalbum);
        photoIndex.setText(" / " + Integer.toString(mTotalPageSize));
        
        photoCurrent = (TextView)view.findViewById(R.id.currentindex_photoalbum);
        
        // updatePhotoInfo indexes the file list, so it and the "1" label are only used when there
        // is at least one photo.
        if (mTotalPageSize == 0) {
        	
        	photoCurrent.setText("0");
        	
        } else {
        	
        	photoCurrent.setText("1");
        }
        
        timeIcon = (ImageView)view.findViewById(R.id.timeicon_photoalbum);
        photoTime = (TextView)view.findViewById(R.id.phototime_photoalbum);
        
        // show time info
        if (mTotalPageSize == 0) {
        	
        	timeIcon.setVisibility(View.INVISIBLE);
        	
        } else {
        	
	        // update photo info
        	updatePhotoInfo(0);
        }
        
        // Set previous photo listener
        prevPhotoBtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
            	// Set before setCurrentItem so onPageSelected does not apply the same step a
            	// second time.
            	buttonHasEffect = true;
            	
    			if (Debug) Log.e(TAG, "1111 currentIndex = " + Integer.toString(currentImageIndex));
    			
    			// process if album is empty
    			if (mTotalPageSize == 0) { buttonHasEffect = false; return; }
    			
                // At the first photo there is nowhere to go, so only the info text is refreshed.
                if (currentImageIndex == 0) {
                	
                	updatePhotoInfo(0);
                	
                } else {
                    
                	photoViewPager.setCurrentItem(currentImageIndex-1);
                	// The old 0-based index equals the new 1-based number: moving from index 3 to
                	// 2 shows "3".
                	photoCurrent.setText(Integer.toString(currentImageIndex));
                	
                	updatePhotoInfo(currentImageIndex-1);
                	
                	currentImageIndex--;
                }
                
                nextPhotoBtn.bringToFront();
                buttonHasEffect = false;
            }
        });
        
        // Set next photo listener
        nextPhotoBtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
            	buttonHasEffect = true;
            	
            	if (Debug) Log.e(TAG, "2222 currentIndex = " + Integer.toString(currentImageIndex) );
            	
            	// process if album is empty
            	if (mTotalPageSize == 0) { buttonHasEffect = false; return; }
            	
                if (currentImageIndex == mTotalPageSize-1) {  
                	
                	updatePhotoInfo(mTotalPageSize-1);

                } else {
                    
                	photoViewPager.setCurrentItem(currentImageIndex+1);
                	// The old index plus 2 is the new 1-based number: moving from index 2 to 3
                	// shows "4".
                	photoCurrent.setText(Integer.toString(currentImageIndex+2));
                	
                	updatePhotoInfo(currentImageIndex+1);
                	
                	currentImageIndex++;
                }
                
                prevPhotoBtn.bringToFront();
                buttonHasEffect = false;
            }
        });
        
        // Home Button
        homeBtn = (ImageButton)view.findViewById(R.id.homeButton_photoalbum);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });

        return view;
    }
}

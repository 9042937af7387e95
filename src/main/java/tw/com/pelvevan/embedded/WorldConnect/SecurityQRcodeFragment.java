/*
 * Shows a QR code for a device chosen from a spinner, fetching the code through the host handler
 * and drawing it on a background task. Selecting a device sends Security_Ask_CPMS_QRCode with the
 * device address. The host later calls processAck, which either draws the new string, falls back
 * to the string cached for that spinner position, or shows a message. GenQRCode encodes
 * QRCodeContent into qrcBitmap off the UI thread, then shows it with its acquisition time. A 500
 * ms runnable keeps the window immersive and refreshes the spinner whenever deviceListUpdated is
 * set; it stops once the fragment is hidden or the home button is pressed.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import tw.com.pelvevan.embedded.WorldConnect.function.MyTimeDate;

public class SecurityQRcodeFragment extends Fragment {
	
	private String TAG = "SecurityQRcodeFragment";
	
	public String mAccountId;
	
	private Context context;
	
	private Activity activity;
	
	private TextView mSpinner_mask;
	private Spinner mDeviceList;
	private ImageButton mHomeButton;
	private ProgressBar mQRCodeLoading;
	private ImageView mSecurityQRcode;
	private TextView mTitle;
	private TextView mQRCodeGenTime;

	/**
	 * Static caches indexed by spinner position that hold the last QR string and its acquisition
	 * time for each device; they outlive the fragment instance, and positions must stay below six.
	 */
	private static String previousQRCd[] = {"","","","","",""}; // for different CPMS Device QR codes
	private static String QRCodeGetTimed[] ={"","","","","",""};
	private static String previousQRCode;
	public static String QRCodeContent="";
	/**
	 * Written by GenQRCode.doInBackground and read in onPostExecute; the task's own Bitmap result
	 * is not used.
	 */
	private static Bitmap qrcBitmap = null;
	private static String ackData="";

	/**
	 * Static, so the selected device address survives re-creation of the fragment and is what
	 * getCurrentDeviceAddress returns.
	 */
	private static String mCurrentDevice = "";

	private static int selectedPosition = 0;
	
	private int QRCodeWidth;
	private int QRCodeHeight;
	
	private ArrayAdapter<String> deviceList;
	/**
	 * The position the refresh runnable restores after the list changes; it also decides whether
	 * onItemSelected sends a request while the list is flagged as updated.
	 */
	private static int lastSelecteditme=0;
	
	private static String genTime="";
	
	private GenQRCode genQRcode;
	
	private Resources resources;
	
	private int uiOptions;
	private View decorView;
	
	public String getCurrentDeviceAddress() {
		return mCurrentDevice;
	}
	
	private Handler checkAckHandler = new Handler();
	
	private Runnable runnable;
	
	/**
	 * Must be set true after the two public lists change; the runnable clears it after refreshing
	 * the spinner. It starts true, so the first tick refreshes the spinner.
	 */
	public boolean deviceListUpdated = true;
	
	/**
	 * Parallel lists: the name at spinner position i belongs to the address at index i, which
	 * askCPMSQRcode sends.
	 */
	public ArrayList<String> qrcodeDeviceAddress = new ArrayList<String>();
	public ArrayList<String> qrcodeDeviceName = new ArrayList<String>();
	
	private Handler mMainUIHandler;
	
	public void setHandler(Handler handler){
		mMainUIHandler = handler;
	}
	
	public void setQRCodeString(String content) {
		QRCodeContent = content;
	}
	
	public void setAck(String ack) {
		ackData = ack;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (MainActivity) getActivity();
		context = activity.getApplicationContext();
		resources = getActivity().getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.security_qrcode_fragment, container, 
				false);
		
		mTitle = (TextView) view.findViewById(R.id.securityqrcode_title);
		mTitle.setText("QR Code");
		
		//AdjustDevice spinner width
		mDeviceList = (Spinner) view.findViewById(R.id.device_list_spinner);
		ViewGroup.LayoutParams dl = mDeviceList.getLayoutParams();
		// Half the screen width, e.g. 540 px on a 1080 px wide screen.
		dl.width = (int) (UIComm.ScreenWidth * 0.5);
		mDeviceList.setLayoutParams(dl);
		
		mQRCodeLoading = (ProgressBar) view.findViewById(R.id.qrcodeloading);
		mQRCodeLoading.setVisibility(View.VISIBLE);
		mSecurityQRcode = (ImageView) view.findViewById(R.id.securityqrcode_qrcode);
		mQRCodeGenTime = (TextView) view.findViewById(R.id.genera_time);
		mQRCodeGenTime.setText("  ");
		
		//set size of qrcode
		QRCodeWidth = (int) (UIComm.ScreenWidth * 0.80);
		QRCodeHeight = (int) (UIComm.ScreenWidth * 0.80);
		ViewGroup.LayoutParams ll = mSecurityQRcode.getLayoutParams();
		ll.width = QRCodeWidth;
		ll.height = QRCodeHeight;
		mSecurityQRcode.setLayoutParams(ll);
		
		decorView = activity.getWindow().getDecorView();
		// Immersive flags that the runnable reapplies whenever the decor view's visibility value
		// drifts from them.
		uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		
		mHomeButton = (ImageButton) view.findViewById(R.id.homeButton_securityqrcode);
		mHomeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Stops the polling runnable before leaving so it no longer touches this
				// fragment's views.
				checkAckHandler.removeCallbacks(runnable);
				
				Message mFragmentAttributeMsg = Message
						.obtain(mMainUIHandler,
								UIComm.FragmentID.Home_Button
										.ordinal());
				
				mFragmentAttributeMsg.sendToTarget();
				
			}
		});
		
		deviceList = new ArrayAdapter<String>(activity,R.layout.spinner_qrcode_device, qrcodeDeviceName);

        /**  
         * Set to devices list
         */

		mDeviceList.setAdapter(deviceList);
		mDeviceList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id)
			{
				// While deviceListUpdated is true, a request goes out only if lastSelecteditme is
				// 0; otherwise the selection only triggers a request after the runnable has
				// cleared the flag.
				if(qrcodeDeviceAddress.isEmpty() == false) {
					mQRCodeLoading.setVisibility(View.VISIBLE);
					if(deviceListUpdated == false){
						askCPMSQRcode(position);
					}else{
						if(lastSelecteditme == 0 && deviceListUpdated == true){
							askCPMSQRcode(position);
						}
						
					}
					
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Periodically check if updates needed
		runnable = new Runnable(){
			@Override
 			public void run() {
		        if(decorView.getSystemUiVisibility() != uiOptions){ 
		        	decorView.setSystemUiVisibility(uiOptions);
		        }
				
		        // Refreshes the adapter from qrcodeDeviceName, clears the flag, then restores the
		        // previous selection.
		        if(deviceListUpdated == true) {
					deviceList.notifyDataSetChanged();
					deviceListUpdated = false;
					mDeviceList.setSelection(lastSelecteditme);
				}
		        // Reschedules itself only while the fragment is visible; once hidden the loop
		        // ends, and only a new onCreateView starts it again.
		        if(isVisible()){
				checkAckHandler.postDelayed(this,500);
		        }
		        else
		        	checkAckHandler.removeCallbacks(runnable);
			}
		};
		checkAckHandler.postDelayed(runnable, 500);
		
		return view;
	}
	
	/**
	 * Records the position in the static fields that processAck and the caches rely on, then asks
	 * the host to fetch the code for that address, passed under "DeviceXMPPId".
	 */
	private void askCPMSQRcode(final int position) {
		mCurrentDevice = qrcodeDeviceAddress.get(position);
		SecurityQRcodeFragment.selectedPosition = position;
		lastSelecteditme = position;
		/**
		 * Ask for the QR code of the selected device.
		 */
		Message mSendAckRequestMsg = Message
				.obtain(mMainUIHandler,
						UIComm.FragmentID.Security_Ask_CPMS_QRCode
								.ordinal());
		Bundle b = new Bundle();
		b.putString("DeviceXMPPId", mCurrentDevice);
		mSendAckRequestMsg.setData(b);
		mSendAckRequestMsg.sendToTarget();
	}
	
	/**
	 * ack must be a valid DoorQRCodeAck ordinal, or values()[ack] throws
	 * ArrayIndexOutOfBoundsException. Results are stored under selectedPosition, the position of
	 * the last request.
	 */
	public void processAck(int ack, String qrcodeString) {
		SocketCommand.DoorQRCodeAck re = SocketCommand.DoorQRCodeAck.values()[ack];
		switch (re){
		case OK:
			// An empty OK reply means the device has no code: the image is cleared and the cache
			// slot is emptied, so a later FAIL shows nothing stale.
			if(qrcodeString.equals("")) {
				mSecurityQRcode.setImageResource(android.R.color.transparent);
				mQRCodeLoading.setVisibility(View.INVISIBLE);
				mQRCodeGenTime.setText(R.string.qrcode_no_qrcode);
				previousQRCd[selectedPosition] ="";
				QRCodeGetTimed[selectedPosition] = "";
			}
			else {
				//show qr code
				genTime = MyTimeDate.genDateTime("-");
				QRCodeContent = qrcodeString;
				previousQRCd[selectedPosition] =qrcodeString;
				QRCodeGetTimed[selectedPosition] = genTime;
				
				genQRcode = new GenQRCode();
				genQRcode.execute();
			}
			break;
		case FAIL:
			// On FAIL the cached string is drawn again with its stored time, so the time shown is
			// when that code was first received.
			if(!previousQRCd[selectedPosition].equals("")){
				//show previous qr code
				QRCodeContent = previousQRCd[selectedPosition];
				genTime = QRCodeGetTimed[selectedPosition];
				
				genQRcode = new GenQRCode();
				genQRcode.execute();
				
				Toast.makeText(activity, R.string.qrcode_server_not_ready, Toast.LENGTH_LONG).show();
			}
			else{
				previousQRCd[selectedPosition] ="";
				QRCodeGetTimed[selectedPosition] = "";
				mSecurityQRcode.setImageResource(android.R.color.transparent);
				mQRCodeLoading.setVisibility(View.INVISIBLE);
				Toast.makeText(activity, R.string.qrcode_server_not_ready, Toast.LENGTH_LONG).show();
			}
			break;
			
		case BUSY:
			// BUSY changes no view state, so the loading indicator keeps its current visibility.
			Toast.makeText(activity, R.string.qrcode_server_not_ready, Toast.LENGTH_LONG).show();
			break;
			
		default:
			break;
			
		}
		
	}
	
	public void setLoading(boolean isLoading) {
		
		if(isLoading == true)
			mQRCodeLoading.setVisibility(View.VISIBLE);
		else
			mQRCodeLoading.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * processAck creates a new instance for each render because an AsyncTask can execute only
	 * once.
	 */
	public class GenQRCode extends AsyncTask<String, Integer, Bitmap> {
		
		@Override
		protected void onPreExecute() {
			if (mQRCodeLoading.getVisibility() == View.INVISIBLE) {
				mQRCodeLoading.setVisibility(View.VISIBLE);
			}
			
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			MultiFormatWriter writer = new MultiFormatWriter();
			
			try {
				// Sets the highest error-correction level and a two-module quiet zone; encode
				// scales the matrix to QRCodeWidth x QRCodeHeight.
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				hints.put(EncodeHintType.MARGIN , 2);

				BitMatrix bitMatrix = writer.encode(QRCodeContent, BarcodeFormat.QR_CODE, QRCodeWidth, QRCodeHeight, hints);
				qrcBitmap = Bitmap.createBitmap(QRCodeWidth, QRCodeHeight, Bitmap.Config.ARGB_8888);
				// Copies each matrix cell to one pixel, black when set; on WriterException,
				// qrcBitmap keeps its previous image.
				for (int y = 0; y < QRCodeHeight; ++y) {
					for (int x = 0; x < QRCodeWidth; ++x) {
						qrcBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
					}
				}
			} catch (WriterException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			mSecurityQRcode.setImageBitmap(qrcBitmap);
			mQRCodeLoading.setVisibility(View.INVISIBLE);
			// Loads the label resource first, then appends a space and genTime to it.
			mQRCodeGenTime.setText(R.string.qrcode_acquired_time);
			mQRCodeGenTime.setText(mQRCodeGenTime.getText()+" "+genTime);
		}
	}
	
}

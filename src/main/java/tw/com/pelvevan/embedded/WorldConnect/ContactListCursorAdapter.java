/*
 * Fills the phone book list rows from a contact Cursor. newView inflates a row, collects its views
 * into a ContactDataManager holder stored as the view's tag and reads the current row into it.
 * bindView takes that holder back, reads the row again to set the texts and rebuild a ContactData,
 * then shows or hides the block icon. It also swaps icons and text colors for the row whose
 * position equals the value set through setSelectItem. The last ContactData read is kept in the
 * contactData field.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ContactListCursorAdapter extends CursorAdapter{


	LayoutInflater inflater;
	Cursor mCursor;
	public ImageView contactIcon;
	String[] text;
	String[] position;
	int[] icons;
	private final String TAG = "CursorAdapter";
	private final boolean Debug = false;
	ContactData contactData;
	private Resources resources;
	/**
	 * Position of the highlighted row; -1 matches no row, so nothing is highlighted until
	 * setSelectItem is called. Rows already on screen take the new value only on their next
	 * bindView.
	 */
	private int select_item = -1 ;
	
	public ContactListCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	
		mCursor = cursor;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }
	 
	public void setSelectItem(int select_item){
		this.select_item = select_item;
	}
	
	/**
	 * View holder and row reader in one: it keeps a row's views and the values last read from the
	 * Cursor.
	 */
	class ContactDataManager {
		TextView contactNameText;
		TextView floorInfoText;
		TextView unitIDText;
		TextView addressText;
		ImageView contactIcon;
		ImageView unitIDIcon;
		ImageView floorIcon;
		ImageView addressIcon;
		ImageView blockIcon;
		
		int id;
		String contactType;
		String contactName;
		String buildingNumber;
		String address;
		String floor; 
		String houseNumber;
		String sipNumber;
		String xmppID;
		Cursor cursor;
		boolean isBlock;
		ContactData contactData;
		public ContactDataManager() {}
		
		/**
		 * Reads the Cursor's current row, writes four of its values into the holder's TextViews
		 * and returns a new ContactData built from them. Each column is read in its own try block,
		 * so a missing column leaves the text "null" (or id -1, or block false) in that field
		 * without stopping the others. The TextViews must be assigned, as newView does, before
		 * this is called.
		 */
		public ContactData readContactData(Cursor cursor) {
			this.cursor = cursor;
			try{
				id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			}catch(Exception e){
				id = -1;
				e.printStackTrace();
			}
			try{
				contactType = cursor.getString(cursor.getColumnIndexOrThrow("CONTACT_TYPE"));
			}catch(Exception e){
				contactType = "null";
				e.printStackTrace();
			}
			// ContactPerson rows show the floor with an F suffix and the address alone, so floor
			// "3" becomes "3F"; other types show the floor as stored and the address joined
			// directly with the door number.
			if(contactType.equals("ContactPerson")){
				try{
					address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"));
				}catch(Exception e){
					address = "null";
					e.printStackTrace();
				}
				try{
					floor = cursor.getString(cursor.getColumnIndexOrThrow("FLOOR"))+"F";
				}catch(Exception e){
					floor = "null";
					e.printStackTrace();
				}
			}else {
				try{
					address = cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS"))+cursor.getString(cursor.getColumnIndexOrThrow("DOOR_NUMBER"));
				}catch(Exception e){
					address = "null";
					e.printStackTrace();
				}
				try{
					floor = cursor.getString(cursor.getColumnIndexOrThrow("FLOOR"));
				}catch(Exception e){
					floor = "null";
					e.printStackTrace();
				}
			}
	        try{
	        	contactName = cursor.getString(cursor.getColumnIndexOrThrow("CONTACT_NAME"));
	        }catch(Exception e){
	        	contactName = "null";
	        	e.printStackTrace();
	        }
	        try{
	        	buildingNumber = cursor.getString(cursor.getColumnIndexOrThrow("BUILDING_NUMBER"));
	        } catch(Exception e){
	        	buildingNumber = "null";
	        	e.printStackTrace();
	        }
	        try{
	        	houseNumber = cursor.getString(cursor.getColumnIndexOrThrow("HOUSE_NUMBER"));
	        }catch(Exception e){
	        	houseNumber = "null";
	        	e.printStackTrace();
	        }
	        try{
	        	sipNumber = cursor.getString(cursor.getColumnIndexOrThrow("SIP_NUMBER"));
	        }catch(Exception e){
	        	sipNumber = "null";
	        	e.printStackTrace();
	        }
	        try{
	        	xmppID = cursor.getString(cursor.getColumnIndexOrThrow("XMPP_ID"));
	        }catch(Exception e){
	        	xmppID = "null";
	        	e.printStackTrace();
	        }
	        try{
	        	// parseBoolean gives true only for "true" in any case; a null value gives false.
	        	isBlock = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("IS_BLOCK")));
	        }catch(Exception e){
	        	isBlock = false;
	        	e.printStackTrace();
	        }
	        contactNameText.setText("  " + contactName);
	        // Shows text such as "  A / 3F"; each label starts with two spaces.
	        floorInfoText.setText("  "+ buildingNumber + " / " + floor);
	        unitIDText.setText("  "+  houseNumber );
	        addressText.setText("  " + address);
			contactData = new ContactData();
			contactData.setId(id);
			contactData.setContactType(contactType);
			contactData.setContactName(contactName);
			contactData.setBuildingNumber(buildingNumber);
			try{
				// DOOR_NUMBER is read again on its own, since for other types it was merged into
				// address above.
				contactData.setDoorNumber(cursor.getString(cursor.getColumnIndexOrThrow("DOOR_NUMBER")));
			}catch(Exception e){
				contactData.setDoorNumber("null");
				e.printStackTrace();
			}
			contactData.setAddress(address);
			// The ContactData holds the display forms: floor may carry the F suffix and address
			// may include the door number.
			contactData.setFloor(floor);
			contactData.setHouseNumber(houseNumber);
			contactData.setSIPNumber(sipNumber);
			contactData.setXMPPID(xmppID);
			contactData.setBlock(isBlock);
			return contactData;
		}
	}

	/**
	 * Holder of the most recently created row; each row's own holder lives in its view's tag.
	 */
	ContactDataManager contactDataManager;
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.listview_phone_book, parent, false);
		
		contactDataManager = new ContactDataManager();
		
		contactDataManager.contactIcon = (ImageView) v.findViewById(R.id.contacticon_phonebook);
		contactDataManager.contactNameText = (TextView) v.findViewById(R.id.contactname_phonebook);
		contactDataManager.unitIDIcon = (ImageView) v.findViewById(R.id.unitidicon_phonebook);
		contactDataManager.unitIDText = (TextView) v.findViewById(R.id.unitid_phonebook);
		contactDataManager.floorIcon = (ImageView) v.findViewById(R.id.flooricon_phonebook);
		contactDataManager.floorInfoText = (TextView) v.findViewById(R.id.floorinfo_phonebook);
		contactDataManager.addressIcon = (ImageView) v.findViewById(R.id.addressicon_phonebook);
		contactDataManager.addressText = (TextView) v.findViewById(R.id.address_phonebook);
		contactDataManager.blockIcon = (ImageView) v.findViewById(R.id.blockicon_phonebook);
		
		// The row is read once at creation; bindView reads it again and then applies the block and
		// highlight styling.
		contactData = contactDataManager.readContactData(cursor);
		
		// Public field that points only at the icon of the most recently created row.
		contactIcon = (ImageView) v.findViewById(R.id.contacticon_phonebook);
		v.setTag(contactDataManager);
		
    	return v;	

  	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag set in newView; a recycled view keeps its holder and only the Cursor row
		// changes.
		ContactDataManager holder = (ContactDataManager) view.getTag();
		contactData = holder.readContactData(cursor);
		
		// Cursor position of the row being bound, compared with select_item to pick the highlight.
		int position = cursor.getPosition();
		/*** ====ContactList排版==== ***/
		if(contactData.isBlock()){
			holder.blockIcon.setVisibility(View.VISIBLE);
		} else{
			holder.blockIcon.setVisibility(View.INVISIBLE);
		}
		
		// The highlighted row gets fixed hover images and the active color; every other row gets
		// selector drawables and a color state list, whose look changes with the view's state.
		if(position == select_item){
			holder.contactIcon.setImageResource(R.drawable.contacticon_hover_phonebook);
			holder.contactNameText.setTextColor(resources.getColor(R.color.phonebook_active));
			holder.unitIDIcon.setImageResource(R.drawable.unitidicon_hover_phonebook);
			holder.unitIDText.setTextColor(resources.getColor(R.color.phonebook_active));
			holder.floorIcon.setImageResource(R.drawable.flooricon_hover_phonebook);
			holder.floorInfoText.setTextColor(resources.getColor(R.color.phonebook_active));
			holder.addressIcon.setImageResource(R.drawable.addressicon_hover_phonebook);
			holder.addressText.setTextColor(resources.getColor(R.color.phonebook_active));	
		}
		else{
			holder.contactIcon.setImageResource(R.drawable.contacticon_selector);
			holder.contactNameText.setTextColor(resources.getColorStateList(R.color.font_selector_phonebook));
			holder.unitIDIcon.setImageResource(R.drawable.unitidicon_selector);
			holder.unitIDText.setTextColor(resources.getColorStateList(R.color.font_selector_phonebook));
			holder.floorIcon.setImageResource(R.drawable.flooricon_selector);
			holder.floorInfoText.setTextColor(resources.getColorStateList(R.color.font_selector_phonebook));
			holder.addressIcon.setImageResource(R.drawable.addressicon_selector);
			holder.addressText.setTextColor(resources.getColorStateList(R.color.font_selector_phonebook));
		}
		
	}
	
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return	1;
	} 
	
	
}

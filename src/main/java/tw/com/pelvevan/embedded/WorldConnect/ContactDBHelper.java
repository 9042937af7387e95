/*
 * Stores contact records in one SQLite table through Android's SQLiteOpenHelper and answers
 * lookups on it. Callers insert ContactData objects, then read rows back either as Cursors already
 * moved to the first row or as single column values found by XMPP id or house number. One writable
 * database handle is opened lazily, kept in a field and reused by every query. Each
 * Cursor-returning query also stores its Cursor in the shared cursor field, so closeAll can close
 * the latest one before closing the database. The block flag is kept as the text "true" or
 * "false", and the blocked-contact queries compare against that text.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Opens ContactData.db at schema version 5; any version change drops the table and builds it
 * again.
 */
public class ContactDBHelper extends SQLiteOpenHelper {
	private final String TAG = "ContactDataDBHelper";
	private static final boolean Debug = false;

	public static final String DATABASE_TABLE_NAME = "ContactData";
	
	public static final String DATABASE_NAME = "ContactData"+".db";
	/**
	 * Raising this number makes the framework call onUpgrade, which discards every stored contact
	 * and recreates an empty table.
	 */
	public static final int DATABASE_VERSION = 5;

	/**
	 * Shared handle returned by getDatabase; it is reopened on demand after closeAll closes it.
	 */
	private SQLiteDatabase database;
	private Context context;
	
	/**
	 * Receives the Cursor of each query that assigns to it, so closeAll can close the most recent
	 * one.
	 */
	private Cursor cursor; 
	private Cursor  contactNameCursor;
	private Cursor  houseNumberCursor;
	/**
	 * Cursor of the latest getBlockedByXmpp call; that method closes it before it returns.
	 */
	public Cursor getBlockByXmppCursor;
	public enum Filter{
		CONTACT_NAME,BUILDING_NUMBER, ADDRESS, DOOR_NUMBER, FLOOR, HOUSE_NUMBER, IS_BLOCK,XMPP_ID
	};
	/**
	 * Column selectors set by changeFilters; entry i here pairs with entry i of the search strings
	 * given to getQueryResultsCursorAND.
	 */
	private Filter[] filters;
	
	public ContactDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is an auto-increment primary key; every other column, the block flag included, is
		// text declared as VARCHAR(50), a length SQLite does not enforce.
		String createDataBase = "CREATE TABLE "+DATABASE_TABLE_NAME+" ( "+
								"_id INTEGER"+" PRIMARY KEY AUTOINCREMENT, "+
								ContactData.COLUMN_CONTACT_TYPE+" VARCHAR(50), "+
								ContactData.COLUMN_CONTACT_NAME+" VARCHAR(50), "+
								ContactData.COLUMN_BUILDING_NUMBER+" VARCHAR(50), "+
								ContactData.COLUMN_ADDRESS+" VARCHAR(50), "+
								ContactData.COLUMN_DOOR_NUMBER+" VARCHAR(50), "+
								ContactData.COLUMN_FLOOR+" VARCHAR(50), "+
								ContactData.COLUMN_HOUSE_NUMBER+" VARCHAR(50), "+
								ContactData.COLUMN_IS_BLOCK+" VARCHAR(50) ,"+
								ContactData.COLUMN_SIP_NUMBER+" VARCHAR(50), "+
								ContactData.COLUMN_XMPP_ID+" VARCHAR(50), "+
								ContactData.COLUMN_IP_ADDRESS+" VARCHAR(50) "+ 
								");";
		db.execSQL(createDataBase);
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no rows: the whole table is dropped and rebuilt with the current
		// schema.
		String dropDatabase = "DROP TABLE "+DATABASE_TABLE_NAME;
		db.execSQL(dropDatabase);
		
		onCreate(db);
	}
	
	//------------------------------------------------------------------------
	//-- Database
	//------------------------------------------------------------------------

	public SQLiteDatabase getDatabase(){
		
		// Reopens when the previous handle was closed, for example by closeAll, so the helper
		// stays usable afterward.
		if(database==null || ( !database.isOpen() ) ){
			  database = this.getWritableDatabase();
	    }
		return database;
	}
	
	
	//------------------------------------------------------------------------
	//-- Checking database existence
	//------------------------------------------------------------------------

	// Check the database file exists
	public boolean checkDatabaseExist(){	
		// Looks at the file on disk instead of opening the helper, so the check does not create
		// the database.
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		
		return dbFile.exists();
	}
	
	public void deleteDatabase(){
		// Closes the last query Cursor and the open handle before the file is removed.
		this.closeAll();
		context.deleteDatabase(DATABASE_NAME);
	}
	
	//------------------------------------------------------------------------
	//-- INSERT DATA
	//------------------------------------------------------------------------
	
	public void addContactData(ContactData cd){
		ContentValues cv = new ContentValues();
		
		cv.put(ContactData.COLUMN_CONTACT_TYPE, cd.getContactType()); 
		cv.put(ContactData.COLUMN_CONTACT_NAME, cd.getContactName());
		cv.put(ContactData.COLUMN_BUILDING_NUMBER, cd.getBuildingNumber());
		cv.put(ContactData.COLUMN_ADDRESS, cd.getAddress());
		cv.put(ContactData.COLUMN_DOOR_NUMBER, cd.getDoorNumber());
		cv.put(ContactData.COLUMN_FLOOR, cd.getFloor());
		cv.put(ContactData.COLUMN_HOUSE_NUMBER, cd.getHouseNumber());
		// The boolean becomes the text "true" or "false"; getContactDataCursorByBlocked and
		// getBlockedByXmpp match on the exact string "true".
		String bflag = String.valueOf(cd.isBlock());
		cv.put(ContactData.COLUMN_IS_BLOCK,bflag );
		cv.put(ContactData.COLUMN_SIP_NUMBER, cd.getSIPNumber());
		cv.put(ContactData.COLUMN_XMPP_ID, cd.getXMPPID());
		cv.put(ContactData.COLUMN_IP_ADDRESS, cd.getIPAddress());
		
		SQLiteDatabase db = getDatabase();
		// No _id is put in the values, so SQLite assigns the next auto-increment value and the id
		// held by the ContactData is not stored.
		db.insert(DATABASE_TABLE_NAME, null, cv);
		
		
	}		
	
	//------------------------------------------------------------------------
	//-- QUERY DATA
	//------------------------------------------------------------------------	
	public void changeFilters(Filter[] filters){
		// The array is kept by reference, so later changes the caller makes to it affect the next
		// search.
		this.filters = filters;
	}
	
	public Cursor getQueryResultsCursorAND(String[] search_strings){
		// With no filters or no search strings set, every row is returned.
		if(filters==null || search_strings == null || search_strings.equals("")){
			
			return getAllContactDataCursor();
			
		}else{
			ArrayList<String> query_strings = new ArrayList<String>();
			int len = search_strings.length;
			String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+" WHERE ";
			
			// Builds one LIKE clause per search string joined with AND; filters {CONTACT_NAME,
			// FLOOR} with strings {"ann", "3"} give WHERE CONTACT_NAME LIKE ? AND FLOOR LIKE ?
			// with arguments %ann% and %3%.
			for(int i=0;i<len;i++){
				Filter filter = filters[i];
				String search_string = search_strings[i];
				switch(filter){
					case CONTACT_NAME: 
										query_string+=ContactData.COLUMN_CONTACT_NAME+" LIKE ? ";
										break;
					case BUILDING_NUMBER:
										query_string+=ContactData.COLUMN_BUILDING_NUMBER+" LIKE ? ";
										break;
					case ADDRESS:
										query_string+=ContactData.COLUMN_ADDRESS+" LIKE ? ";
										break;
					case DOOR_NUMBER:
										query_string+=ContactData.COLUMN_DOOR_NUMBER+" LIKE ? ";
										break;
					case FLOOR:
										query_string+=ContactData.COLUMN_FLOOR+" LIKE ? ";
										break;
					case HOUSE_NUMBER:
										query_string+=ContactData.COLUMN_HOUSE_NUMBER+" LIKE ? ";
										break;
					case IS_BLOCK:
										query_string+=ContactData.COLUMN_IS_BLOCK+" LIKE ? ";
										break;
					case XMPP_ID:
										query_string+=ContactData.COLUMN_XMPP_ID+" LIKE ? ";
										break;
	
				}
				
				// The % on both sides turns each term into a substring match; the text is bound as
				// an argument rather than joined into the SQL, although any % or _ inside it still
				// acts as a wildcard.
				query_strings.add("%"+search_string+"%");
				
				// AND goes only between clauses, never after the last one.
				if(i+1 <len){
					query_string+="AND ";
				}
			}		
			
			
			SQLiteDatabase sqldb = getDatabase();
			cursor = sqldb.rawQuery(query_string, query_strings.toArray (new String[query_strings.size()]) );
			
	        if(cursor!=null){
	        	// The Cursor comes back on its first row so callers can read columns at once; on
	        	// an empty result moveToFirst returns false and no row is current.
	        	cursor.moveToFirst();
	        }
	        
	        return cursor;
		}
	}
	
	/**
	 * Exact match on the primary key, so at most one row comes back.
	 */
	public Cursor getContactDataCursorById(int id){
		String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
							  " WHERE "+ContactData.COLUMN_ID+"=?";
		
		SQLiteDatabase sqldb = getDatabase();
		cursor = sqldb.rawQuery(query_string, new String[]{String.valueOf(id)} );
		synchronized(cursor){
		if(cursor != null){
			cursor.moveToFirst();
		}
		return cursor;
		}
	}
	public Cursor getContactDataCursorByXMPPID(String xmppID){
		// Locks on the helper itself, whereas the other queries here lock on their own newly made
		// Cursor.
		synchronized(this){
		String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
				  " WHERE "+ContactData.COLUMN_XMPP_ID+"=?";

		SQLiteDatabase sqldb = getDatabase();
		cursor = sqldb.rawQuery(query_string, new String[]{xmppID} );
		if(cursor != null){
		cursor.moveToFirst();
		}
		return cursor;
		}
	}
	
	/**
	 * Returns CONTACT_NAME of the first row with this XMPP id, or the empty string when no row
	 * matches; the Cursor is closed before returning.
	 */
	public String getContactNameByXMPPID(String xmppID){
		String contactName="";
			String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
					  " WHERE "+ContactData.COLUMN_XMPP_ID+"=?";
	
			SQLiteDatabase sqldb = getDatabase();
			contactNameCursor = sqldb.rawQuery(query_string, new String[]{xmppID} );
            synchronized(contactNameCursor){		
			if(contactNameCursor != null && !contactNameCursor.isClosed() && contactNameCursor.getCount() != 0 ){
			      if(!contactNameCursor.isAfterLast() && contactNameCursor != null){
			    	  contactNameCursor.moveToFirst();
				      contactName = contactNameCursor.getString(contactNameCursor.getColumnIndexOrThrow("CONTACT_NAME"));
			      }
			}
			contactNameCursor.close();
			return contactName;
        }
	}
	
	/**
	 * Same lookup as getContactNameByXMPPID but reads HOUSE_NUMBER; an error reading the column is
	 * printed and the empty string returned.
	 */
	public String getHouseNumberByXMPPID(String xmppID){
		String houseNumber="";
			String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
					  " WHERE "+ContactData.COLUMN_XMPP_ID+"=?";
	
			SQLiteDatabase sqldb = getDatabase();
			houseNumberCursor = sqldb.rawQuery(query_string, new String[]{xmppID} );
            synchronized(houseNumberCursor){		
			if(houseNumberCursor != null && !houseNumberCursor.isClosed() && houseNumberCursor.getCount() != 0 ){
			      if(!houseNumberCursor.isAfterLast() && houseNumberCursor != null){
			    	  houseNumberCursor.moveToFirst();
			    	  try{
			    		  houseNumber = houseNumberCursor.getString(houseNumberCursor.getColumnIndexOrThrow("HOUSE_NUMBER"));
			    		  
			    	  }catch(Exception e){
			    		  e.printStackTrace();
			    	  }
			      }
			}
			houseNumberCursor.close();
			return houseNumber;
        }
	}
	
	/**
	 * Matches rows whose IS_BLOCK text is exactly "true", as addContactData writes it.
	 */
	public Cursor getContactDataCursorByBlocked(){
		String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
				  " WHERE "+ContactData.COLUMN_IS_BLOCK+"=?";
        String blocked = "true";
		SQLiteDatabase sqldb = getDatabase();
		cursor = sqldb.rawQuery(query_string, new String[]{blocked} );
		
		synchronized(cursor){
		if(cursor != null){
			
			cursor.moveToFirst();
		}
		return cursor;
		}
	}
	
	/**
	 * Reads IS_BLOCK from the first row with this XMPP id and compares it with "true"; the Cursor
	 * is closed before either return.
	 */
	public boolean getBlockedByXmpp(String xmppID ){
			String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
					  " WHERE "+ContactData.COLUMN_XMPP_ID+"=?";
			
			SQLiteDatabase sqldb = getDatabase();
			getBlockByXmppCursor = sqldb.rawQuery(query_string, new String[]{xmppID} );
			String isBlocked = " ";
            synchronized(getBlockByXmppCursor){		
			if(getBlockByXmppCursor != null && !getBlockByXmppCursor.isAfterLast() ){
				getBlockByXmppCursor.moveToFirst();
				isBlocked = getBlockByXmppCursor.getString(getBlockByXmppCursor.getColumnIndexOrThrow("IS_BLOCK"));
				getBlockByXmppCursor.close();
				if(isBlocked.equals("true")){
					return true;
				}else return false;
			}
			getBlockByXmppCursor.close();
			return false;
            }
			
	}

	
	/**
	 * Combines up to three optional LIKE filters and leaves out any empty argument; buildingNumber
	 * "A", houseFloor "" and houseNumber "12" give WHERE BUILDING_NUMBER LIKE ? AND HOUSE_NUMBER
	 * LIKE ? with %A% and %12%. None of the three may be null, since length() is called on each.
	 */
	public Cursor getContactDataCursorBysearch(String buildingNumber,String houseFloor, String houseNumber){
		String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+" WHERE ";
		ArrayList<String> query_strings = new ArrayList<String>();
		if(buildingNumber.length() > 0){
			query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+" WHERE "+
					  ContactData.COLUMN_BUILDING_NUMBER+" LIKE ? ";
			query_strings.add("%" + buildingNumber + "%");
		}

		if(houseFloor.length() > 0){
			// AND is needed only when an earlier clause was written.
			if(buildingNumber.length() > 0){
				query_string+="AND ";
			}
			query_string+=ContactData.COLUMN_FLOOR+" LIKE ? ";
			query_strings.add("%"+houseFloor+"%");
		}
		if(houseNumber.length() > 0){
			// The house number clause follows whichever of the first two clauses exist.
			if(buildingNumber.length()>0 || houseFloor.length()>0){
				query_string+="AND ";
			}
			query_string+=ContactData.COLUMN_HOUSE_NUMBER+" LIKE ? ";
			query_strings.add("%"+houseNumber+"%");
		}	
		
		
		// With all three arguments empty, the string ending in WHERE is replaced by a plain
		// full-table select with no arguments.
		if(query_strings.size() == 0){
			query_string = "SELECT * FROM "+DATABASE_TABLE_NAME;
			cursor = getDatabase().rawQuery(query_string, null );
		}else{
			cursor = getDatabase().rawQuery(query_string, query_strings.toArray (new String[query_strings.size()]) );
		}
		synchronized(cursor){
		
		if(cursor != null){
			cursor.moveToFirst();
		}
		return cursor;
		}
	}
	
	/**
	 * Exact match on HOUSE_NUMBER, unlike the substring match in getContactDataCursorBysearch.
	 */
	public Cursor getContactDataCursorByIDSearch(String houseNumber){
		
		String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
							  " WHERE "+ContactData.COLUMN_HOUSE_NUMBER+"=?";
		SQLiteDatabase sqldb = getDatabase();
		cursor = sqldb.rawQuery(query_string, new String[]{houseNumber} );
		synchronized(cursor){
		if(cursor != null){
			cursor.moveToFirst();
		}
		return cursor;
		}
	}
	
	/**
	 * Rows whose _id is greater than id: id 5 returns rows 6, 7 and onward, which under
	 * auto-increment are the rows inserted after row 5.
	 */
	public Cursor getContactDataCursorByIdCondition(int id){
		String query_string = "SELECT * FROM "+DATABASE_TABLE_NAME+
							  " WHERE "+ContactData.COLUMN_ID+" > ?";
		
		SQLiteDatabase sqldb = getDatabase();
		cursor = sqldb.rawQuery(query_string, new String[]{String.valueOf(id)} );
		synchronized(cursor){
		if(cursor != null){
			cursor.moveToFirst();
		}
		return cursor;
		}
	}
	
	
	/**
	 * Reads only IS_BLOCK of the first matching row; Boolean.valueOf turns "true" in any case into
	 * true and anything else, null included, into false. The finally block closes the Cursor even
	 * when the read throws.
	 */
	public boolean getIsBlockByHouseNumber(String houseNumber){
		
		try{
			cursor = getDatabase().rawQuery("SELECT "+ContactData.COLUMN_IS_BLOCK+
											" FROM "+DATABASE_TABLE_NAME+
											" WHERE "+ContactData.COLUMN_HOUSE_NUMBER+
											"=?", new String[]{houseNumber});
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				return Boolean.valueOf(cursor.getString((0)));
			} else return false;
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * Also the fallback of getQueryResultsCursorAND; like the other queries it leaves the Cursor
	 * on the first row.
	 */
	public Cursor getAllContactDataCursor(){
		cursor = getDatabase().rawQuery("SELECT * FROM "+DATABASE_TABLE_NAME, null);
		
        if(cursor!=null){
        	cursor.moveToFirst();
        }
		return cursor;
	}
	
	//------------------------------------------------------------------------
	//-- UPDATE DATA
	//------------------------------------------------------------------------
	
	public boolean updateContactData(int id, String key, String value){
		
		ContentValues cv = new ContentValues();
		cv.put( key, value );
		
        int item = getDatabase()
        		   .update(
        				   DATABASE_TABLE_NAME,
        				   cv,
        				   ContactData.COLUMN_ID+"=?",
        				   new String[]{String.valueOf(id)}
        				  );
        return item>0;
	}
	
	//------------------------------------------------------------------------
	//-- Close
	//------------------------------------------------------------------------
	
	public void closeAll(){
	    // Only the Cursor in the shared field is closed; the handle is closed next, and
	    // getDatabase reopens it on its next call.
	    if(cursor != null) cursor.close();
		this.getDatabase().close();
	}	
	
	/**
	 * Current local time as year-month-day hour:minute:second on a 24-hour clock, formatted with
	 * the default locale.
	 */
	public static String getNowDateTime(){
		return new SimpleDateFormat(
				  "yyyy-MM-dd HH:mm:ss", 
				  Locale.getDefault()
				 ).format(new Date());
	}

}

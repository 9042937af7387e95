/*
 * Stores call-log entries in one SQLite table and reads, matches, updates and deletes them as
 * CallRecordData objects. Each row holds the eight text fields of a record plus an auto-increment
 * _id. Update and delete never use _id; they build their WHERE clause from whichever fields of the
 * given record are non-null, through getWhereClause and getWhereArgs, which walk the same array in
 * the same order. One writable connection and the last query cursor are kept in fields, reopened
 * by getDatabase on demand and released by closeAll or closeDB.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class CallRecordDBHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private final String TAG = "CallRecordDB";
    public static final String 	COLUMN_CALL_DATE = "CALL_DATE";
    public static final String 	COLUMN_CALL_TIME = "CALL_TIME";
    public static final String 	COLUMN_CALL_NAME = "CALL_NAME";
    public static final String 	COLUMN_CALL_HOUSE_NUMBER = "CALL_HOUSE_NUMBER";
    public static final String 	COLUMN_CALL_TYPE = "CALL_TYPE";
    public static final String 	COLUMN_CALL_XMPP_ID = "CALL_XMPP_ID";
    public static final String 	COLUMN_CALL_TIME_MILLI = "CALL_TIME_MILLI";
    public static final String COLUMN_CALL_TOTAL_TIME = "CALL_TOTAL_TIME";

	/**
	 * Call type codes, kept as strings in the CALL_TYPE column and turned back into labels by
	 * CallRecordData.getCallTypeName.
	 */
	public static final int CALL_IN = 1;
	public static final int CALL_MISSED = 2;
	public static final int CALL_OUT =3;
	
	public static final String DATABASE_NAME = "CallRecord.db";
	/**
	 * Any change to this number makes onUpgrade run, which discards every stored record.
	 */
	public static final int DATABASE_VERSION = 6;
    public static final String DATABASE_TABLE_NAME = "CallRecord";


    private static Context context;
    /**
     * Cursor of the most recent query; getQueryCount reads it and closeAll or closeDB close it.
     */
    private Cursor cursor;
    private static final boolean Debug = false;
    Resources resources;


    public CallRecordDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        CallRecordDBHelper.context = context;
        resources = context.getResources();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every field, including the millisecond time and type code, is VARCHAR text, so values
        // come back as strings and compare as text in WHERE clauses.
        db.execSQL("CREATE TABLE " + DATABASE_TABLE_NAME  +
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + COLUMN_CALL_DATE  + " VARCHAR(50)," +
                " " + COLUMN_CALL_TIME + " VARCHAR(50)," +
                " " + COLUMN_CALL_NAME + " VARCHAR(50)," +
                " " + COLUMN_CALL_HOUSE_NUMBER + " VARCHAR(50)," +
                " " + COLUMN_CALL_TYPE + " VARCHAR(50)," +
        		" " + COLUMN_CALL_TOTAL_TIME + " VARCHAR(50)," +
        		" " + COLUMN_CALL_XMPP_ID + " VARCHAR(50)," +
                " " +  COLUMN_CALL_TIME_MILLI + " VARCHAR(50)" +
                ");");
    }

    /**
     * Runs for any pair of old and new versions and rebuilds the table empty, so no record
     * survives an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 將舊表格刪除
        db.execSQL("DROP TABLE " + DATABASE_TABLE_NAME);
        // 建立新版本表格
        onCreate(db);
    }


    public SQLiteDatabase getDatabase() {
        // Reopens after closeAll or closeDB, so the helper stays usable once closed.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    public boolean checkDatabaseExist() {
        // Only checks for the file at the app's database path; it neither opens it nor checks the
        // table.
        File file = context.getDatabasePath(DATABASE_NAME);
        return file.exists();
    }

    /*刪除資料庫*/
    public void deleteDatabase() {
        // Closes the cursor and connection first so the file is not held open while it is removed.
        closeAll();
        context.deleteDatabase(DATABASE_NAME);
    }


    public void closeDB() {
        if (cursor != null) {
            cursor.close();
        }
        // getDatabase opens a connection if none is open, so this ends with the connection closed
        // either way.
        database = getDatabase();
        database.close();
    }


	public void insertCallRecordList(ArrayList<CallRecordData> data_Array) {

		// One ContentValues is reused; each pass puts all eight keys, so nothing from an earlier
		// record carries over, and nothing checks for duplicates before inserting.
		ContentValues values = new ContentValues();
		for (CallRecordData dataClassArray : data_Array) {
			values.put(CallRecordDBHelper.COLUMN_CALL_DATE, dataClassArray.getCallDate());
			values.put(CallRecordDBHelper.COLUMN_CALL_TIME, dataClassArray.getCallTime());
			values.put(CallRecordDBHelper.COLUMN_CALL_NAME, dataClassArray.getCallName());
			values.put(CallRecordDBHelper.COLUMN_CALL_HOUSE_NUMBER, dataClassArray.getCallHouseNumber());
            values.put(CallRecordDBHelper.COLUMN_CALL_TYPE, dataClassArray.getCallType());
            values.put(CallRecordDBHelper.COLUMN_CALL_TOTAL_TIME, dataClassArray.getCallTotalTime());
			values.put(CallRecordDBHelper.COLUMN_CALL_XMPP_ID, dataClassArray.getCallXmppID());
			values.put(CallRecordDBHelper.COLUMN_CALL_TIME_MILLI, dataClassArray.getCallTimeInMillis());
			getDatabase().insert(DATABASE_TABLE_NAME, null, values);
		}
	}


    /**
     * Joins a "column=? " term with AND for each non-null entry of _column_data, taking the column
     * at the same index; both arrays must be the same length. Example: columns {A, B, C} with data
     * {x, null, z} gives "A=? AND C=? ". All-null data gives an empty result.
     */
    private String getWhereClause(String tableName, String[] columns, String[] _column_data ) {
        String str = "";
        int length = columns.length;
        for ( int count=0; count < length-1; count++ ) {
            if ( _column_data[count] != null ) {
                if (str.isEmpty()) {
                    str += columns[count] + "=? ";
                } else {
                    str += "AND " + columns[count] + "=? ";
                }
            }
        }

        if ( _column_data[length-1] != null ) {
            if ( str.isEmpty() ) {
                str += columns[length-1] + "=? ";
            } else {
                str += "AND " + columns[length-1] + "=? ";
            }
        }
        return str;
    }


    /**
     * Keeps the non-null entries in index order, so the example above yields {x, z}, matching the
     * placeholders one to one.
     */
    private String[] getWhereArgs(String[] _column_data ) {
        ArrayList<String> str = new ArrayList<String>();
        int length = _column_data.length;
        for ( int count = 0; count < length; count++) {
            if ( _column_data[count] != null)
                str.add(_column_data[count]);
        }
        return str.toArray(new String[str.size()]);
    }

    private void showSQL(String Tag , String sql, String[] data) {
        String showData = "";
        for ( String item : data )
            showData += item +",";

    }

    private boolean deleteData(String tableName, String[] columns, String[] _column_data) {
        String whereClause = getWhereClause(tableName,columns, _column_data);
        String[] whereArgs = getWhereArgs(_column_data);
        boolean result = getDatabase().delete(tableName, whereClause, whereArgs) > 0;
        return result;
    }

    /**
     * Rows are picked by the non-null entries of _column_data, and only the non-null entries of
     * values are written, so a null new field leaves that column as it was. If values holds no
     * non-null entry, the empty ContentValues makes SQLiteDatabase.update throw
     * IllegalArgumentException.
     */
    private boolean updateData(String tableName, String[] columns, String[] _column_data, String[] values) {

        ContentValues contentValues = new ContentValues();
        String whereClause = getWhereClause(tableName, columns, _column_data);
        String[] whereArgs = getWhereArgs(_column_data);
        boolean result = false;
        int length = columns.length;
        for ( int count = 0 ; count < length ; count++) {
            if ( values[count] != null ) {
                contentValues.put(columns[count], values[count]);
            }
        }
        result = getDatabase().update(tableName, contentValues, whereClause, whereArgs) > 0;
        return result;
    }



    /**
     * Order must match CallRecordData.getDataArray, since update and delete pair these names with
     * that array by index.
     */
    public static final String[] COLUMNS_CALL_RECORD_LIST = new String[] {
            COLUMN_CALL_DATE, 		//0
            COLUMN_CALL_TIME, 		//1
            COLUMN_CALL_NAME,       //2
            COLUMN_CALL_HOUSE_NUMBER,      //3
            COLUMN_CALL_TYPE,           //4
            COLUMN_CALL_TOTAL_TIME,   //5
            COLUMN_CALL_XMPP_ID,		//6
            COLUMN_CALL_TIME_MILLI,   //7

    };







    /**
     * Returns true if at least one row changed.
     */
    public boolean update(CallRecordData _oldData, CallRecordData _newData ) {
        return updateData(DATABASE_TABLE_NAME , COLUMNS_CALL_RECORD_LIST , _oldData.getDataArray() , _newData.getDataArray());
    }

    public ArrayList<CallRecordData> getAllCallRecordList() {
        String query = "SELECT * FROM " + DATABASE_TABLE_NAME;
        ArrayList<CallRecordData> dataArray = new ArrayList<CallRecordData>();
        cursor = getDatabase().rawQuery(query, null);

        cursor.moveToFirst();
        // moveToFirst fails on an empty table; the count check keeps the do-while from reading a
        // row that does not exist.
        if (cursor.getCount() != 0) {
            do {
                // Columns are read by name, so the extra _id column and its position in SELECT *
                // do not matter; values reach the constructor in getDataArray order.
                dataArray.add(new CallRecordData(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_DATE))
                        ,cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TIME))
                        ,cursor.getString(cursor.getColumnIndex(COLUMN_CALL_NAME))
                        ,cursor.getString(cursor.getColumnIndex(COLUMN_CALL_HOUSE_NUMBER))
                        ,cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TYPE))
                        ,cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TOTAL_TIME))
                        ,cursor.getString(cursor.getColumnIndex(COLUMN_CALL_XMPP_ID))
                        ,cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TIME_MILLI))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dataArray;
    }

    /*取得通話紀錄總數*/
    public int getCallRecordCount() {
        String query = "SELECT COUNT " +"(*)" +" FROM " + DATABASE_TABLE_NAME;
        cursor = getDatabase().rawQuery(query,null);
        cursor.moveToFirst();
        // COUNT(*) yields one row with one column, so index 0 holds the row count, and an empty
        // table gives 0.
        int count = cursor.getInt(0);
        cursor.close();
        if (count > 0) {
            return count;
        } else {
            return 0;
        }
    }

    public boolean delete(CallRecordData _data) {
        // Null fields in _data are not compared, so a record with fewer fields set matches more
        // rows, and identical rows are all removed together.
        return deleteData(DATABASE_TABLE_NAME , COLUMNS_CALL_RECORD_LIST , _data.getDataArray());
    }

    public long getQueryCount() {
        return cursor.getCount();
    }




    public static String getNowDate() {
        String Time = getNowDateTime();
        // The formatted text is yyyy-MM-dd HH:mm: the first ten characters are the date, index 10
        // is the space, and from index 11 the time remains.
        return Time.substring(0, 10);
    }

    public static String getNowTime() {
        String Time = getNowDateTime();
        return Time.substring(11);
    }

    public static String getNowDateTime() {
        // Any other value, including the default when the setting is unset, uses Locale.US as
        // English does; the pattern is the same in every branch, so only the locale changes.
        String language = MySettings.sharedInstance().getString("Language", "");
        SimpleDateFormat formatter;

        if (language.equals("English")) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        } else if (language.equals("Traditional_Chinese")) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
        } else if (language.equals("Simplified_Chinese")) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        } else {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        }
        // dateTime example = 2013-06-09 08:41
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        return str;
    }

    public void closeAll() {
        if ( cursor != null) {
            cursor.close();
        }
        database = getDatabase();
        database.close();

    }






}

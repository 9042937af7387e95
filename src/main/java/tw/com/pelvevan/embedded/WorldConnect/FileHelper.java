/*
 * Reads a whole text file into a String from one of three places: a given path on storage, the
 * app's assets, or a folder under the app's internal files directory. Each reader opens a stream,
 * sizes a char buffer from available(), decodes through an InputStreamReader, and loops until the
 * buffer is full or the stream ends. The file, stream and reader references live in static fields
 * shared by all three methods. Each call replaces what the previous one left there, so reads must
 * not overlap.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper {
	private final static String TAG = "FileHelper";
	private static boolean Debug = false;
	private static File file;
	private static Context context;
	private static File dir;
	private static InputStream inputStream;
	private static FileOutputStream outputStream;
	private static InputStreamReader reader;
	private static String data = "";
	private static String pathName;
	
	/**
	 * Must be called before readDataFromAssets, which opens assets through this stored context;
	 * the other two readers do not use it.
	 */
	public static void init(Context c) {
		context = c;
	} 
	public static String readDataFromSDCard(String filePath, String fileName)
	{
		
		try{
			pathName = filePath + "/" + fileName;
			file = new File(pathName);
			data = "";
			if(Debug) Log.d(TAG, "readFileFromSDcard:" + file.getAbsolutePath());
			inputStream = new FileInputStream(file);
			// The buffer is sized from available() and filled until the end of the stream.
			char[] getBuf = new char[inputStream.available()];
			reader = new InputStreamReader(inputStream);
			int total = 0, n;
			while (total < getBuf.length && (n = reader.read(getBuf, total, getBuf.length - total)) > 0) total += n;
			// Only total chars were filled, because multi-byte text decodes to fewer chars than
			// bytes. For example, six bytes holding two three-byte UTF-8 characters give a total
			// of 2, not 6.
			data = new String(getBuf, 0, total);
			inputStream.close();	
			reader.close();
		}
		catch(FileNotFoundException e){
			if(Debug) Log.e(TAG, "readFileFromSDcard:" + e.toString());
		}
		catch(IOException e){
			if(Debug) Log.e(TAG, "readFileFromSDcard:" + e.toString());
		}
		// On failure this returns "".
		return data;
	}
	
	public static String readDataFromAssets(String filePath, String fileName)
	{
		// Stays null when the asset cannot be opened or read, unlike the storage reader.
		String data = null;
		try{
			pathName = filePath + "/" + fileName;
			inputStream = context.getAssets().open(pathName);
			char[] getBuf = new char[inputStream.available()];
			reader = new InputStreamReader(inputStream);
			int total = 0, n;
			while (total < getBuf.length && (n = reader.read(getBuf, total, getBuf.length - total)) > 0) total += n;
			data = new String(getBuf, 0, total);
			inputStream.close();
			reader.close();
		}
		catch(FileNotFoundException e){
			if(Debug) Log.e(TAG, "readFileFromAssets:" + e.toString());
		}
		catch(IOException e){
			if(Debug) Log.e(TAG, "readFileFromAssets:" + e.toString());
		}
		return data;			
	}
	public static String readDataFromInternal(String filePath, String fileName, Context context) {
        String data = null;
        // The filePath is appended directly to the files directory path, so it should begin with a
        // slash. "/cfg" gives the files directory plus "/cfg", and "" reads straight from the
        // files directory.
        String dataDir = context.getFilesDir().getAbsolutePath();
        try {
            dir = new File(dataDir + filePath);
            file = new File(dir, fileName);
            inputStream = new FileInputStream(file);
            char[] getBuf = new char[inputStream.available()];
            reader = new InputStreamReader(inputStream);
            int total = 0, n;
            while (total < getBuf.length && (n = reader.read(getBuf, total, getBuf.length - total)) > 0) total += n;
            data = new String(getBuf, 0, total);
            inputStream.close();
            reader.close();
        } catch (FileNotFoundException e) {
            if (Debug)
            	Log.e(TAG, "readFileFromInternal:" + e.toString());
        } catch (IOException e) {
        	if (Debug)
        		Log.e(TAG, "readFileFromInternal:" + e.toString());
        }
        // Null on failure, as in the assets reader.
        return data;
    }
}

/*
 * Keeps one shared, in-memory table of devices keyed by id, with a string value per id plus
 * integer status and monitoring values, and tells registered Observers which id changed.
 * loadDevices merges up to three JSON objects whose keys are device ids into the three public
 * maps. Each id that is new or has a changed value is sent to notifyObservers. When all three
 * objects are given, ids held locally but missing from devices_obj are removed from every map, and
 * each removed id is reported too.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class DiDo extends Observable {
	/**
	 * Volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile DiDo uniqueInstance = null;	
	public LinkedHashMap<String, String> devices = new LinkedHashMap<String, String>();
	public LinkedHashMap<String, Integer> status = new LinkedHashMap<String, Integer>();
	public LinkedHashMap<String, Integer> isMonitoring = new LinkedHashMap<String, Integer>();
	private static String TAG = "[DiDo]";
	
	/**
	 * The private constructor means getInstance is the only way to create an instance; it replaces
	 * the status and isMonitoring maps made by the field initializers.
	 */
	private DiDo() {
		status = new LinkedHashMap<String, Integer>();
		isMonitoring = new LinkedHashMap<String, Integer>();
	}
	
	/**
	 * The null check is repeated inside the lock, so two threads racing past the first check still
	 * create only one instance.
	 */
	public static DiDo getInstance() {
        if (uniqueInstance == null) { 
            synchronized (DiDo.class) { 
                if (uniqueInstance == null) { 
                    uniqueInstance = new DiDo(); 
                }
            }
        }
        return uniqueInstance; 
    }

	/**
	 * Returns null for an id that has never been loaded or has been deleted.
	 */
	public Integer getStatus(String deviceid) {
		return status.get(deviceid);
	}
	
	public void loadDevices(JSONObject devices_obj, JSONObject status_obj, JSONObject monitoring_obj) {
		Iterator<?> keys;
		
		// The keys to walk come from the first non-null object in the order devices, status,
		// monitoring. If all three are null, nothing changes and no one is notified.
		if(devices_obj != null) {
		    keys = devices_obj.keys();
		}else if(status_obj != null) {
		    keys = status_obj.keys();
		}else if(monitoring_obj != null) {
		    keys = monitoring_obj.keys();
		}else {
		    return;
		}

		while( keys.hasNext() ) {
			boolean notify = false;
			String id = (String) keys.next();

			try {
				// An id not yet in devices always triggers a notification, even if no value below
				// differs.
				if(devices.get(id) == null) {
					notify = true;
				}
				
				if(devices_obj!=null) {
				    // The JSON value is compared with the stored String using equals. A non-String
				    // JSON value, such as a number, never equals the stored string, so it is
				    // rewritten and reported on every call.
				    if(!(devices_obj.get(id).equals(devices.get(id)))) {
					    devices.put(id, devices_obj.get(id).toString()); // Insert values
					    notify = true;
				    }
				}
				
				if(status_obj!=null) {
                    // If status_obj lacks this id, get throws JSONException. The catch then skips
                    // the remaining updates for this id, but a notify already set still fires.
                    if(status.get(id) != status_obj.get(id)) {
                        status.put(id, (Integer) status_obj.get(id)); 
                        notify = true;
                    }
                }
				
				if(monitoring_obj!=null) {
                    if(isMonitoring.get(id) != monitoring_obj.get(id)) {
                        isMonitoring.put(id, (Integer) monitoring_obj.get(id));
                        notify = true;
                    }
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// setChanged must come first, or Observable skips the notification. Observers receive
			// the id as the argument.
			if(notify) {
				setChanged();
				notifyObservers(id);
			}
		}
		
		// Pruning runs only when all three objects are given, so partial updates never delete
		// devices.
		if( (devices_obj != null) && (status_obj != null) && (monitoring_obj != null) ) {	    
		    // Every known id is first marked false, then every id in devices_obj is set true. For
		    // example, local {A,B} and incoming {B,C} leave only A false, so A is deleted.
		    Map<String, Boolean> compare_default = new LinkedHashMap<String, Boolean>();
		    
		    Iterator<String> id_iterator = devices.keySet().iterator();
		    while( id_iterator.hasNext() ) {
		        String id = id_iterator.next();
		        compare_default.put(id, false);
/*
                elder device in devices
                new device in devices_obj / not in devices
                get all the elder , but new devices should not be in it                
 */		        
		    }
		    
		    keys = devices_obj.keys();
		    while( keys.hasNext() ) {
		        String id = (String) keys.next();
		        compare_default.put(id, true);
/*
                latest devices are marked true; keys still false afterwards
                are devices that were removed and get deleted below
*/                  
		    }
		    
		    // Each stale id is removed through the iterators, which avoids a
		    // ConcurrentModificationException.
		    for(String id: compare_default.keySet()) {
                if(!compare_default.get(id)) {
			        String key;
			        Iterator<String> iterator;
			        iterator = devices.keySet().iterator();
			        while(iterator.hasNext()) {
			            key = iterator.next();
			            if(key.equals(id)) {
			                Log.d(TAG, "delete device : " + key);
			                iterator.remove();
			            }
			        } 
                    
                    iterator = status.keySet().iterator();
                    while(iterator.hasNext()) {
                        key = iterator.next();
                        if(key.equals(id)) {
                            Log.d(TAG, "delete device : " + key);
                            iterator.remove();
                        }
                    } 
                    
                    iterator = isMonitoring.keySet().iterator();
                    while(iterator.hasNext()) {
                        key = iterator.next();
                        if(key.equals(id)) {
                            Log.d(TAG, "delete device : " + key);
                            iterator.remove();
                        }
                    } 
                    // Observers are told only after the id is gone from all three maps.
                    setChanged();
                    notifyObservers(id);
                }
		    }
		}
	}
}

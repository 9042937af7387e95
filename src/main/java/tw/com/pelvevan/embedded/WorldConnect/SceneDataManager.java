/*
 * Keeps the list of scenes in one shared instance, loading it once from the settings store as JSON
 * and writing the whole list back after each add, update or delete. Each scene has a time-based
 * id, a name and a set of devices with their wanted status. A scene splits that set into one light
 * status and a JSON array of ID/status pairs for the other devices. getDataList returns the live
 * list, so callers holding it see later changes.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class SceneDataManager {
    private final String TAG = "SceneDataManager";
    /**
     * Created lazily by getInstance and then reused for the rest of the process.
     */
    private static SceneDataManager sceneDataManager = null;
    /**
     * Starts empty so that nothing saved still gives a usable list; the constructor replaces it
     * when JSON is stored.
     */
    private List<SceneData> dataList = new ArrayList<>();
    private SceneDataManager() {
        Gson gson = new Gson();
        String sceneDataJsonString = MySettings.sharedInstance().getString("SceneDataList");
        // An empty stored string keeps the initial empty list.
        if (!"".equals(sceneDataJsonString)) {
            // The TypeToken keeps the generic element type so Gson builds SceneData objects rather
            // than plain maps.
            Type listType = new TypeToken<List<SceneData>>() {}.getType();
            dataList = gson.fromJson(sceneDataJsonString, listType);
        }
    }
    public static SceneDataManager getInstance() {
        // The first call builds the instance and reads the settings; later calls return the same
        // object and never reload.
        if (sceneDataManager == null) {
            sceneDataManager = new SceneDataManager();
        }
        return sceneDataManager;
    }
    public List<SceneData> getDataList() {
        return dataList;
    }

    public void addData(String name, Set<EHomeDevice> devices) {
        Log.d(TAG,"addData  "+name);
        // The id is the current time in milliseconds at creation and is not changed afterwards;
        // updateData and deleteData find scenes by it.
        SceneData addSceneData = new SceneData(System.currentTimeMillis(), name, devices);
        dataList.add(addSceneData);
        saveDataToSharedPreferences();
    }

    public void updateData(long id, String name, Set<EHomeDevice> devices) {
        Log.d(TAG,"updateData "+id+" "+name);
        // Every scene with a matching id is changed, and its device set is replaced by reference
        // rather than merged; an unknown id changes nothing, but the list is still saved.
        for (SceneData sceneData: dataList){
            if (sceneData.id == id) {
                sceneData.name = name;
                sceneData.eHomeDeviceHashSet = devices;
            }
        }
        saveDataToSharedPreferences();
    }

    public void deleteData(long id) {
        Log.d(TAG,"deleteData "+id);
        // The loop stops right after removing because continuing a for-each over a list it just
        // changed can throw ConcurrentModificationException; only the first match is removed.
        for (SceneData sceneData: dataList){
            if (sceneData.id == id) {
                dataList.remove(sceneData);
                break;
            }
        }
        saveDataToSharedPreferences();
    }

    /**
     * Exact, case-sensitive comparison of names.
     */
    public boolean isExistData(String name){
        for (SceneData sceneData: dataList){
            if(sceneData.name.equals(name)){
                return true;
            }
        }
        return false;
    }

    private void saveDataToSharedPreferences(){
        Log.d(TAG,"saveDataToSharedPreferences");
        Gson gson = new Gson();
        // The whole list is serialized each time, so after any change the stored value matches the
        // list in memory.
        String json = gson.toJson(dataList);
        MySettings.sharedInstance().putString("SceneDataList", json, true);
    }

    public static class EHomeDevice{
        public String id;
        public String name;
        public SocketCommand.EHOMEDeviceType type;
        /**
         * UNKNOWN keeps a device out of the status array; the constructor overwrites this default
         * with the given status.
         */
        public SocketCommand.STATUS status = SocketCommand.STATUS.UNKNOWN;
        public EHomeDevice(String id, String name, SocketCommand.EHOMEDeviceType type, SocketCommand.STATUS status){
            this.id = id;
            this.name = name;
            this.type = type;
            this.status = status;
        }
    }

    public static class SceneData {
        public long id;
        public String name;
        public Set<EHomeDevice> eHomeDeviceHashSet = new HashSet<>();
        public SceneData(long id, String name, Set<EHomeDevice> devices) {
            this.id = id;
            this.name = name;
            this.eHomeDeviceHashSet = devices;
        }

        /**
         * Returns the status of the first device met whose type is UNKNOWN, the entry the adapter
         * treats as the box light. Set order is not fixed, so with several such entries any one
         * may be returned; with none the result is UNKNOWN.
         */
        public SocketCommand.STATUS getSBoxLightStatus(){
            for(EHomeDevice eDevice : eHomeDeviceHashSet) {
                if(eDevice.type == SocketCommand.EHOMEDeviceType.UNKNOWN){
                    return eDevice.status;
                }
            }
            return SocketCommand.STATUS.UNKNOWN;
        }

        public JSONArray getEhomeBoxStatusJSONArray(){
            JSONArray eHomeBoxStatusArray = new JSONArray();
            for(EHomeDevice eDevice : eHomeDeviceHashSet) {
                // Skips the light entry and any device without a wanted status; for example, a
                // device with id "A" and status ON adds {"ID":"A","Status": the ordinal of ON}.
                if(eDevice.type != SocketCommand.EHOMEDeviceType.UNKNOWN && eDevice.status != SocketCommand.STATUS.UNKNOWN) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("ID", eDevice.id);
                        obj.put("Status", eDevice.status.ordinal());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    eHomeBoxStatusArray.put(obj);
                }
            }
            return eHomeBoxStatusArray;
        }
    }

}

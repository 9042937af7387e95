/*
 * Turns each stored scene into a grid cell with a name button and an edit button, and turns taps
 * into messages for the main UI handler. Each button is tagged with its row position, which the
 * two shared click listeners use to find the scene in the list given at construction. Tapping a
 * name applies the scene: a light switch message when the box is alive and the scene has an ON or
 * OFF light entry, a status array when other devices have a known status, then requests for fresh
 * status and a smart home refresh. Tapping edit sends only the scene id.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MyMenuSettings;

public class SceneListAdapter extends BaseAdapter {
	private final String TAG = "ScenceListAdapter";
	private final boolean Debug = false;
	ArrayList<String> mDeviceName;
	int[] mDeviceStatus = null;

	private String mWheaterAsLightSwitchStatus;
	/**
	 * Shared with the fragment and the manager; getView and both listeners index it by position,
	 * so the grid must be notified whenever it changes size.
	 */
	private List<SceneDataManager.SceneData> dataList;


	@SuppressLint("UseSparseArrays")
	public SceneListAdapter(Context context, ArrayList<String> device,
			List<SceneDataManager.SceneData> data) {
		this.context = context;
		mDeviceName = device;
		this.dataList = data;
		resources = context.getResources();
		inflater = LayoutInflater.from(this.context);
	}

	public SceneListAdapter() {
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid.
		if (dataList != null) {
			return dataList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Scenes are not exposed through getItem; the listeners read dataList directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift when earlier scenes are removed.
		return position;
	}
    private Context context;
	LayoutInflater inflater;
	private Resources resources;
	private Handler mMainUIHandler;
	public void setHandler(Handler mHandler) {
		this.mMainUIHandler = mHandler;
	}

	public void setWheaterAsLightSwitchStatus(String mStatus) {
		mWheaterAsLightSwitchStatus = mStatus;
	}

	private SystemStatus systemStatus;
	public void setSystemStatus(SystemStatus systemStatus) {
		this.systemStatus = systemStatus;
	}

	private View.OnClickListener editSceneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView; the message carries the scene's id
			// rather than that position, packed in a Bundle under dataListID.
			int pos = (Integer) v.getTag();
			Log.e(TAG,"Edit:"+dataList.get(pos).name+" "+dataList.get(pos).id+ " "+dataList.get(pos).eHomeDeviceHashSet);
			Message message = Message.obtain(mMainUIHandler,
					UIComm.FragmentID.SceneSetting_page.ordinal());
			Bundle msgData = new Bundle();
			msgData.putLong("dataListID", dataList.get(pos).id);
			message.setData(msgData);
			message.sendToTarget();
		}
	};

	JSONObject jObj;
    private static final String WATER_HEATER_DO = "DO4";
	private View.OnClickListener sceneNameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			SceneDataManager.SceneData sceneData = dataList.get(pos);
			/*Set SBox Light if sceneData has Light Setting*/
			if(systemStatus.getStatus(StatusTag.SBOX_ALIVE) == 1){
				SocketCommand.STATUS sBoxLightStatus = sceneData.getSBoxLightStatus();
				if(sBoxLightStatus == SocketCommand.STATUS.ON || sBoxLightStatus == SocketCommand.STATUS.OFF){
					// The value sent follows the scene's stored ON or OFF. OFF gives DO4=0 and ON
					// gives DO4=1.
					if (sBoxLightStatus == SocketCommand.STATUS.OFF) {
							jObj = new JSONObject();
						try {
							jObj.put(WATER_HEATER_DO, 0);
						} catch (JSONException e) {
						}
					} else {
							jObj = new JSONObject();
						try {
							jObj.put(WATER_HEATER_DO, 1);
						} catch (JSONException e) {
						}
					}
					// The JSON object travels as the message obj under the Water_Heater_Switch
					// code.
					Message.obtain(mMainUIHandler,
							UIComm.FragmentID.Water_Heater_Switch.ordinal(), jObj).sendToTarget();
				}
			}

			/*Set EHomeBox Status*/
			JSONArray eHomeBoxStatusArray = sceneData.getEhomeBoxStatusJSONArray();
			// When no device has both a known type and a known status, the array is empty and
			// nothing is sent.
			if(eHomeBoxStatusArray.length() > 0) {
				Message.obtain(mMainUIHandler,
						UIComm.FragmentID.SetEhomeBoxDeviceStatus.ordinal(), eHomeBoxStatusArray).sendToTarget();
			}

			/*Update SmartHome UI Status*/
			Message.obtain(mMainUIHandler,
					UIComm.FragmentID.Ask_EhomeBoxDevice_status.ordinal()).sendToTarget();
			Message m = Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
			// arg1 carries the position of the box button within the smart home menu, as
			// MyMenuSettings reports it.
			m.arg1 = MyMenuSettings.sharedInstance().getOrdinal(
					HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU,
					HorizontalScrollViewButtonListFactory.ButtonType.eHomeBoxButton
			);
			m.sendToTarget();
		}
	};

	@Override
	public View getView(int position, View Convertview, ViewGroup parent) {
		ViewHolder holder;

		// Rows are inflated once and then reused; the holder keeps the view lookups so reuse skips
		// them.
		if (Convertview == null) {
			Convertview = inflater.inflate(R.layout.gridview_scenario_record,
					parent, false);

			holder = new ViewHolder();
			RelativeLayout.LayoutParams lp_Text = new RelativeLayout.LayoutParams(
					(int) (UIComm.ScreenWidth * 0.05),
					(int) (UIComm.ScreenWidth * 0.05));

			holder.scene_base = (FrameLayout) Convertview.findViewById(R.id.sceneBase);
			holder.name = (TextView) Convertview.findViewById(R.id.sceneName);
			holder.sceneEdit = (ImageButton) Convertview
					.findViewById(R.id.sceneEditButton);
			Convertview.setTag(holder);
		} else {
			holder = (ViewHolder) Convertview.getTag();
		}
		// Tags, listeners and text are set on every bind, because a recycled row may have shown
		// another position.
		holder.name.setTag(Integer.valueOf(position));
		holder.sceneEdit.setTag(Integer.valueOf(position));

		holder.name.setOnClickListener(sceneNameClickListener);
		holder.sceneEdit.setOnClickListener(editSceneClickListener);

		holder.name.setText(this.dataList.get(position).name);
		return Convertview;
	}

	static class ViewHolder {
		FrameLayout scene_base;
		RelativeLayout sceneEditBase;
		ImageButton sceneEdit;
		TextView name;
	}
}

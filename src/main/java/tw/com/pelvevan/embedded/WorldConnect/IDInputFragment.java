/*
 * Shows a form for an account ID, password and nickname and, when confirm is tapped, runs a
 * background login request against the server named by domainName. The request posts the ID and
 * password as JSON and parses the JSON reply. On an "OK" reply it reduces the returned xmppid to a
 * short domain and sends two messages to the handler given by setHandler: first a Bundle with the
 * account details, then a plain success message. Results pass from the background thread to the UI
 * thread through instance fields. The setters must be called before the view is created, since
 * onCreateView reads buildingName, information and account, and the task reads mUIHandler when it
 * finishes.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class IDInputFragment extends Fragment{

	private final String TAG = "IDInputFrag";

	/**
	 * Every Log call in this class is gated by this flag, so nothing is logged while it stays
	 * false.
	 */
	private boolean Debug = false;

	private Handler mUIHandler;

	private TextView mBuildingText;
	private TextView mIDText;
	private TextView mPasswdText;
	private TextView mNicknameText;
	private TextView mInformation;
	private TextView mRegisteringText;

	private EditText mID;
	private EditText mPasswd;
	private EditText mNickname;

	private ProgressBar mProgress;

	private RelativeLayout mMask;

	private ImageButton mConfirm;

	/**
	 * Shown in mInformation only when non-empty, so an empty value keeps the layout's own text.
	 */
	private String information = "";
	private String buildingName;
	public void setBuildingName(String name) { this.buildingName = name; }

	private String domainName;
	public void setDomainName(String domainName) { this.domainName = domainName; }

	/**
	 * A non-empty account pre-fills the ID field and locks it.
	 */
	private String account = "";
	private Resources resources;
	// 由這裡將資訊傳給UI用的
	Message msg;

	public void setContext(Context context) { this.mActivityContext = context; }
	private Context mActivityContext;

	public void setHandler(Handler handler) { this.mUIHandler = handler; }

	public void setInformation(String info) { this.information = info; }

	public void setAccount(String account) { this.account = account; }

	/**
	 * Set on each login reply and false when the reply has no "needresetpwd" key.
	 */
	private boolean needResetPwd = false;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only domainName and account survive recreation; buildingName, information and the
		// handler must be set again.
		outState.putString("domainName", domainName);
		outState.putString("account", account);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after onCreate, so a saved domainName replaces the settings
		// fallback chosen there.
		if(savedInstanceState != null) {
			domainName = savedInstanceState.getString("domainName");
			account = savedInstanceState.getString("account");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Debug) Log.e(TAG, "onCreate");
		resources = getActivity().getResources();
		// With no domain set, the server name falls back to the "CPMSServer" setting.
		if(domainName == null || "".equals(domainName)){
			domainName = MySettings.sharedInstance().getString("CPMSServer");
		}
	}

	/**
	 * doInBackground writes these on a worker thread and onPostExecute reads them on the UI
	 * thread.
	 */
	private String cpmsAck, xmppID, domain;
	String userAccount, userPasswd, nickName, cpmsDomain;
	Bundle cpmsReturnInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if(Debug) Log.e(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.idinput_fragment, container, false);

		mProgress = (ProgressBar)v.findViewById(R.id.register_progress);
		mProgress.setVisibility(View.INVISIBLE);

		mRegisteringText = (TextView)v.findViewById(R.id.register_text);
		mRegisteringText.setVisibility(View.INVISIBLE);

		mBuildingText = (TextView) v.findViewById(R.id.building_name_idinput);
		mBuildingText.setText(buildingName);

		mInformation = (TextView) v.findViewById(R.id.information_idinput);
		if(!"".equals(information))
			mInformation.setText(information);

		mIDText = (TextView)v.findViewById(R.id.setuseridtext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL); // align horizontal center
		// The ID label's top margin is 15% of UIComm.ScreenHeight, for example 300 px on a 2000 px
		// screen.
		params.setMargins(0, (int)(UIComm.ScreenHeight * 0.15), 0, 0);

		mIDText.setLayoutParams(params);
		mIDText.setText(resources.getString(R.string.door_number_idinput));
		mPasswdText = (TextView)v.findViewById(R.id.setuserpasswdtext);
		mPasswdText.setText(resources.getString(R.string.password_idinput));
		mNicknameText = (TextView)v.findViewById(R.id.setnicknametext);
		mNicknameText.setText(resources.getString(R.string.alias_idinput));

		mID = (EditText)v.findViewById(R.id.setuserid);
		if(!"".equals(account)) {
			mID.setText(account);
			// Not focusable, so the pre-filled account can't be edited.
			mID.setFocusable(false);
		}

		mPasswd = (EditText)v.findViewById(R.id.setuserpasswd);
		mNickname = (EditText)v.findViewById(R.id.setnickname);
		// The nickname defaults to the device model name.
		mNickname.setText(Build.MODEL);

		mConfirm = (ImageButton)v.findViewById(R.id.confirmbtn_idinput);
		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order is domain, ID, password, matching indexes 0, 1 and 2 read in
				// doInBackground.
				String[] loginInfo = {domainName, mID.getText().toString(), mPasswd.getText().toString()};
				nickName = mNickname.getText().toString();
				mInformation.setText("");
				// Wrapped in a two-level array so that params[0] in doInBackground is this login
				// array.
				new registerCPMS().execute(new String[][]{loginInfo});
			}
		});

		mMask = (RelativeLayout) v.findViewById(R.id.mask_idinput);
		mMask.setOnClickListener(new View.OnClickListener() {
			// 透過mask 吃掉onclicklisten事件
			@Override
			public void onClick(View view) {
			}
		});

		return v;
	}

	/**
	 * Resolves to 1 when the server answers "OK" and to 0 in every other case, including every
	 * caught exception.
	 */
	class registerCPMS extends AsyncTask<String[], Void, Integer> {
		@Override
		protected void onPreExecute(){
			mProgress.setVisibility(View.VISIBLE);
			mRegisteringText.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String[]... params) {
			// Stays 0 when any JSON or IO exception is caught, so errors show the same failure
			// text as a rejected login.
			int result = 0;
			cpmsDomain = params[0][0].toString();
			userAccount = params[0][1].toString();
			userPasswd = params[0][2].toString();


			JSONObject buf = new JSONObject();
			HttpURLConnection urlConnection = null;
			try{
				buf.put("LoginID", userAccount);
				buf.put("Password", userPasswd);
				URL url = new URL ("http://"+cpmsDomain+"/IndoorSet/WConnectLogin");
				urlConnection = (HttpURLConnection) url .openConnection();
				// Connect and read each time out after 5 seconds; a timeout is an IOException and
				// yields 0.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestMethod("POST");

				if(Debug) Log.e(TAG, "Register to CPMS server.");
				OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
				wr.write(buf.toString());
				wr.flush();
				wr.close();

				// For an HTTP error status this throws an IOException, which is caught below and
				// yields 0.
				InputStream in = urlConnection.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder responsesBuilder = new StringBuilder();
				String inputString;
				// readLine drops line breaks, which leaves the JSON text parseable.
				while ((inputString = reader.readLine()) != null)
				{
					responsesBuilder.append(inputString);
				}
				reader.close();
				if(Debug) Log.e(TAG, "Received response = " + responsesBuilder);
				JSONObject jsonObject = new JSONObject(responsesBuilder.toString());
				// A reply without "result" throws a JSONException and yields 0.
				cpmsAck = jsonObject.getString("result");
				if(jsonObject.has("needresetpwd"))
					needResetPwd = jsonObject.getInt("needresetpwd")==1?true:false;
				else
					needResetPwd = false;

				if(Debug) Log.e(TAG, "cpmsACK = " + cpmsAck);

				if(cpmsAck.equals("OK")){
					xmppID = jsonObject.getString("xmppid");
					int at = xmppID.indexOf("@");
					String xmppDomain = xmppID.substring(at + 1);
					if(Debug) Log.e(TAG, "domain = " + xmppDomain);
					String[] dataArray  = xmppDomain.split("\\.");
					domain = dataArray[0];
					result = 1;
				}
				else{
					// A rejected login clears xmppID and leaves domain unchanged.
					xmppID = "";
					result = 0;
				}
			} catch (JSONException e) {
				if(Debug) Log.e(TAG, "register CPMS json error");
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				if(Debug) Log.e(TAG, "register CPMS json encoding error");
				e.printStackTrace();
			}catch (IOException e) {
				if(Debug) Log.e(TAG, "register CPMS IO error");
				e.printStackTrace();
			} finally {
				// Runs on both success and exception, so the connection is always released.
				if (urlConnection != null) urlConnection.disconnect();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result){
			// On failure the progress display is hidden and the error string is shown, leaving the
			// form in place for another attempt.
			if(result == 0) {
				mProgress.setVisibility(View.INVISIBLE);
				mRegisteringText.setVisibility(View.INVISIBLE);
				mInformation.setText(resources.getString(R.string.login_cpms_fail));
				return;
			}
			else {
				mProgress.setVisibility(View.INVISIBLE);
				mRegisteringText.setVisibility(View.INVISIBLE);

				// The message's what value is the ordinal of CreateXmppInfo, which the receiving
				// handler must match.
				msg = Message.obtain(mUIHandler,  UIComm.FragmentID.CreateXmppInfo.ordinal());
				cpmsReturnInfo = new Bundle();
				cpmsReturnInfo.putString("account", userAccount);
				cpmsReturnInfo.putString("password", userPasswd);
				cpmsReturnInfo.putString("nickname", nickName);
				cpmsReturnInfo.putString("xmppID", xmppID);
				// Always true on this path, because onPostExecute reaches it only when the result
				// is 1.
				cpmsReturnInfo.putBoolean("loginSuccess", true);
				cpmsReturnInfo.putString("cpmsDomain", cpmsDomain);
				cpmsReturnInfo.putString("domain", domain);
				cpmsReturnInfo.putString("buildingName", buildingName);
				cpmsReturnInfo.putBoolean("needResetPwd", needResetPwd);
				msg.setData(cpmsReturnInfo);
				msg.sendToTarget();

				// A fresh Message is obtained because the first one was already handed off by
				// sendToTarget; the success signal is queued after the info bundle.
				msg = Message.obtain(mUIHandler,  UIComm.FragmentID.CPMS_Login_Success.ordinal());
				msg.sendToTarget();
			}
			super.onPostExecute(result);
		}
	}
}

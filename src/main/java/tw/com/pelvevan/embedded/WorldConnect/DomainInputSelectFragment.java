/*
 * Screen where the user types a server address or asks for a QR-code scan to pick it. Confirm
 * starts FakeRegisterCPMS, which POSTs a fixed JSON body to port 90 at /IndoorSet/WConnectLogin.
 * If the reply carries a "result" string, the address with ":90" is saved in MySettings and sent
 * to the main UI handler in a FirstTimeInfoSetting message. Otherwise an error text is shown and
 * Confirm is enabled again. onCreate loads the resources that onCreateView and the task use, and
 * the success path needs setHandler to have been called.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class DomainInputSelectFragment extends Fragment {
    
    private final String TAG="DomainInputSelectFrag";

    
    private Context mActivityContext;
    RelativeLayout base;
    TextView title, infoText, titleTwo;
    Button scanQRCodeBtn;
    Button confirmBtn;
    EditText cpmsAddress;
    private Resources resources;
    /**
     * Every log call in this class is gated on this flag.
     */
    private boolean Debug = false;
    
    String addressString;

    private Handler mUIHandler;
    
    public void setHandler(Handler h) {
        mUIHandler = h;
    }

    public void setContext(Context context) {
        mActivityContext = context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(Debug) Log.e(TAG, "onCreate");

        resources = this.getActivity().getResources();
    }

    /**
     * Both are written by doInBackground and read by onPostExecute; cpmsDomain is set only on
     * success.
     */
    private String cpmsAck = null;
    private String cpmsDomain = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        if(Debug) Log.e(TAG, "onCreateView");
        
        View rootView = inflater.inflate(R.layout.domain_input_select_fragment, container, false);
        
        base =(RelativeLayout)rootView.findViewById(R.id.base_domainselect);
        // The empty listener makes the background clickable, so taps on it are consumed here.
        base.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });
        
        title = (TextView)rootView.findViewById(R.id.title_domainselect);
        title.setText(resources.getString(R.string.input_server_address));

        titleTwo = (TextView)rootView.findViewById(R.id.titletwo_domainselect);
        titleTwo.setText(resources.getString(R.string.or_scan_qrcode));

        infoText = (TextView)rootView.findViewById(R.id.infotext_domainselect);
        // Hidden until a registration attempt fails.
        infoText.setVisibility(View.INVISIBLE);
        
        confirmBtn = (Button)rootView.findViewById(R.id.confirmbtn_domainselect);
        confirmBtn.setText(resources.getString(R.string.confirm));
        confirmBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {  
                addressString = cpmsAddress.getText().toString();
                
                FakeRegisterCPMS fakeRegisterCPMS = new FakeRegisterCPMS();
                fakeRegisterCPMS.execute(addressString);

                // Confirm stays disabled while the request runs; onPostExecute enables it again
                // only on failure.
                confirmBtn.setTextColor(resources.getColor(R.color.black));
                confirmBtn.setClickable(false);
            }
        });

        scanQRCodeBtn =(Button)rootView.findViewById(R.id.scanqrcode_domainselect);
        scanQRCodeBtn.setText(resources.getString(R.string.scan_community_server_qrcode));
        scanQRCodeBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no handler yet, the tap only broadcasts GET_MAINUI_HANDLER. The scan
                // request is sent on a later tap, once a handler has been set.
                if(mUIHandler == null) {
                    Intent intent = new Intent("GET_MAINUI_HANDLER");
                    getActivity().sendBroadcast(intent);
                } else {
                    // The message code is the enum ordinal, so reordering UIComm.FragmentID
                    // changes the code the handler receives.
                    Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Get_Domain.ordinal());
                    if(msg != null) {
                        msg.sendToTarget();
                    }
                }
            }
        });
        
        cpmsAddress = (EditText)rootView.findViewById(R.id.serveraddress_domainselect);

        return rootView;
    }
    
    class FakeRegisterCPMS extends AsyncTask<String, Void, Integer>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        }

        @Override
        protected Integer doInBackground(String... params) {
            // 0 means failure and 1 means success; onPostExecute branches on this.
            Integer result = 0;
            String addressOrg = params[0];
            
            String domain = "http://";

            JSONObject request = new JSONObject();
            HttpURLConnection urlConnection = null;

            try {
                domain += addressOrg;  
                request.put("LoginID", "10101");
                request.put("Password", "1");
                URL url;
                
                if(addressOrg.contains("http://")) {
                    url = new URL(addressOrg + ":90" + "/IndoorSet/WConnectLogin");
                    addressOrg = addressOrg.substring("http://".length(), addressOrg.length());
                } else {
                    url = new URL(domain + ":90" + "/IndoorSet/WConnectLogin");
                }                

                if(Debug) Log.e(TAG, "Fake register to CPMS server. url = " + url);
                
                urlConnection = (HttpURLConnection) url.openConnection();
                // A timeout raises an IOException, which leaves result at 0.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("POST");
                
                // The body is written and closed before getInputStream, which completes the
                // request. An error HTTP status makes getInputStream throw an IOException, which
                // counts as failure.
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(request.toString());
                wr.flush();
                wr.close();
                InputStream in = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                bufferedReader.close();
                
                if(Debug) Log.e(TAG, "Received response = " + response);
                JSONObject json = new JSONObject(response.toString());
                // getString throws if "result" is absent and never returns null, so any "result"
                // value counts as success.
                cpmsAck = json.getString("result");

                if(cpmsAck != null) {
                    result = 1;
                    MySettings.sharedInstance().putString("CPMSServer", addressOrg + ":90");
                    cpmsDomain = addressOrg+":90";
                }
            } catch (JSONException JSONEx) {
                if(Debug) Log.e(TAG, "Fake register. Json error");
            } catch (IOException e) {
                if(Debug) Log.e(TAG, "Fake register. IO error");
            } finally {
                // The connection is released on success and on both failure paths.
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(Integer netResult){
            super.onPostExecute(netResult);

            if(netResult.intValue() == 0){
                infoText.setText(resources.getString(R.string.wrong_address));
                infoText.setVisibility(View.VISIBLE);
                confirmBtn.setTextColor(resources.getColor(R.color.light_blue));
                confirmBtn.setClickable(true);
            }else{
                // The typed-address path also sets QRCodeScanned to true, with an empty building
                // value.
                Bundle bundle = new Bundle();
                                
                if(Debug) Log.e(TAG, "cpmsDomain = " + cpmsDomain);
                bundle.putString("domain", cpmsDomain);
                bundle.putString("building", "");
                MySettings.sharedInstance().putBoolean("QRCodeScanned", true);
                
                // Message.obtain with a null mUIHandler gives a message with no target, so
                // setHandler must have been called before this point.
                Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.FirstTimeInfoSetting.ordinal());
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }

    }
}

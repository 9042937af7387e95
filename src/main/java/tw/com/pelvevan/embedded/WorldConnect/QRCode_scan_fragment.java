/*
 * Scans a QR code with the camera to get a server domain and a building name, then hands them to
 * the UI handler once. Creating the fragment first empties the Contact and MonitorScreenShot
 * folders in the app's files directory. The camera runs only between onResume and onPause, and the
 * reader view it uses is set in onCreateView. Each read splits the code text on commas, stores the
 * server part of the domain in MySettings, and, once both values are known, stops the camera and
 * sends a FirstTimeInfoSetting message whose Bundle holds them. setHandler must be called before a
 * code is read, since the message is addressed to that handler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.io.File;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class QRCode_scan_fragment extends Fragment implements QRCodeReaderView.OnQRCodeReadListener {

    private Resources resources;
    private QRCodeReaderView readerView;
    private Context mActivityContext;
    private Handler mUIHandler;
    private final String TAG = "QRScanFrag";
    private boolean Debug = false;
    private TextView mInfo;
    private String cpmsDomain = null;
    private String buildingName = null;
    private String cpmsServer = null;
    private boolean QRCodeRead;

    public void setContext(Context ctx) {
        mActivityContext = ctx;
    }

    public void setHandler(Handler handler){
        mUIHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Debug) {
            Log.e(TAG, "onCreate");
        }
        // Taken here because onCreateView uses resources for the prompt text and colour.
        resources = getActivity().getResources();
        super.onCreate(savedInstanceState);

        // Clear the files in the Contact and MonitorScreenShot folders
        File dir = new File(getContext().getFilesDir().getAbsolutePath()+ "/Contact");
        // Only the folder's direct entries are deleted, and the result of each delete is not
        // checked.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }

        dir = new File(getContext().getFilesDir().getAbsolutePath() + "/MonitorScreenShot");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }

        // Reset for each new instance, so each fragment sends the setup message at most once.
        QRCodeRead = false;
    }

    @Override
    public void onResume() {
        if (Debug) {
            Log.e(TAG, "onResume");
        }
        // readerView comes from onCreateView, which the fragment lifecycle runs before onResume.
        readerView.startCamera();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stopping here releases the camera whenever the fragment leaves the foreground.
        readerView.stopCamera();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Debug) {
            Log.e(TAG, "onCreateView");
        }

        View v = inflater.inflate(R.layout.qrcode_scan_fragment, container, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Debug) {
                    Log.e(TAG, "click");
                }
            }
        });


        readerView = (QRCodeReaderView) v.findViewById(R.id.qrcodescanner);
        readerView.setOnQRCodeReadListener(this);

        mInfo = (TextView) v.findViewById(R.id.info_qrcode);
        mInfo.setText(resources.getString(R.string.scan_qr_code));
        mInfo.setTextSize(25f);
        mInfo.setTextColor(resources.getColorStateList(R.color.red_forbidden));

        RelativeLayout.LayoutParams rLParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rLParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The prompt sits 5% of the screen height below the top, for example 96 px on a 1920 px
        // tall screen.
        rLParam.setMargins(0,(int)(UIComm.ScreenHeight*0.05),0,0);
        mInfo.setLayoutParams(rLParam);

        return v;
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        if (Debug) {
            Log.e(TAG, "onQRCodeRead");
        }

        String token[] = text.split(",");
        int size = 0;

        // To check if the info from QRCode contains domain address
        if (token != null) {
            size = token.length;
        }

        if (size > 0) {
            String token2[];
            token2 = token[0].split("=");

            if (token2 != null) {
                if (token2[0].equals("domainname") && token2.length > 1) {
                    // Set the cpmsDomain and store its server part
                    cpmsDomain = token2[1];
                    // Only the part before the first '/' is stored as the server, so "host/path"
                    // stores "host" under CPMSServer.
                    String cpmsSplit[] = cpmsDomain.split("/");
                    cpmsServer = cpmsSplit[0];
                    MySettings.sharedInstance().putString("CPMSServer", cpmsServer);
                }
            }
        }

        if (size > 1) {
            String token2[];
            token2 = token[1].split("=");

            if (token2 != null) {
                if (token2[0].equals("buildingname") && token2.length > 1){
                    // Set the buildingName
                    buildingName = token2[1];
                }
            }
        }

        // Both values are instance fields kept between reads, so the pair can be completed by a
        // later read that carries the missing field.
        if ((cpmsDomain != null) && (buildingName != null)) {
            // Stop the preview since we have the domain
            readerView.stopCamera();
            Bundle data = new Bundle();

            if (Debug) {
                Log.e(TAG, "cpmsDomain = " + cpmsDomain);
            }

            data.putString("domain", cpmsDomain);
            data.putString("building", buildingName);

            // Written on every complete read, even after the message has already been sent.
            MySettings.sharedInstance().putBoolean("QRCodeScanned", true);

            // Reads can keep arriving after stopCamera, and this flag keeps the setup message from
            // being sent twice.
            if (!QRCodeRead) {
                if (Debug) {
                    Log.e(TAG, "onQRCodeRead, Send firsttimeinfosetting message");
                }

                // The message's what is the ordinal of FirstTimeInfoSetting, which the UI handler
                // uses to tell fragments apart.
                Message msg = android.os.Message.obtain(mUIHandler, UIComm.FragmentID.FirstTimeInfoSetting.ordinal());
                msg.setData(data);
                msg.sendToTarget();

                QRCodeRead = true;
            }
        }
    }

    public void cameraNotFound() {
    }

    public void QRCodeNotFoundOnCamImage() {
    }
}

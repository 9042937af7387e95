package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The community portal: the CPMS home page of this account, opened in a WebView with the CPMS
 * login, the way the security setting page opens it.
 */
public class CPMSWeb_fragment extends Fragment {

    private Context mActivityContext;
    private WebView mCPMSWeb;

    public void setContext(Context activitycontext) {
        mActivityContext = activitycontext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cpmsweb_fragment, container, false);
        mCPMSWeb = (WebView) view.findViewById(R.id.webView_cpmsweb);

        String url = "http://" + MySettings.sharedInstance().getString("CPMSServer") + "/IndoorSet/HomeIndex";
        String id = MySettings.sharedInstance().getString("CPMSAccount");
        String pwd = MySettings.sharedInstance().getString("CPMSPassword");

        // Links of the portal open in the same WebView, not in a browser.
        mCPMSWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mCPMSWeb.getSettings().setJavaScriptEnabled(true);
        mCPMSWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mCPMSWeb.loadUrl(url + "?ID=" + Uri.encode(id) + "&PASSWORD=" + Uri.encode(pwd));
        return view;
    }
}

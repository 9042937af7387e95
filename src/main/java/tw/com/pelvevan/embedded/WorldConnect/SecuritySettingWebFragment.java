/*
 * Shows the security settings web page of a configured server in a WebView and logs in through
 * query parameters. The server address, account and password are read from MySettings each time
 * the view is built. The home button posts a Home_Button message to the handler supplied through
 * setHandler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class SecuritySettingWebFragment extends Fragment 
{

	private ImageButton mHomeButton;
    private Handler mUIHandler;
    private Context mActivityContext;
    private Resources resources;
    private WebView mSecuritySettingWeb;
    TextView mTitle;
    private String url = null;
	
	public void setContext(Context context)
	{
		this.mActivityContext = context;
	}
    public void setHandler(Handler handler)
    {
        this.mUIHandler = handler;
    } 
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resources= getActivity().getResources();
    }
	/**
	 * Loads each clicked link in this same WebView and returns true, so links stay inside the
	 * fragment rather than opening another app.
	 */
	WebViewClient mWebViewClient = new WebViewClient() 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			view.loadUrl(url);
			return true;
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		url = "http://" + MySettings.sharedInstance().getString("CPMSServer");
		String id = MySettings.sharedInstance().getString("CPMSAccount");
		String pwd = MySettings.sharedInstance().getString("CPMSPassword");
		// Inflate the layout for this fragment
    	View view;
        view = inflater.inflate(R.layout.security_setting_web_fragment, container, false);
        mSecuritySettingWeb = (WebView) view.findViewById(R.id.webView_securitysettingweb);
        mSecuritySettingWeb.setWebViewClient(mWebViewClient);
		mSecuritySettingWeb.setWebChromeClient(new WebChromeClient());
		
		// Draws the WebView with a software layer instead of a hardware layer.
		mSecuritySettingWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		mSecuritySettingWeb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mSecuritySettingWeb.getSettings().setJavaScriptEnabled(true);
    	// LOAD_NO_CACHE fetches the page from the network on every view creation.
    	mSecuritySettingWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
       
    	// Uri.encode percent-escapes the account and password so that characters such as & or =
    	// cannot split the query. For example, an account "a&b" becomes "a%26b".
    	mSecuritySettingWeb.loadUrl(url + "/IndoorSet/HomeIndex?ID=" + Uri.encode(id) + "&PASSWORD=" + Uri.encode(pwd));
		mHomeButton = (ImageButton) view.findViewById(R.id.homeButton_securitysettingweb);
		mHomeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
			}
		});
		
		mTitle = (TextView) view.findViewById(R.id.title_securitysettingweb);
		mTitle.setText(resources.getString(R.string.security_setting));
        return view;
    }
	
}

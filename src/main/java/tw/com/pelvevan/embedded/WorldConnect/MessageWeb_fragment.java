/*
 * Shows a server notice page inside a WebView. When the view is created, it builds the page URL
 * from the CPMSServer setting and adds a lang query picked from the Language setting. It then
 * POSTs the stored account and password as form fields. Its WebViewClient keeps any link the user
 * follows inside the same WebView.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class MessageWeb_fragment extends Fragment {
	
    private Context mActivityContext;
    private String url = null;
    private WebView mMessageWeb;
    private Resources resources;    


    /**
     * String.valueOf turns a null setting into the text "null" before encoding, so an account "a
     * b&c" becomes "a+b%26c" and cannot break the form fields.
     */
    private static String encodeForm(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setContext(Context activitycontext) {
    	mActivityContext = activitycontext;}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // Reading resources needs getActivity(), so it happens in onCreate, when the fragment is
      // already attached.
      resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 
        View view = inflater.inflate(R.layout.messageweb_fragment, container, false);
        mMessageWeb=(WebView) view.findViewById(R.id.webView_messageweb);
        url = "http://"+MySettings.sharedInstance().getString("CPMSServer")+"/IndoorSet/NoticeIndex";
        // Only these exact strings match; any other Language value falls through to en-US.
        if (MySettings.sharedInstance().getString("Language").equals("Traditional_Chinese"))            
    		url = url+"?lang=zh-TW";
    	
        else if (MySettings.sharedInstance().getString("Language").equals("Simplified_Chinese")) 
    		url = url+"?lang=zh-CN";
        else
    		url = url+"?lang=en-US";

        // Login credentials are sent as the POST body of the notice page request
        String postData = "ID="+encodeForm(MySettings.sharedInstance().getString("CPMSAccount"))+"&PASSWORD="+encodeForm(MySettings.sharedInstance().getString("CPMSPassword"));
        
        
        // The client is set before postUrl so that links from the first page also go through it.
        mMessageWeb.setWebViewClient(mWebViewClient);
        mMessageWeb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mMessageWeb.getSettings().setJavaScriptEnabled(true);
        mMessageWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mMessageWeb.postUrl(url, postData.getBytes());
        
        return view;
    }
    
    WebViewClient mWebViewClient = new WebViewClient()
    {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{			
			// Returning true after loadUrl keeps navigation in this view; these later pages load
			// by GET, without the POST body.
			view.loadUrl(url);
			return true;
		}
    };
        

}

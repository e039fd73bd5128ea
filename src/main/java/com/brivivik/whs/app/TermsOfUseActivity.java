/*
 * Shows a terms-of-use HTML page in a WebView. The page comes from the EULA_PATH extra or, without
 * it, a bundled asset page. The accept button only closes the screen, and both the title and the
 * button use the brand color.
 */
package com.brivivik.whs.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.brivivik.whs.R;

public class TermsOfUseActivity extends BaseActivity {
	private static final String TAG = "TermsOfUseActivity";
	public final static String EXTRA_KEY_EULA_PATH="EULA_PATH";
    private static final String DEFAULT_EULA = "file:///android_asset/raw/eula.html";
	
    private WebView _webView;
    private Button _acceptButton;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        Bundle bundle = getIntent().getExtras();

        String eulaPath=DEFAULT_EULA;         
        // The bundled asset page is used when there are no extras or no EULA_PATH key.
        if (bundle != null && bundle.containsKey(EXTRA_KEY_EULA_PATH))
        	eulaPath = bundle.getString(EXTRA_KEY_EULA_PATH);
	
		getActionBar().hide();
        setContentView(R.layout.activity_terms_of_use);
        _webView = (WebView)findViewById(R.id.terms_of_use);
        try {
        	Log.d(TAG,"TermsOfUse url="+eulaPath); 
			_webView.loadUrl(eulaPath);
			
		} catch (Exception e) {
			Log.e(TAG, "failed to load terms of use", e);
		}
        
        
        _acceptButton = (Button)findViewById(R.id.terms_accept);
        _acceptButton.setTextColor(BaseApplication.getBrandColor());
        _acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accepting only finishes the activity; nothing here records the acceptance.
				finish();
			}
		});
        
        TextView titleTextView = (TextView)findViewById(R.id.tv_terms_of_use_title);
        titleTextView.setTextColor(BaseApplication.getBrandColor());
    }
}

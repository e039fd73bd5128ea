/*
 * Displays the bundled EULA page in a WebView with an Accept button. Accepting stores a true flag
 * under TERMS_OF_USE_KEY and replaces the activity's content with the next screen. The WebView is
 * paused, resumed and destroyed in step with the fragment's lifecycle.
 */
package com.brivivik.whs.views;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class TermsOfUseFragment extends LoginBaseFragment {
	private static final String TAG = "TermsOfUseFragment";

    /**
     * Preference key holding the acceptance flag; clearTermOfUseScreenShown sets it back to false.
     */
    public static final String TERMS_OF_USE_KEY = "eual_confirm_accept_03072014";

	private View _curView;
	private Button _acceptButton;
	private WebView _webView;
	
    // Clears the stored acceptance so that the TermsOfUse screen is shown again
    public static void clearTermOfUseScreenShown() {
        IMoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
        pref.putBoolean(TERMS_OF_USE_KEY, false);
    }
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		_curView = inflater.inflate(R.layout.fragment_terms_of_use, container, false);
		_webView = (WebView) _curView.findViewById(R.id.terms_of_use);
		try{
		    // A load failure is only logged, so the accept button is still set up.
		    _webView.loadUrl("file:///android_asset/raw/eula.html");		
		}catch(Exception ex){
		    Log.e(TAG, "failed to load terms of use", ex);
		}
		_acceptButton = (Button) _curView.findViewById(R.id.terms_accept);
		_acceptButton.setTextColor(BaseApplication.getBrandColor());
		_acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				acceptTermsOfUse();
			}
		});
		
		TextView terms_of_use_title = (TextView)_curView.findViewById(R.id.tv_terms_of_use_title);
		terms_of_use_title.setTextColor(BaseApplication.getBrandColor());
		
		return _curView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (_webView != null)
			_webView.onPause();
	}
	
	@Override
	public void onResume() {
		// The WebView is resumed before super.onResume, while onPause pauses it only after
		// super.onPause.
		if (_webView != null)
			_webView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		super.onDestroy();
		
		if (_webView != null) {
			// The reference is nulled after destroy so any later onPause or onResume skips the
			// WebView.
			_webView.destroy();
			_webView = null;
		}
	}

	private void acceptTermsOfUse() {
		MoxiSharedPreferences.getInstance().putBoolean(TERMS_OF_USE_KEY, true);

		BaseFragment providerScreen = new ProviderScreen();
		// When isMobileCustom is true, pairing takes priority over web login, with LoginFragment
		// as the fallback; otherwise the provider picker follows. The ProviderScreen is created
		// even when it goes unused.
		BaseFragment screenAfterTerms = BaseApplication.isMobileCustom() ?
        		  (BaseApplication.pairingSupported() ? new LoginPairedFragment() :
        		  BaseApplication.webLoginSupported() ? new LoginWebFragment() :
        			  new LoginFragment()) : providerScreen;
    	BaseActivity activity = (BaseActivity)getActivity();
    	activity.replaceContentFragment(screenAfterTerms);
	}
}

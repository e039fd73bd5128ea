/*
 * Lets the user pick a sign-on provider from a horizontally snapping list and then opens the login
 * screen that matches the chosen provider's sign-on type. Each resume registers a broadcast
 * receiver and starts an asynchronous provider request. The receiver's success or error broadcast
 * passes the raw JSON through parseJson into _providersArray, and loadProviderList then copies
 * that list into the adapter. Pausing unregisters the receiver and cancels the pending request. A
 * boolean preference records that a provider was chosen, so onCreate goes straight to
 * authentication afterwards, and an environment spinner shown only with development features
 * refetches on each selection.
 */
package com.brivivik.whs.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.Provider;
import com.brivivik.whs.model.account.commands.ProviderServiceCommand;
import com.brivivik.whs.views.utils.HorizontalListViewSnap;
import com.brivivik.whs.views.utils.IHorizontalListViewSnapListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderScreen extends BaseFragment {

    private static final String TAG = "ProviderScreen";
    private static final String PROVIDER_SELECTION_KEY = "provider_selection_key";
    /**
     * Intent extra that carries the raw provider response string; onReceive reads it on the
     * success action.
     */
    public static final String PROVIDER_SERVICE_COMMAND_RESULT = "provider_service_command_result";

	private TextView _copyrightLabel;

	private ProviderServiceCommandBroadcastReceiver _broadcastReceiver;
	private ProviderListAdapter _providerAdapter;
	private Button _providerContinueButton;
	private HorizontalListViewSnap _providerListView;
	/**
	 * Cleared and refilled by parseJson on every response, holding only providers whose isValid
	 * passes; loadProviderList adds its contents to the adapter.
	 */
	private List<Provider> _providersArray = new ArrayList<Provider>(); 
	private ViewGroup _providerActionsLayout;
	private ViewGroup _copyrightLayout;
	private IMoxiSharedPreferences _prefs;
	
	/**
	 * Most recent request command, kept so cancelFetchProviders can cancel its request before a
	 * refetch or on pause.
	 */
	private ProviderServiceCommand _providerServiceCommand;
	protected String _env = null;

    // Resets the stored flag so that the provider selection screen is shown again
    public static void clearProviderScreenShown() {
        IMoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
        pref.putBoolean(PROVIDER_SELECTION_KEY, false);        
    }    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		_prefs = MoxiSharedPreferences.getInstance();

		//If True, ProviderSelectionScreen was selected before
        if (_prefs.getBoolean(PROVIDER_SELECTION_KEY, false))
           transitionToAuthenticationScreen();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		View contentView = inflater.inflate(R.layout.provider_screen, container, false);
		
		// fetchProviders, reached from the spinner listener or onResume, works on the list, the
		// actions layout and the continue button that the two setup calls after this one create.
		setupEnvironmentArea(contentView);
		setupProvidersArea(contentView);
		setupCopyrightArea(contentView);
		
		return contentView;
	}

	private Spinner _envSpinner;
	private void setupEnvironmentArea(View view) {
		// populate the Environment Spinner
		_envSpinner = (Spinner) view.findViewById(R.id.spinner_environ);

		final int SpinnerLayout = android.R.layout.simple_spinner_item;
		// Each environment entry's "name" field fills the spinner, with "unknown" used when an
		// entry has no name.
		String[] environments = _prefs.getStringArray("environments", null);
		ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(view.getContext(), SpinnerLayout);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int pos = 0; pos < environments.length; pos++)
			spinAdapter.add(_prefs.getArrayString(environments, pos, "name", "unknown"));
		_envSpinner.setAdapter(spinAdapter);

		// set the current selection to the saved or default environment
		_env = _prefs.getString("account_environment", null);
        if (_env == null) {
            _env = _prefs.getString("default_environment", null);
        }
        
		int selection = spinAdapter.getPosition(_env);
		_envSpinner.setSelection(selection);
		_envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				String newEnv = (String) _envSpinner.getSelectedItem();
				// The chosen name is saved so that the next setupEnvironmentArea restores it as
				// the current selection.
				_prefs.putString("account_environment", newEnv);
				// In development mode the spinner is faded out while providers load, and onReceive
				// fades it back in once a response arrives.
				if (_prefs.showDevelopmentFeatures())
					animateView(_envSpinner, View.INVISIBLE);
				
				fetchProviders();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// hide the Environment Spinner unless development features are shown,
        // but still set the environment to the default value
        if (!_prefs.showDevelopmentFeatures()) {
            _envSpinner.setVisibility(View.GONE);
            _prefs.putString("account_environment", PortalEnvironment.defaultEnvironment().getName());
        }
        else {
        	animateView(_envSpinner, View.VISIBLE);
        }
	}

	private void setupProvidersArea(View view) {
		_providerActionsLayout = (LinearLayout)view.findViewById(R.id.ll_provider_actions);
		_providerActionsLayout.setVisibility(View.GONE);

		// The year comes from the device clock and is formatted into the login_copyright string.
		int copyrightYear = Calendar.getInstance().get(Calendar.YEAR);
		_copyrightLabel = (TextView) view.findViewById(R.id.tv_copyright);
		_copyrightLabel.setText(getString(R.string.login_copyright, copyrightYear));
		
		setupProviderList(view);
		setupProviderContinueButton(view);
	}
		
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

		// A fresh receiver is made on every resume, and the reference is kept so onPause
		// unregisters this same instance.
		_broadcastReceiver = new ProviderServiceCommandBroadcastReceiver(); //saving reference to unregister it later
		BaseApplication.registerNotificationReceiver(_broadcastReceiver, _broadcastReceiver.getFilter());

		// Fetching on every resume reloads the list each time the user comes back to the screen.
		fetchProviders();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		
		//unregister the Receiver
		if(_broadcastReceiver != null){
			BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
			_broadcastReceiver = null;
		}
		
		cancelFetchProviders();
	}

	private void setupProviderList(View view) {
		_providerListView = (HorizontalListViewSnap)view.findViewById(R.id.providerList);
		_providerListView.setSnappingToCenter(true);
		_providerListView.setSnapListener(new HorizontalListViewSnapListener());
		_providerListView.setAdapter(getProviderListAdapter());
	}
	
	/**
	 * The continue button appears only when the snapped position lies strictly between 0 and
	 * count-1. For example, with 5 adapter items, positions 1 to 3 show it and positions 0 and 4
	 * do not, while unselecting always hides it.
	 */
	private class HorizontalListViewSnapListener implements IHorizontalListViewSnapListener {
		@Override
		public void onItemSelected() {
			if (_providerListView.getSelectedItemPosition() < (getProviderListAdapter().getCount()-1)
		        && _providerListView.getSelectedItemPosition() > 0)
				_providerContinueButton.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onItemUnSelected() {
			_providerContinueButton.setVisibility(View.GONE);
		}
	}
	
	private void setupProviderContinueButton(View view) {
		_providerContinueButton = (Button) view.findViewById(R.id.providerContinueButton);
		
		_providerContinueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int selectedItemPosition = _providerListView.getSelectedItemPosition();
				ProviderListAdapter adapter = getProviderListAdapter();
				// transitionToAuthenticationScreen picks the login form from the stored
				// signon_type preference, so the provider's values are saved before the
				// transition.
				Provider provider = (Provider)adapter.getItem(selectedItemPosition);
				provider.saveValuesOnPreferences();
				transitionToAuthenticationScreen();
				//Set User Passed ProviderSelection
				IMoxiSharedPreferences prefEditor = MoxiSharedPreferences.getInstance();
				// Makes later onCreate calls skip this screen until clearProviderScreenShown
				// resets the flag.
				prefEditor.putBoolean(PROVIDER_SELECTION_KEY, true);
			}
		}); 
	}
	
	private void setupCopyrightArea(View view) {
		_copyrightLayout = (LinearLayout)view.findViewById(R.id.ll_copyright);
		// Hidden first so that animateView at the end of this method can fade it in from alpha 0.
		_copyrightLayout.setVisibility(View.GONE);

		TextView termsOfUse = (TextView) view.findViewById(R.id.tv_terms_of_use);
		termsOfUse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show the Terms Of Use again
				Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_left, 0);
			}
		});
		
		TextView appVersion = (TextView) view.findViewById(R.id.tv_build_ver);
		String appVersionText = MoxiSharedPreferences.getInstance().buildVersionText();
		appVersion.setText(appVersionText);
		
		animateView(_copyrightLayout, View.VISIBLE);
	}
	
    private void loadProviderInfo(String response, boolean success) {
        parseJson(response);
        loadProviderList(success);
    }
    
	/**
	 * Sets alpha to 0, applies the visibility, then animates alpha to 1 over 2000 ms. A null view
	 * is ignored, and with INVISIBLE the fade has no visible effect.
	 */
	private void animateView(final View v, final int visibility) {
        if (v == null)
            return;

        v.setAlpha(0);
        v.setVisibility(visibility);

        v.animate()
                .setDuration(2000)
                .alpha(1)
                .setListener(null);
    }

    /**
     * The order is: cancel any earlier request, empty the adapter, show the loading state, then
     * start a new command, so an older response is not loaded into the fresh list.
     */
    private void fetchProviders() {
		cancelFetchProviders();
		getProviderListAdapter().removeAll();
		setLoadInProgress();
		
		//make service call asynchronously
		_providerServiceCommand = new ProviderServiceCommand();
		_providerServiceCommand.getProviders();
	}

	private void cancelFetchProviders() {
		// The request may still be null if the command has not yet built one, which is why it is
		// checked before cancelling.
		if (_providerServiceCommand != null && _providerServiceCommand.getRequest() != null)
			_providerServiceCommand.getRequest().cancel();
	}
	
	
	/**
	 * The adapter's load state is set before providers are added. An empty list raises the error
	 * alert even on a success broadcast, and the selection goes back to the first item.
	 */
	private void loadProviderList(boolean success) {
		Log.d(TAG, "loadProviderList() _env=" + _env);
		setLoadComplete(success);
		getProviderListAdapter().addAll(_providersArray);
		if (_providersArray.size() == 0)
			showErrorMessage();

		_providerListView.setSelection(0);
	}

	public void parseJson(String strResponse) {
		try {
			// Cleared first so each response replaces the previous list, and a null or empty
			// response leaves it empty.
			_providersArray.clear();
			if (strResponse != null && strResponse.length() > 0) {
				//if the response starts with a brace, strip its first and last character to get the array
				if("{".equals(strResponse.substring(0, 1)))
					strResponse = strResponse.substring(1, strResponse.length() -1);
				JSONArray jsonResponse = new JSONArray(strResponse);
				Log.i(TAG, "parseJson");
				Log.d(TAG, "jsonResponse: "+jsonResponse.toString());
				for (int cnt = 0; cnt < jsonResponse.length(); cnt++) {
					JSONObject jsonObject = jsonResponse.getJSONObject(cnt);
					// A missing field is passed to Provider as null, and isValid then decides
					// whether the entry is kept.
					String id = (jsonObject.has(Provider.TAG_ID)) ? jsonObject.getString(Provider.TAG_ID) : null;
					String mso = (jsonObject.has(Provider.TAG_MSO)) ? jsonObject.getString(Provider.TAG_MSO) : null;
					String signonType = (jsonObject.has(Provider.TAG_SIGON_TYPE)) ? jsonObject.getString(Provider.TAG_SIGON_TYPE) : null;
					String webLoginUrl = (jsonObject.has(Provider.TAG_WEB_LOGIN_URL)) ? jsonObject.getString(Provider.TAG_WEB_LOGIN_URL) : null;
					String forgotPwdUrl = (jsonObject.has(Provider.TAG_FORGOT_PASSWORD)) ? jsonObject.getString(Provider.TAG_FORGOT_PASSWORD) : null;
					String createUserUrl = (jsonObject.has(Provider.TAG_CREATE_USER)) ? jsonObject.getString(Provider.TAG_CREATE_USER) : null;
					String platforms = (jsonObject.has(Provider.TAG_PLATFORMS)) ? jsonObject.getString(Provider.TAG_PLATFORMS) : null;
					Provider p = new Provider(id, mso, signonType, webLoginUrl, forgotPwdUrl, createUserUrl, platforms);
					if (p.isValid())
						_providersArray.add(p);
				}
			}
		} catch (Exception ex) {
			// Any parse failure discards entries already added, so no partial list from a bad
			// response is ever shown.
			_providersArray.clear();
			Log.e(TAG, "failed to parse json response", ex);
		}
	}
	
	private void showErrorMessage() {
		MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_provider_response_error", null);
	}
	
	private void transitionToAuthenticationScreen() {
		LoginBaseFragment loginForm = null;
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String signonType = prefs.getString("signon_type", "");
		// The stored type is compared case-insensitively with the enum names. Web, Pairing and SSO
		// each map to a different login fragment, and any other value leaves loginForm null.
		if (Provider.SignonType.Web.toString().equalsIgnoreCase(signonType)) {
			loginForm = new LoginWebFragment();

		} else if (Provider.SignonType.Pairing.toString().equalsIgnoreCase(signonType)) {
			loginForm = new LoginPairedFragment();

		} else if (Provider.SignonType.SSO.toString().equalsIgnoreCase(signonType)) {
			loginForm = new LoginFragment();
		}

        if (loginForm != null) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.replaceContentFragment(loginForm);
        }
	}
	
	/**
	 * Handles the provider command's success and error broadcasts while registered between
	 * onResume and onPause.
	 */
	public class ProviderServiceCommandBroadcastReceiver extends BroadcastReceiver {
		public IntentFilter getFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("provider_info_response_success");
			filter.addAction("provider_info_response_error");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive: "+intent.getAction());
			String providerInfoResponse = null;

			// On success the response extra is parsed and loaded; on error the alert is shown and
			// null is loaded, which empties the list.
			if (intent.getAction().equals("provider_info_response_success")) {
				providerInfoResponse= intent.getStringExtra(PROVIDER_SERVICE_COMMAND_RESULT);
				loadProviderInfo(providerInfoResponse, true);

			} else if (intent.getAction().equals("provider_info_response_error")) {
				showErrorMessage();
				loadProviderInfo(null, false);
			}
			
			//in development mode, if no providers were loaded, fall back to the stored QA provider list
			if (_prefs.showDevelopmentFeatures() && _providersArray.size() == 0) {
				// Reads the stored qa_provider_list preference, falling back to the response just
				// received, and loads it as a success.
				providerInfoResponse = _prefs.getString("qa_provider_list", providerInfoResponse);
				loadProviderInfo(providerInfoResponse, true);
			}
			
			//if developer mode, show the env spinner again, 
			//because selecting an environment hides the spinner 
			if (_prefs.showDevelopmentFeatures())
				animateView(_envSpinner, View.VISIBLE);
			
		}//onReceive
	}
	
	private ProviderListAdapter getProviderListAdapter() {
		// Created on first use with the current activity and reused after that, so every caller
		// shares the same adapter.
		if(_providerAdapter == null)
			_providerAdapter = new ProviderListAdapter(getActivity());

		return _providerAdapter;
	}
	
	private void setLoadInProgress() {
		Log.i(TAG, "setLoadInProgress");
		// A failure here is logged as a warning and not thrown, so a fetch still goes ahead.
		try {
			_providerActionsLayout.setVisibility(View.GONE);
			getProviderListAdapter().setLoadInProgress();
			_providerListView.setSelection(0);
		} catch (Exception ex) {
			Log.w(TAG, "could not set load in progress", ex);
		}
	}

	private void setLoadComplete(boolean success) {
		Log.i(TAG, "setLoadComplete " + success);
		try {
			// The provider actions are shown only after a successful load.
			if (success)
				_providerActionsLayout.setVisibility(View.VISIBLE);
			else
				_providerActionsLayout.setVisibility(View.GONE);

			getProviderListAdapter().setLoadComplete(success);
			_providerListView.setSelection(0);
		} catch (Exception ex) {
			Log.w(TAG, "could not set load success " + success, ex);
		}
	}
}

/*
 * Runs a web-based sign-in screen. It first asks the server whether this app version is valid,
 * then either resumes the last saved account or loads a portal login page into a WebView. It
 * catches the redirect that carries a device token and creates the account on a background
 * executor. The outcome comes back as an "account.activate" or "account.failure" broadcast, which
 * either opens the main activity or puts the login page back. Visibility of the WebView, progress
 * text, retry and home buttons is kept consistent by showDistractor, showWebview and the
 * LoginWebClient callbacks.
 */
package com.brivivik.whs.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.commands.AppValidCommand;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.usage.UsageTracker;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LoginWebFragment extends LoginBaseFragment {

	private static final String TAG = "LoginWebFragment";

	private static final String MSO_KEY = "MSO";
	private static final String DEVICE_TOKEN_KEY = "deviceToken";

	/**
	 * Static, so every instance of this fragment shares one worker thread, and login tasks run one
	 * at a time in the order they were submitted, off the UI thread.
	 */
	private static ScheduledExecutorService _executorLogin = Executors.newSingleThreadScheduledExecutor();

	private View _curView = null;
	private View _progressView = null;
	private TextView _statusTextView = null;
	private WebView _webView = null;
	private IMoxiAccount _account = null;
	private LoginWebReceiver _loginWebReceiver = null;
	/**
	 * Read once in onCreate. While it is null, showWebview loads no page.
	 */
	private String _redirectUrl = null;
	private Button _retryButton = null;
	private Button _homeButton = null;
	private View _mainView = null;
	private LinearLayout _panelTransitioningPages = null;
	private LoginWebClient _webViewClient;
	/**
	 * Starts true, so the back key leaves WebView history alone and the home button stays hidden
	 * until updateStateHomeButton compares the loaded URL.
	 */
	private Boolean _onLoginScreen = true;
	private Spinner _envSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		_redirectUrl = MoxiSharedPreferences.getInstance().getString("login_web_intercept_url", null);

		IntentFilter filter = new IntentFilter();
		filter.addAction("account.failure");
		filter.addAction("account.activate");
		_loginWebReceiver = new LoginWebReceiver();
		// Registered here and unregistered in onDestroy, so account broadcasts reach the fragment
		// for its whole lifetime, not just while its view exists.
		BaseApplication.registerNotificationReceiver(_loginWebReceiver, filter);
	}

	/**
	 * Shows page alerts as a native dialog that cannot be cancelled. Returning true marks the
	 * alert as handled, and confirm() on OK lets the page's script continue.
	 */
	public class LoginWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult finalRes) {
			new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									finalRes.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		}
	}

	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.i(TAG, "onCreateView");
			super.onCreateView(inflater, container, savedInstanceState);

			_curView = inflater.inflate(R.layout.fragment_login_web, container, false);

			_webView = (WebView) _curView.findViewById(R.id.wv_login_web_view);
			WebSettings settings = _webView.getSettings();
			settings.setJavaScriptEnabled(true);

			WebChromeClient client = new LoginWebChromeClient();
			_webView.setWebChromeClient(client);

			TextView changeProvider = (TextView) _curView.findViewById(R.id.change_provider_link);
			changeProvider.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// reset the show the provider screen flag
					ProviderScreen.clearProviderScreenShown();
					((BaseActivity)getActivity()).replaceContentFragment(new ProviderScreen());
				}
			});

			if (BaseApplication.isMobileCustom()) {
				changeProvider.setVisibility(View.GONE);
			}

			_panelTransitioningPages = (LinearLayout) _curView.findViewById(R.id.pb_login_web_panel_transitioning_pages);
			// Consumes every touch, so while the transition panel is visible, taps never reach the
			// views beneath it.
			_panelTransitioningPages.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});

			_webViewClient= new LoginWebClient();
			_webView.setWebViewClient(_webViewClient);
			// Stays hidden until onPageFinished shows a page that loaded without error.
			_webView.setVisibility(View.GONE);
			_webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						WebView webView = (WebView) v;
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								// Back walks WebView history only when off the login page.
								// Otherwise false is returned and the activity handles back as
								// usual.
								if (webView.canGoBack() && !_onLoginScreen) {
									webView.goBack();
									updateStateHomeButton();
									return true;
								}
								break;
						}
					}
					return false;
				}
			});


			_homeButton = (Button) _curView.findViewById(R.id.btn_login_web_home);
			_homeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					gotoHome();
				}
			});
			_homeButton.setEnabled(false);


			_statusTextView = (TextView) _curView.findViewById(R.id.tv_login_web_status);
			_statusTextView.setVisibility(View.GONE);
			_progressView = _curView.findViewById(R.id.pb_login_web_progress);
			_progressView.setVisibility(View.GONE);

			_mainView = _curView.findViewById(R.id.ll_login_main);

			_retryButton = (Button) _curView.findViewById(R.id.btn_login_web_retry);
			_retryButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					retry();
				}
			});
			_retryButton.setVisibility(View.GONE);

			_envSpinner = (Spinner) _curView.findViewById(R.id.spinner_environ);

			// get the possible environments to represent in the dropdown
			String[] list = MoxiSharedPreferences.getInstance().getStringArray("environments", null);

			ArrayAdapter<String> dataAdapter =
					new ArrayAdapter<String>(_curView.getContext(), android.R.layout.simple_spinner_item);
			dataAdapter.setDropDownViewResource
					(android.R.layout.simple_spinner_dropdown_item);

			// Each configured environment adds its "name" entry to the dropdown, or "unknown" when
			// that entry is absent.
			for (int i = 0; i < list.length; i++) {
				String name = MoxiSharedPreferences.getInstance().getArrayString(list, i, "name", "unknown");
				dataAdapter.add(name);
			}
			_envSpinner.setAdapter(dataAdapter);

			_env = MoxiSharedPreferences.getInstance().getString("account_environment", null);
			if (_env == null)
				_env = MoxiSharedPreferences.getInstance().getString("default_environment", null);

			// getPosition returns -1 when the stored name is not among the listed names.
			int pos = dataAdapter.getPosition(_env);
			_envSpinner.setSelection(pos);

			// The selector is hidden here and in every later visibility change in this class.
			_envSpinner.setVisibility(View.GONE);
			// if debug menu is turned off, set back to the default environment
			if (!MoxiSharedPreferences.getInstance().showDevelopmentFeatures()) {
				// Keeps the stored preference equal to the default environment, matching what
				// getSelectedEnvironment returns when development features are off.
				MoxiSharedPreferences.getInstance().putString("account_environment",
						PortalEnvironment.defaultEnvironment().getName());
			}

			_envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

					// We only perform this if the selection is actually different.
					String newSelection = (String)_envSpinner.getSelectedItem();
					IMoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
					String currentSelection = pref.getString("account_environment", null);
					// Only a real change is stored and triggers retry. For example, if
					// "account_environment" already holds the selected name, nothing happens.
					if (currentSelection == null || !newSelection.equals(currentSelection)) {
						pref.putString("account_environment", newSelection);
						retry();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Posted so the version check starts after the view is created. The response is posted
			// back onto the view's queue, so invalidVersion and doLoginLastAccount run on the main
			// thread.
			_curView.post(new Runnable() {
				@Override
				public void run() {
					AppValidCommand.AppValidResponseDelegate delegate =
							new AppValidCommand.AppValidResponseDelegate() {
								@Override
								public void handleResponse(final IURLRequestDelegate response) {
									super.handleResponse(response);
									_curView.post(new Runnable() {
										@Override
										public void run() {
											if (!((AppValidCommand)response).isValid()) {
												invalidVersion();
											} else {
												doLoginLastAccount();
											}
										}
									});
								}
							};

					AppValidCommand command = new AppValidCommand(delegate);
					command.update();
				}
			});

		return _curView;
	}

	/**
	 * If no account is active, tries to reload the last saved one and shows the in-progress state
	 * when it exists. With no account in hand, it shows loading text and starts the login page
	 * load while the WebView stays hidden.
	 */
	private void doLoginLastAccount() {
		// nothing is in progress, attempt to login with an existing account if that's possible
		if (MoxiAccount.activeAccount() == null){
			_account = AccountFactory.loadLastMoxiAccount(false);
			if (_account != null){
				showLoggingIn(true);
			}
		}
		if (_account == null){
			showDistractor(true, R.string.login_web_loading);
			showWebview(false, true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and resumed along with the fragment.
		_webView.onPause();
	}

	@Override
	public void onResume() {
		_webView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		if (_loginWebReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_loginWebReceiver);
			_loginWebReceiver = null;
		}
		// Destroyed and set to null, so no later callback reuses a WebView that has been torn
		// down.
		if (_webView != null) {
			_webView.destroy();
			_webView = null;
		}
	}

	/**
	 * Returns as soon as the task is queued. _account is assigned later on the executor thread,
	 * while the in-progress state shows straight away.
	 */
	private void login(final String hardwareId, final String token,
					   final String mso, final IPortalEnvironment environment) {
		// asynchronously perform the login
		_executorLogin.execute(new Runnable() {
			public void run() {
				_account = AccountFactory.createMoxiAccount(null, hardwareId, token, mso, environment, null, false, null);
			}
		});
		showLoggingIn(true);
	}

	/**
	 * Uses the spinner's choice only when development features are on. If the spinner is absent,
	 * features are off, or the name matches no environment, it falls back to the default
	 * environment.
	 */
	private IPortalEnvironment getSelectedEnvironment() {

		// obtain the environment override selection (if that's allowed and supported)
		IPortalEnvironment env = null;
		if ((_envSpinner != null) && (MoxiSharedPreferences.getInstance().showDevelopmentFeatures())) {
			String name = (String) _envSpinner.getSelectedItem();
			env = PortalEnvironment.environmentForName(name);
		}
		if (env == null)
			env = PortalEnvironment.defaultEnvironment();
		return env;
	}

	/**
	 * true hides the WebView without reloading and shows the in-progress text. false hides the
	 * progress indicator and shows the WebView again.
	 */
	private void showLoggingIn(boolean visible) {
		showWebview(!visible, false);
		showDistractor(visible, R.string.login_web_in_progress);
		// the environment selector stays hidden while logging in
		_envSpinner.setVisibility(View.GONE);
	}

	/**
	 * Always hides the transition panel. Pass -1 as stringId to hide the status text. Any real
	 * resource id produces visible text.
	 */
	private void showDistractor(boolean visible, int stringId) {
		_panelTransitioningPages.setVisibility(View.GONE);
		_progressView.setVisibility(visible ? View.VISIBLE : View.GONE);

		String status = null;
		if (stringId != -1) {
			status = getString(stringId);
		}

		if (status != null) {
			_statusTextView.setText(status);
			_statusTextView.setVisibility(View.VISIBLE);
		} else {
			_statusTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * The WebView and the main panel are always shown one at a time, never both.
	 */
	private void showWebview(boolean visible, boolean reload) {
		_webView.setVisibility(visible ? View.VISIBLE : View.GONE);
		_mainView.setVisibility(visible ? View.GONE : View.VISIBLE);
		// the environment selector stays hidden
		_envSpinner.setVisibility(View.GONE);

		if (reload) {
			try {
				String defaultUrlFormat = getSelectedEnvironment().getWebLoginURL();
				// A "web_login_url" preference overrides the environment's login URL format.
				String webLoginURL = MoxiSharedPreferences.getInstance().getString("web_login_url", defaultUrlFormat);
				if ((webLoginURL != null) && (_redirectUrl != null)) {
					String hardwareId = MoxiDefaults.defaults().UUID().replace("-", "");
					Log.i(TAG, "hardware id: " + hardwareId);

					// The format is filled with the hardware id (the device UUID without dashes,
					// for example "ab-12" becomes "ab12") and then the redirect URL, encoded as
					// UTF-8.
					String urlToLoad = String.format(webLoginURL, hardwareId, URLEncoder.encode(_redirectUrl, "UTF-8"));
					// Clears hasError before loading, so the new page's start and finish callbacks
					// are not suppressed by an earlier failure.
					_webViewClient.prepareToLoadUrl();
					_webView.loadUrl(urlToLoad);
				}
			} catch (UnsupportedEncodingException uee) {
				Log.e(TAG, "Could not build login URL.", uee);
			}
		}
	}

	/**
	 * Repeats the version check. When the version is valid, it shows loading text, tries the login
	 * again and hides the retry button.
	 */
	private void retry() {
		// Query the server for the app's valid state, then retry logging in
		AppValidCommand.AppValidResponseDelegate delegate = new AppValidCommand.AppValidResponseDelegate() {
			@Override
			public void handleResponse(final IURLRequestDelegate response) {
				super.handleResponse(response);
				// getHandler() is null when the spinner is not attached to a window. In that case
				// the response is dropped and nothing happens on screen.
				if (_envSpinner.getHandler() != null) {
					_envSpinner.getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (!((AppValidCommand)response).isValid()) {
								invalidVersion();
								return;
							}
							showDistractor(true, R.string.login_web_loading);
							doLoginLastAccount();
							_retryButton.setVisibility(View.GONE);
						}
					});
				}
			}
		};

		AppValidCommand command = new AppValidCommand(delegate);
		command.update();
		// Runs at once with the current WebView URL, not after the version response arrives.
		updateStateHomeButton();
	}

	private class LoginWebClient extends WebViewClient {

		/**
		 * Set by onReceivedError and cleared only by prepareToLoadUrl. While it is set,
		 * onPageStarted does nothing and onPageFinished only hides the transition panel.
		 */
		boolean hasError = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading-->new URL:" + url);
			// A URL matches when it contains the redirect URL or "?deviceToken=". Returning true
			// stops the WebView from loading it, even when no login follows.
			if ((url != null) && (url.contains(_redirectUrl) || (url.contains("?" + DEVICE_TOKEN_KEY + "=")))) {
				String hardwareId = MoxiDefaults.defaults().UUID().replace("-", "");


				String token = null;

				// default MSO, overridden by the MSO parameter of the URL if present
				String mso = MoxiSharedPreferences.getInstance().getString("default_mso", null);
				IPortalEnvironment _environment = null;
				_environment = getSelectedEnvironment();

				try {
					URI uri = new URI(url);
					// Parameter names are compared ignoring case. For "...?deviceToken=abc&MSO=x",
					// the token is "abc" and the MSO becomes "x" instead of "default_mso".
					List<NameValuePair> nvpList = URLEncodedUtils.parse(uri, "UTF-8");
					for (NameValuePair nvp : nvpList) {
						if (nvp.getName().equalsIgnoreCase(DEVICE_TOKEN_KEY)) {
							token = nvp.getValue();
						} else if (nvp.getName().equalsIgnoreCase(MSO_KEY)) {
							mso = nvp.getValue();
						}
					}
				} catch (URISyntaxException urise) {
					// If the URL cannot be parsed, the token stays null and no login starts.
					urise.printStackTrace();
				}
				// Starts a login only when none is already held and a token was found. A repeated
				// redirect during a login is swallowed.
				if (_account == null) {
					if (token != null) {
						if (LogManager.isDebug()) {
							Log.d(TAG, "Retrieved device token.");
						}
						UsageTracker.getSharedTracker().sendEventWithCategory("setup", "webauth", "succeeded", null);
						login(hardwareId, token, mso, _environment);
					}

				}
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted");
			if (hasError){
				return;
			}
			_homeButton.setVisibility(View.INVISIBLE);
			// The transition panel appears only when neither the retry button nor the progress
			// indicator is on screen.
			if (_retryButton.getVisibility() != View.VISIBLE && _progressView.getVisibility() != View.VISIBLE) {
				_panelTransitioningPages.setVisibility(View.VISIBLE);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG, "onReceivedError");
			Log.e(TAG, "Failed to load URL for web login");
			// Replaces the page with the failure text and the retry button. The WebView stays
			// hidden until a reload succeeds.
			showDistractor(false, R.string.login_web_failure);
			showWebview(false, false);
			_retryButton.setVisibility(View.VISIBLE);
			_envSpinner.setVisibility(View.GONE);
			updateStateHomeButton();
			hasError = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			// stop showing the transition panel
			_panelTransitioningPages.setVisibility(View.GONE);
			if (hasError) return;
			// A visible retry button means a failure layout is on screen, so the WebView is not
			// brought back.
			if (_retryButton.getVisibility() != View.VISIBLE) {
				showDistractor(false, -1);
				showWebview(true, false);
			}

			// After page is loaded we verify the state of the home button
			updateStateHomeButton();
		}

		private void prepareToLoadUrl() {
			hasError = false;
		}
	}

	/**
	 * Runs on the UI thread. It hides the progress state, shows the account's status alert if an
	 * account exists, and reloads the login page. It then clears _account so that the next
	 * intercepted token can start a fresh login.
	 */
	private void heedAccountFailure() {
		Log.d(TAG, "Account failure.");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				showLoggingIn(false);
				UsageTracker.getSharedTracker().sendEventWithCategory("setup", "webauth.login", "failed", null);
				if (_account != null) {
					// display the error in a dialog
					_account.displayStatusAlert();
				}
				// logging in failed, so put the webpage back up for another try
				showWebview(true, true);
				_account = null;
			}
		});
	}
	/**
	 * Moves on only if an account is actually active. It then updates usage tracking, starts
	 * MainActivity and finishes the host activity.
	 */
	private void heedAccountActivate() {
		Log.d(TAG, "Account activation.");
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// check if the account is valid
				// before going to the next screen
				if (MoxiAccount.activeAccount() != null) {
					UsageTracker.getSharedTracker().updateMSO(MoxiAccount.activeAccount().getMso());
					UsageTracker.getSharedTracker().sendEventWithCategory("setup", "webauth.login", "succeeded", null);

					// logging in was successful, so move to the next activity
					startActivity(new Intent(getActivity(), MainActivity.class));
					getActivity().finish();
				}
			}
		});
	}
	// Handles the account notifications that occur during an account activation.
	private class LoginWebReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("account.activate")) {
				heedAccountActivate();
			} else if (intent.getAction().equals("account.failure")) {
				heedAccountFailure();
			}
		}
	}
	private void updateStateHomeButton(){
		Log.d(TAG, "updateStateHomeButton");
		String url = null;
		IPortalEnvironment _environment = getSelectedEnvironment();
		String webLoginURL = _environment.getWebLoginURL();
		url = MoxiSharedPreferences.getInstance().getString("web_login_url", webLoginURL);

		String urlWebView = _webView.getUrl();
		Log.d(TAG, "updateStateHomeButton--> url: " + url);
		Log.d(TAG, "updateStateHomeButton--> urlWebView: " + urlWebView);
		if (url!=null && urlWebView!=null){
			String cutUrl = url.split("\\=")[0];
			if (urlWebView.contains(cutUrl)) {
				_onLoginScreen = true;
			}else {
				_onLoginScreen = false;
			}
			Log.d(TAG, "updateStateHomeButton--> we are in login screen: " + _onLoginScreen);
		}
		changeStateHomeButton();
	}

	/**
	 * retry also refreshes the button, so the state is recomputed twice, once before and once
	 * after any page reload.
	 */
	private void gotoHome(){
			retry();
			updateStateHomeButton();
	}
	/**
	 * On the login page the button is hidden, gray and disabled. Elsewhere it is visible, in the
	 * brand color and enabled.
	 */
	private void changeStateHomeButton(){
		Log.d(TAG, "changeStateHomeButton");
		if (_onLoginScreen){
			_homeButton.setVisibility(View.INVISIBLE);
			_homeButton.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.gray));
			Log.d(TAG, "updateStateHomeButton--> grey color ");
		}else {
			_homeButton.setVisibility(View.VISIBLE);
			_homeButton.setTextColor(BaseApplication.getBrandColor());
			Log.d(TAG, "updateStateHomeButton--> text highlight color color ");
		}
		_homeButton.setEnabled(!_onLoginScreen);
	}
}

/*
 * Drives login by pairing with a device found on the local network. After an app-version check,
 * doLoginCurrentAccount opens the main screen, waits on a stored account, or starts UPnP
 * discovery. Discovered Moxi hosts go through a staged probe: sendMWSTestToDevice, then an
 * empty-code pairing request whose 404 answer moves the host into _mps. submit sends the typed
 * code to every host in _mps. A reply carrying a secret key starts login on the shared
 * single-thread executor. _pairRequestCount tracks outstanding requests; at zero, requestCompleted
 * schedules checkPairingStatus, while broadcast actions drive activation, failure and background
 * handling.
 */
package com.brivivik.whs.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.commands.AppValidCommand;
import com.brivivik.whs.model.account.commands.ITestMWSCommand;
import com.brivivik.whs.model.account.commands.SendTestMWSCommandAsync;
import com.brivivik.whs.model.account.commands.TestMWSCommand;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IUpnpDiscoveryDelegate;
import com.brivivik.whs.util.network.UpnpDevice;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.widgets.ProviderView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the discovery delegate for UpnpDiscoveryManager and as the focus listener of the eight
 * code fields; _env, assigned in setupEnvironmentArea, is inherited from LoginBaseFragment.
 */
public class LoginPairedFragment extends LoginBaseFragment  implements IUpnpDiscoveryDelegate, View.OnFocusChangeListener {
    /**
     * Used in sendPairingCode for both connect and read timeouts, multiplied by 1000: 30 gives
     * 30000 ms each.
     */
    private static final int SEND_PAIRING_CODE_TIMEOUT = 30; //seconds
    /**
     * Delay before deviceDiscoveryTimeout runs: 1000 * 10 = 10000 ms after discovery starts.
     */
    private static final int DEVICE_DISCOVERY_TIMEOUT = 10; //seconds

    static private final String TAG = "LoginPairedFragment";

    /**
     * Static, so every instance shares one worker thread. Tasks from login and the delayed status
     * check from requestCompleted run one at a time in queue order.
     */
    private static ScheduledExecutorService _executorLogin = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds connections of real pairing requests only (probes are not added), filled in
     * SendPairingCodeAsync.onPostExecute and emptied by handleResponse, handleError and
     * requestCompleted.
     */
    private List<URLConnection> _urlConnectionRequests;
    /**
     * Counts the requests still awaited: one per host under MWS test and one per pairing request
     * from submit. It drops when a host does not block, when any response arrives, and on any
     * error. Reaching zero or below calls requestCompleted.
     */
    private int _pairRequestCount = 0;
    /**
     * Set by handleError when the latest failure was a socket timeout; checkPairingStatus reads it
     * to pick the timeout alert, then resets it.
     */
    private boolean _pairingTimeout = false;
    /**
     * True from submit until checkPairingStatus; requestCompleted schedules the status check only
     * while it is set, so finishing the discovery probes alone raises no pairing alert.
     */
    private boolean _isPairing = false;
    /**
     * Together the three maps form a pipeline keyed by host: _upnpDevices holds hosts whose MWS
     * test was sent, _mwsDevices holds hosts that reported blocking and await the empty-code
     * probe, and _mps holds hosts that answered the probe with 404 and receive submitted codes.
     */
    private Map<String, UpnpDevice> _upnpDevices;       // IP Address -> Upnp Device
    private Map<String, UpnpDevice> _mwsDevices;        // IP Address -> Upnp Device
    private Map<String, UpnpDevice> _mps;               // IP Address -> Upnp Device

    private MoxiSharedPreferences _prefs;
    /**
     * Written on the _executorLogin thread by login and read on the main thread, hence volatile.
     */
    private volatile IMoxiAccount _account;

    /**
     * Registered in onCreate and unregistered in onDestroy, which also nulls it so a second
     * unregister is skipped.
     */
    private BroadcastReceiver _loginReceiver;

    /**
     * Kept as a field so the same instance can be removed from _scheduledTaskHandler on
     * background, device found or destroy.
     */
    private Runnable _deviceDiscoveryTimeoutTask;
    private Runnable _checkPairingStatusTask;
    private UpnpDiscoveryManager _upnpDiscoveryManager;
    /**
     * Created lazily by whichever method first needs it; callbacks from other threads post through
     * it back to the thread that created it.
     */
    private Handler _scheduledTaskHandler;

    // Links and copyright areas
    private ViewGroup _linksLayout;
    private ViewGroup _copyrightLayout;

    // Provider logo and environment selector
    private ProviderView _providerView;
    private ProviderView _animProviderView;
    private Spinner _envSpinner;

    // Pairing code
    private Button _submitButton;
    private TextView _statusLabel;
    private ViewGroup _pairingLayout;
    private ViewGroup _pairingProgressLayout;
    /**
     * The eight code inputs in order 0 to 7; this order sets the digit order of getPairingCode and
     * the focus order of PairingCodeTextWatcher.
     */
    private List<EditText> _codeFields;

    /**
     * Set by handleResponse when a device's brand differs from the configured one, and reset by
     * each submit; it makes checkPairingStatus show the not-authorized alert.
     */
    private boolean _unauthorized;

    // Retry area
    private Button _retryButton;
    private Button _unpairButton;
    private ViewGroup _retryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes to account activation and failure and to app background and foreground
        // events; LoginPairedReceiver dispatches each action to its heed method.
        IntentFilter loginIntentFilter = new IntentFilter();
        loginIntentFilter.addAction("account.failure");
        loginIntentFilter.addAction("account.activate");
        loginIntentFilter.addAction("enter.background");
        loginIntentFilter.addAction("enter.foreground");

        _loginReceiver = new LoginPairedReceiver();
        BaseApplication.registerNotificationReceiver(_loginReceiver, loginIntentFilter);

        // Collections and preferences are created here, before onCreateView, because setupLogo and
        // setupEnvironmentArea read _prefs.
        _urlConnectionRequests = new ArrayList<URLConnection>();
        _pairRequestCount = 0;
        _mps = new HashMap<String, UpnpDevice>();
        _upnpDevices = new HashMap<String, UpnpDevice>();
        _mwsDevices = new HashMap<String, UpnpDevice>();

        _prefs = MoxiSharedPreferences.getInstance();

        _deviceDiscoveryTimeoutTask = new Runnable() {
            @Override
            public void run() {
                deviceDiscoveryTimeout();
            }
        };
        _checkPairingStatusTask = new Runnable() {
            @Override
            public void run() {
                // posted from _executorLogin, which onDestroy cannot cancel
                if (isAdded()) {
                    checkPairingStatus();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        View fragView = inflater.inflate(R.layout.fragment_login_paired, container, false);

        this.setupLogo(fragView);
        this.setupPairingProgress(fragView);
        this.setupEnvironmentArea(fragView);
        this.setupPairingArea(fragView);
        this.setupRetryArea(fragView);
        this.setupLinksArea(fragView);
        this.setupCopyrightArea(fragView);

        return fragView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // Shows progress, then asks AppValidCommand whether this app version is valid. An invalid
        // result goes to invalidVersion; a valid one goes to doLoginCurrentAccount.
        Runnable validateApp = new Runnable() {

            @Override
            public void run() {
                showProgress();

                AppValidCommand command = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
                    @Override
                    public void handleResponse(final IURLRequestDelegate delegate) {
                        // Posted to the view so the result is handled on the main thread.
                        _statusLabel.post(new Runnable() {
                            @Override
                            public void run() {
                        // The delegate passed back is the command itself, so the cast recovers its
                        // validity result.
                        AppValidCommand cmd = ((AppValidCommand) delegate);

                        // Invalid version => show alert and quit.
                        if (!cmd.isValid()) {
                            invalidVersion();

                            return;
                        }

                        doLoginCurrentAccount();
                            }
                        });
                    }
                });
                // Starts the check; the result arrives later through handleResponse above.
                command.update();
            }

        };
        // Posted to the fragment's view so the check starts from the main thread's queue after
        // this lifecycle callback returns.
        getView().post(validateApp);
    }

    private void setupLogo(View fragView) {
        // Either value may be null when no provider has been stored; both provider views receive
        // the same pair.
        String providerId = _prefs.getString("default_mso", null);
        String providerName = _prefs.getString("mso_contact_name", null);

        _providerView = (ProviderView)fragView.findViewById(R.id.provider_view);

        if (_providerView != null) {
            _providerView.setProviderInfo(providerId, providerName);
            // The static logo starts hidden and the centered animated copy visible; animateLogin
            // later moves one onto the other.
            _providerView.setVisibility(View.INVISIBLE);
        }

        _animProviderView = (ProviderView)fragView.findViewById(R.id.anim_provider_view);

        if (_animProviderView != null) {
            _animProviderView.setProviderInfo(providerId, providerName);
            _animProviderView.setVisibility(View.VISIBLE);
        }
    }

    private void setupPairingProgress(View fragView) {
        _pairingProgressLayout = (ViewGroup)fragView.findViewById(R.id.login_paired_status_ll);
        _statusLabel = (TextView)fragView.findViewById(R.id.login_paired_status_tv);
    }

    private void setupPairingArea(View fragView) {
        _pairingLayout = (ViewGroup)fragView.findViewById(R.id.login_paired_pairing_ll);
        // Hidden until hideProgress animates it in once a pairing-capable device is known.
        _pairingLayout.setVisibility(View.INVISIBLE);
        // One watcher serves all eight fields; it finds the focused one itself rather than being
        // bound to a field.
        PairingCodeTextWatcher textWatcher = new PairingCodeTextWatcher();

        _codeFields = new ArrayList<EditText>();
        EditText et = (EditText)fragView.findViewById(R.id.login_paired_code_input_0_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        et = (EditText)fragView.findViewById(R.id.login_paired_code_input_1_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        et = (EditText)fragView.findViewById(R.id.login_paired_code_input_2_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        et = (EditText)fragView.findViewById(R.id.login_paired_code_input_3_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        et = (EditText)fragView.findViewById(R.id.login_paired_code_input_4_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        et = (EditText)fragView.findViewById(R.id.login_paired_code_input_5_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        et = (EditText)fragView.findViewById(R.id.login_paired_code_input_6_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        et = (EditText)fragView.findViewById(R.id.login_paired_code_input_7_et);
        et.addTextChangedListener(textWatcher);
        et.setOnFocusChangeListener(this);
        _codeFields.add(et);

        _submitButton = (Button)fragView.findViewById(R.id.login_paired_pair_btn);
        _submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void setupEnvironmentArea(View fragView) {
        _envSpinner = (Spinner)fragView.findViewById(R.id.login_paired_environ_spinner);

        // The selector is shown only when development features are on in a mobile-custom build;
        // otherwise it is gone but still populated and read.
        if (_prefs.showDevelopmentFeatures() && BaseApplication.isMobileCustom()) {
            _envSpinner.setVisibility(View.VISIBLE);
        }
        else {
            _envSpinner.setVisibility(View.GONE);
        }

        String[] environArray = _prefs.getStringArray("environments", null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragView.getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Lists each configured environment's "name" attribute, or "unknown" when that attribute
        // is missing, in array order, so spinner positions match the preference array.
        for (int i = 0; i < environArray.length; ++i) {
            String name = _prefs.getArrayString(environArray, i, "name", "unknown");

            adapter.add(name);
        }

        _envSpinner.setAdapter(adapter);

        // The stored account environment wins; when none is stored, the default environment is
        // stored so later reads agree.
        _env = _prefs.getString("account_environment", null);

        if (_env == null) {
            _env = _prefs.getString("default_environment", null);
            _prefs.putString("account_environment", _env);
        }

        int position = adapter.getPosition(_env);
        _envSpinner.setSelection(position);

        // force the default environment when development features are hidden
        boolean showDev = MoxiSharedPreferences.getInstance().showDevelopmentFeatures();
        if (!showDev) {
            _prefs.putString("account_environment", PortalEnvironment.defaultEnvironment().getName());
        }

        // Acts only when the chosen name differs from the stored one: it stores it, then repeats
        // the version check and login decision as in onActivityCreated.
        _envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String envName = (String)_envSpinner.getSelectedItem();

                // The fallback argument equals envName, so with nothing stored the comparison
                // matches and no change is made.
                if (!envName.equals(_prefs.getString("account_environment", envName))) {
                    _prefs.putString("account_environment", envName);

                    showProgress();


                    AppValidCommand command = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
                        @Override
                        public void handleResponse(final IURLRequestDelegate delegate) {
                            super.handleResponse(delegate);

                            Runnable handleResponseTask = new Runnable() {
                                @Override
                                public void run() {
                                    AppValidCommand cmd = ((AppValidCommand) delegate);

                                    // Invalid version => show alert and quit.
                                    if (!cmd.isValid()) {
                                        invalidVersion();

                                        return;
                                    }

                                    doLoginCurrentAccount();
                                }
                            };

                            // Posted to the spinner so the result is handled on the main thread.
                            _envSpinner.post(handleResponseTask);
                        }
                    });
                    command.update();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupLinksArea(View fragView) {
        _linksLayout = (ViewGroup)fragView.findViewById(R.id.ll_links);
        // Hidden until animateLogin reveals it, which happens only on the non-retry path.
        _linksLayout.setVisibility(View.INVISIBLE);

        TextView changeProviderLink = (TextView)fragView.findViewById(R.id.change_provider_link);

        changeProviderLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToProviderScreen();
            }
        });

        // Mobile-custom builds have a fixed provider, so the link back to the provider screen is
        // removed.
        if (BaseApplication.isMobileCustom()) {
            changeProviderLink.setVisibility(View.GONE);
        }
    }

    private void setupRetryArea(View fragView) {
        _retryView = (ViewGroup)fragView.findViewById(R.id.login_paired_retry_ll);
        _retryButton = (Button)fragView.findViewById(R.id.login_paired_retry_btn);
        _retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        _unpairButton = (Button)fragView.findViewById(R.id.login_paired_unpair_btn);
        _unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deauthorizes the current account; see unpair for when discovery restarts.
                unpair();
            }
        });
    }

    private void setupCopyrightArea(View fragView) {
        _copyrightLayout = (ViewGroup)fragView.findViewById(R.id.ll_copyright);
        _copyrightLayout.setVisibility(View.INVISIBLE);

        TextView termsOfUseLink = (TextView)fragView.findViewById(R.id.tv_terms_of_use);

        termsOfUseLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, 0);
            }
        });

        TextView copyrightLabel = (TextView)fragView.findViewById(R.id.tv_copyright);

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        copyrightLabel.setText(getString(R.string.login_copyright, year));

        TextView versionLabel = (TextView)fragView.findViewById(R.id.tv_build_ver);

        versionLabel.setText(_prefs.buildVersionText());
    }

    /**
     * Picks one of three paths in order. An active account opens MainActivity and finishes this
     * activity. A pending account, or one loadLastMoxiAccount returns, shows the logging-in status
     * and waits for an account broadcast. With neither, device discovery starts.
     */
    private void doLoginCurrentAccount() {

        if (MoxiAccount.activeAccount() != null) {
            Log.d(TAG, "doLoginCurrentAccount active");
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
        else if (AccountFactory.pendingAccount() != null ||
                AccountFactory.loadLastMoxiAccount(true) != null) {
            Log.d(TAG, "doLoginCurrentAccount load last");
            this.showLoggingIn();
        }
        else {
            Log.d(TAG, "doLoginCurrentAccount discovery");
            this.startDeviceDiscovery();
        }
    }

    /**
     * Pending timeout and status-check tasks on the handler are removed; a status check already
     * queued on _executorLogin can still post later, which is why _checkPairingStatusTask checks
     * isAdded.
     */
    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");

        super.onDestroy();

        if (_loginReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_loginReceiver);
            _loginReceiver = null;
        }

        if (_scheduledTaskHandler != null) {
            _scheduledTaskHandler.removeCallbacks(_deviceDiscoveryTimeoutTask);
            _scheduledTaskHandler.removeCallbacks(_checkPairingStatusTask);
        }
    }

    /**
     * Stops any running search before taking over as delegate and restarting, so results from an
     * earlier search go to this fragment.
     */
    private void startDeviceDiscovery() {
        _upnpDiscoveryManager = UpnpDiscoveryManager.getSharedSingleton();
        _upnpDiscoveryManager.stopSearch();
        _upnpDiscoveryManager.setDelegate(this);

        _upnpDiscoveryManager.startSearch();

        // The discovery status and the 10-second timeout are armed only when no account is in
        // hand; with one, the search runs quietly.
        if (_account == null) {
            _statusLabel.setText(this.getString(R.string.login_paired_device_discovery_message));
            this.showProgress();

            if (_scheduledTaskHandler == null) {
                _scheduledTaskHandler = new Handler();
            }

            _scheduledTaskHandler.postDelayed(_deviceDiscoveryTimeoutTask, 1000 * DEVICE_DISCOVERY_TIMEOUT);
        }
    }

    /**
     * Without an active account it tries the last stored account and, if one loads, only shows the
     * logging-in status. With an account it logs in again using that account's stored credentials
     * and environment.
     */
    private void retry() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "retry");
        }

        if (_account == null) {
            _account = MoxiAccount.activeAccount();
        }

        if (_account == null) {
            IMoxiAccount moxiAccount = AccountFactory.loadLastMoxiAccount(true);

            if (moxiAccount != null) {
                this.showLoggingIn();
            }
        }
        else {
            this.login(_account.getUsername(), _account.getPassword(), _account.getMso(),
                    _account.getEnvironment());
            this.showLoggingIn();
        }
    }

    /**
     * Submit button
     */
    private void submit() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "submit");
        }

        // Cleared so a brand mismatch from an earlier attempt does not pick this attempt's alert.
        _unauthorized = false;

        if (validateFields()) {
            // With no pairing-capable host known, the code is not sent; the user is alerted and
            // discovery restarts.
            if (_mps.size() == 0) {
                MoxiSharedPreferences.displayAlert("alert_pairing_no_device_found", null);

                startDeviceDiscovery();
            }
            else {
                String code = getPairingCode();

                // One request per host, counting each before it starts so every handleResponse or
                // handleError decrement is balanced; with two hosts the count goes to 2 and
                // completion waits for both.
                for (String ipAddress : _mps.keySet()) {
                    _pairRequestCount++;
                    new SendPairingCodeAsync(false)
                        .execute(new String[] {getString(R.string.pairingurl), code, ipAddress});
                }

                _statusLabel.setText(this.getString(R.string.login_paired_pairing_in_progress));
                this.showProgress();
                // _account is nulled so checkPairingStatus reports failure unless a reply with a
                // secret key leads login to assign a new account.
                _isPairing = true;
                _account = null;
            }
        }
    }

    /**
     * Unpair button - deauthorize pending or active account.
     */
    private void unpair() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "unpair");
        }

        // Reference comparison: true only when the held account is the very instance reported as
        // active.
        boolean isActive = (_account != null && _account == MoxiAccount.activeAccount());

        if (_account != null) {
            _account.deauthorize(true);
        }

        // only start device discovery if unpairing pending account
        if (isActive == false) {
            _account = null;
            for (EditText code : _codeFields) {
                code.setText("");
            }

            this.startDeviceDiscovery();
        }
    }

    /**
     * Returns early when detached because getString needs an attached fragment.
     */
    private void sendMWSTestToDevice(final UpnpDevice device) {
        if (!isAdded()) {
            return;
        }

        final String upnpLocationIP = device.getLocation().getHost();

        // Each host is tested once: it is recorded in _upnpDevices before the test, and
        // deviceAdded skips hosts already recorded.
        if (_upnpDevices.get(upnpLocationIP) == null)
        {
            _upnpDevices.put(upnpLocationIP, device);
            final ITestMWSCommand testMWSCommand = new TestMWSCommand();
            final String pairingUrl = getString(R.string.pairingurl);

            testMWSCommand.setIP(device.getLocation().getHost());
            // The listener may be called off the main thread, so its work is posted to
            // _scheduledTaskHandler, created below before the test starts.
            testMWSCommand.setBlockChangeListener(new TestMWSCommand.OnBlockChangeListener() {
                @Override
                public void onBlockChange(final String ip, final boolean shouldBlock) {
                    _scheduledTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG,"Determined device " + device.getUuid() + " " +
                                (shouldBlock?"supports":"does not support") + " MWS");

                            if (shouldBlock) {
                                // Skipped when deviceRemoved has dropped the host in the meantime.
                                UpnpDevice upnp = _upnpDevices.get(ip);

                                if (upnp != null) {
                                    _upnpDevices.remove(ip);
                                    _mwsDevices.put(ip, device);

                                    // Send an empty pairing code to determine pairing support
                                    new SendPairingCodeAsync(true)
                                            .execute(new String[] {pairingUrl,"",ip});
                                }
                            }
                            else {
                                // A host that does not block finishes its stage here, releasing
                                // the count taken for its test; a blocking host releases it when
                                // its probe answers or fails.
                                _pairRequestCount--;
                            }
                        }
                    });
                }
            });
            // Counted per host so requestCompleted cannot run while MWS tests are still
            // outstanding.
            _pairRequestCount++;
            if (_scheduledTaskHandler == null) {
                _scheduledTaskHandler = new Handler();
            }
            new SendTestMWSCommandAsync(testMWSCommand).execute();
        }
    }

    /**
     * Sends "uuid=<device uuid>&pairing_code=<code>" to the URL built by substituting ipAddress
     * into the url format string. It returns a two-element array: the connection, then either the
     * response body as a String or the exception that ended the request.
     */
    private Object [] sendPairingCode(String url, String pairingCode, String ipAddress) {
        HttpURLConnection con1 = null;
        String retval = null;
        Exception exception = null;

        try {
            con1 = (HttpURLConnection)new URL(String.format(url, ipAddress)).openConnection();
            con1.setDoInput(true);
            // With output enabled, HttpURLConnection sends the request as a POST.
            con1.setDoOutput(true);
            con1.setRequestProperty("User-Agent", MoxiDefaults.defaults().getUserAgent());
            con1.setRequestProperty("Content-Type", "text/xml");
            con1.setReadTimeout(1000 * SEND_PAIRING_CODE_TIMEOUT);
            con1.setConnectTimeout(1000 * SEND_PAIRING_CODE_TIMEOUT);
            String data1 = String.format("uuid=%s&pairing_code=%s", MoxiDefaults.defaults().UUID(), pairingCode);

            if (LogManager.isDebug()) {
                Log.d(TAG, "sendPairingCode");
            }
            // Use chunked streaming with the default chunk length
            con1.setChunkedStreamingMode(0);
            OutputStream os = new BufferedOutputStream(con1.getOutputStream());

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            bw.write(data1);
            bw.flush();
            bw.close();
            os.close();
            // On an HTTP 404 reply, getInputStream throws FileNotFoundException, which is caught
            // below.
            BufferedReader br = new BufferedReader(new InputStreamReader(con1.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

            retval = sb.toString();
        }
        catch(SocketTimeoutException e) {
            exception = e;
            Log.e(TAG, "sendPairingCode " + e.getMessage());
        }
        catch(MalformedURLException e) {
            exception = e;
            Log.e(TAG, "sendPairingCode " + e.getMessage());
        }
        catch(FileNotFoundException e) {
            // not an error
            Log.e(TAG, "sendPairingCode " + e.getMessage());
            // A 404 is turned into an empty-body response so handleResponse can read the status
            // code; for a probe, that 404 is what marks a host as supporting pairing.
            retval = "";
        }
        catch(IOException e) {
            exception = e;
            Log.e(TAG, "sendPairingCode " + e.getMessage());
        }
        finally {
            if (con1 != null) {
                con1.disconnect();
            }
        }

        // A non-null retval, even the empty string, makes the second element a String, which
        // onPostExecute routes to handleResponse.
        return new Object [] { con1, retval != null ? retval : exception};
    }

    private void showLoggingIn() {
        _statusLabel.setText(this.getString(R.string.login_paired_login_in_progress));
        this.showProgress();
    }

    /**
     * Checks whether any devices have been found
     */
    private void deviceDiscoveryTimeout() {
        // Alerts only when no pairing-capable host was found and the fragment is visible;
        // reachability picks the network alert or the no-device alert.
        if (_mps.size() <= 0) {
            if (this.isVisible()) {
                UpnpDiscoveryManager discoveryManager = UpnpDiscoveryManager.getSharedSingleton();
                boolean reachable = discoveryManager.getReachability().isReachable();
                // Non-mobile-custom builds use the alert keys with the "_dyn" suffix.
                String alertSuffix = BaseApplication.isMobileCustom() ? "" : "_dyn";

                if (!reachable) {
                    MoxiSharedPreferences.displayAlert("alert_network_not_available_error" + alertSuffix, new MoxiSharedPreferences.OnAlertButtonListener() {
                        @Override
                        public void onClick(int nPressedButton, int whichButton) {
                        // Button value -2 returns to provider selection; other values go to
                        // handleErrorAlertView.
                        if (whichButton == -2) {
                            returnToProviderScreen();
                        }
                        else {
                            handleErrorAlertView(whichButton);
                        }
                        }
                    });
                }
                else {
                    MoxiSharedPreferences.displayAlert("alert_pairing_no_device_found" + alertSuffix, new MoxiSharedPreferences.OnAlertButtonListener() {
                        @Override
                        public void onClick(int nPressedButton, int whichButton) {
                            if (whichButton == -2) {
                                returnToProviderScreen();
                            }
                            else {
                                handleErrorAlertView(whichButton);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends a batch of requests: clears the connection list and forces the count back to zero, so
     * extra decrements that pushed it below zero do not carry into the next batch.
     */
    private void requestCompleted() {
        _urlConnectionRequests.clear();
        _pairRequestCount = 0;
        if (_scheduledTaskHandler == null) {
            _scheduledTaskHandler = new Handler();
        }
        if (_isPairing) {
            // Queued on _executorLogin behind any pending login and run at least 2000 ms later,
            // so _account is assigned before checkPairingStatus judges the attempt.
            final Handler handler = _scheduledTaskHandler;
            _executorLogin.schedule(new Runnable() {
                @Override
                public void run() {
                    handler.post(_checkPairingStatusTask);
                }
            }, 2000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Success is judged only by _account being set; on success nothing is shown here, and the
     * activation broadcast moves on to the main screen.
     */
    private void checkPairingStatus() {
        _isPairing = false;

        if (_account == null) {
            this.hideProgress(false);

            Log.e(TAG, "Pairing failed");

            // Captured before the reset so the alert choice below still sees the timeout.
            boolean timedOut = _pairingTimeout;
            if (_pairingTimeout){
                _pairingTimeout = false;
                // clear the pairing code
                for (EditText code : _codeFields) { code.setText("");}
            }
            // Alert priority: brand mismatch first, then generic failure, then timeout. For
            // example, a timed-out attempt with no mismatch shows the timeout alert.
            if (_unauthorized) {
                MoxiSharedPreferences.displayAlert("alert_pairing_not_authorized", null);
            }
            else if(!timedOut) {
                MoxiSharedPreferences.displayAlert("alert_pairing_failed", null);
            }
            else {
                MoxiSharedPreferences.displayAlert("alert_pairing_timeout", null);
            }
        }
    }

    /**
     * Assemble the pairing code.
     * @return The pairing code.
     */
    private String getPairingCode() {
        StringBuilder pairingCode = new StringBuilder(10);
        for (EditText code : _codeFields) {
            pairingCode.append(code.getText());
        }
        return pairingCode.toString();
    }

    /**
     * The spinner's choice counts only when development features are shown; otherwise, or for a
     * name PortalEnvironment does not know, the default environment is used.
     */
    private IPortalEnvironment getSelectedEnvironment() {
        IPortalEnvironment env = null;

        if (_envSpinner != null && MoxiSharedPreferences.getInstance().showDevelopmentFeatures()) {
            env = PortalEnvironment.environmentForName((String)_envSpinner.getSelectedItem());
        }

        if (env == null) {
            env = PortalEnvironment.defaultEnvironment();
        }

        return env;
    }

    /**
     * Validate entered fields.
     * @return true if all fields are valid. false if not.
     */
    private boolean validateFields() {

        // Pairing Code length
        for (EditText code : _codeFields) {
            if (code.getText().length() <= 0) {
                MoxiSharedPreferences.displayAlert("alert_pairing_validation_digit_incomplete", null);
                return false;
            }
        }

        return true;
    }

    /**
     * The account is created on the shared executor and stored in the volatile _account. The
     * status check that requestCompleted schedules runs after this task on the same thread.
     */
    private void login(final String username, final String password, final String mso, final IPortalEnvironment environment) {
        _executorLogin.execute(new Runnable() {
            @Override
            public void run() {
                _account = AccountFactory.createMoxiAccount(null, username, password, mso, environment, null, true, null);
            }
        });

        this.showLoggingIn();
    }

    /**
     * Handles a completed request, either a probe or a real pairing request. It first releases the
     * request's count, then promotes a probed host on a 404, then tries to log in from a JSON
     * body. When the count reaches zero it ends the batch.
     */
    private void handleResponse(HttpURLConnection con, String data) {
        String pairingCode = null;
        String strMSO = null;
        int responseCode = 0;

        try {
            // On an IOException responseCode stays 0, which counts as no pairing support below.
            responseCode = con.getResponseCode();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (_pairRequestCount == 0) {
            Log.i(TAG,"Got response from device: " + con.getURL() + " : " + responseCode);
        }

        _urlConnectionRequests.remove(con);
        _pairRequestCount--;

        String ip = con.getURL().getHost();
        UpnpDevice device = _mwsDevices.get(ip);

        Log.d(TAG,"handleResponse " + device + " host=" + ip);

        // Only hosts still in the probe stage are in _mwsDevices. A 404 promotes the host to _mps;
        // any other code drops it from the pipeline.
        if (device != null) {
            boolean supportsPairing = responseCode == HttpURLConnection.HTTP_NOT_FOUND;
            Log.d(TAG,"Determined that device " + device.getUuid() + " " + (supportsPairing?"supports":"does not support") + " pairing");
            _mwsDevices.remove(ip);
            if (supportsPairing) {
                _mps.put(ip, device);
                // We found a device -> stop the discovery timeout
                if (_scheduledTaskHandler != null) {
                    // A pairing-capable host ends the search for one, so the no-device timeout is
                    // cancelled and the pairing area is revealed.
                    _scheduledTaskHandler.removeCallbacks(_deviceDiscoveryTimeoutTask);
                }
                this.hideProgress(false);
            }
        }

        if (_account == null) {
            JSONObject json = null;
            String secretKey = null;
            String uuid = MoxiDefaults.defaults().UUID();

            // Expects {"entity":{"secret_key":...,"D_MSOID":...}}. Any parse failure leaves the
            // later fields null, so an empty probe body never leads to login.
            try {
                json = new JSONObject(data);
                json = json.getJSONObject("entity");
                secretKey = json.getString("secret_key");
                strMSO = json.getString("D_MSOID");
            }
            catch (JSONException e) {
            }

            Log.d(TAG,  "Pairing received response host="+ip+" device="+device+
                " _pairingRequestCount="+_pairRequestCount);

            if (secretKey != null) {
                // If the secret key parsed but D_MSOID was missing, the brand defaults to
                // "gateway".
                if (strMSO == null) {
                    strMSO = "gateway";
                }

                String accountMSO = (String) MoxiDefaults.defaults().get("mws_account_mso");

                // Check that the brand matches
                if (accountMSO != null && !accountMSO.equalsIgnoreCase(strMSO)) {
                    _unauthorized = true;
                    Log.i(TAG, "Pairing not authorized for brand "+accountMSO);
                } else {
                    UsageTracker.getSharedTracker().sendEventWithCategory("setup",
                                                                            "pairing",
                                                                            "succeeded", null);

                    // The device UUID serves as the username and the secret key as the password.
                    this.login(uuid, secretKey, strMSO, this.getSelectedEnvironment());
                }
            }
        }

        // Ends the batch once every counted request has answered.
        if (_pairRequestCount <= 0) {
            this.requestCompleted();
        }
    }

    /**
     * For a probe (isTest) the connection was never listed, but its count is still released. In
     * every case the host is dropped from _mwsDevices and _mps, so it gets no further pairing
     * requests. A failed event is sent for probes too.
     */
    private void handleError(HttpURLConnection con, Exception err, boolean isTest) {
        // Captured before the removal below so the completion test can tell whether this call
        // emptied the list.
        int size = _urlConnectionRequests.size();
        String ip = con.getURL().getHost();

        UsageTracker.getSharedTracker().sendEventWithCategory("setup",
                "pairing",
                "failed", null);

        if (!isTest) {
            _urlConnectionRequests.remove(con);
        }
        _pairRequestCount--;

        // remove from both mws and mps
        _mwsDevices.remove(ip);
        _mps.remove(ip);

        Log.e(TAG, "Connection error " + err.getLocalizedMessage()+": removing host " + ip);
        // Only the latest error sets the flag, so a later non-timeout error clears a timeout
        // recorded earlier.
        if (err instanceof SocketTimeoutException) {
            _pairingTimeout = true;
        }
        else {
            _pairingTimeout = false;
        }

        // Completes only when the count reaches zero.
        if (size != 0 && _urlConnectionRequests.size() == 0 && _pairRequestCount <= 0) {
            this.requestCompleted();
        }
        else {
            if (_pairRequestCount <= 0) {
                this.requestCompleted();
            }
        }
    }

    /**
     * Clears the provider-screen flag before swapping in a new ProviderScreen; it does nothing
     * when the fragment has no activity.
     */
    private void returnToProviderScreen() {
        ProviderScreen.clearProviderScreenShown();

        BaseActivity baseActivity = (BaseActivity)getActivity();

        if (baseActivity != null) {
            baseActivity.replaceContentFragment(new ProviderScreen());
        }
    }

    private void heedAccountFailure() {
        // Passes true so animateLogin reveals the retry area instead of the pairing area and
        // links.
        this.hideProgress(true);

        UsageTracker.getSharedTracker().sendEventWithCategory("setup",
                "pairing.login",
                "failed", null);
    }

    private void heedAccountActivate() {
        if (MoxiAccount.activeAccount() != null) {
            // The tracker's MSO is updated before the success event is sent.
            UsageTracker.getSharedTracker().updateMSO(MoxiAccount.activeAccount().getMso());

            UsageTracker.getSharedTracker().sendEventWithCategory("setup",
                    "pairing.login",
                    "succeeded", null);

            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Only a visible fragment stops the search and cancels the timeout; heedEnterForeground
     * restarts discovery under the same visibility rule.
     */
    private void heedEnterBackground() {
        if (this.isVisible()) {
            if (_upnpDiscoveryManager != null) {
                _upnpDiscoveryManager.stopSearch();
            }
            if (_scheduledTaskHandler != null) {
                _scheduledTaskHandler.removeCallbacks(_deviceDiscoveryTimeoutTask);
            }
        }
    }

    private void heedEnterForeground() {
        if (this.isVisible()) {
            this.startDeviceDiscovery();
        }
    }

    // IUpnpDiscoveryDelegate

    @Override
    public void deviceAdded(UpnpDevice device) {
        // Synchronized on the fragment, as are deviceUpdated and deviceRemoved, so map updates
        // from these callbacks do not interleave.
        if (isAdded()) {
            synchronized (this) {
                boolean isMoxi = MoxiAccount.deviceIsAMoxi(device);

                Log.i(TAG,(isMoxi?"Moxi ":"")+"UPnP device detected: " + device.getUuid());
                // Only Moxi devices whose host has no test recorded yet are tested.
                if (isMoxi && _upnpDevices.get(device.getLocation().getHost()) == null)
                {
                    sendMWSTestToDevice(device);
                }
            }
        }
    }

    @Override
    public void deviceUpdated(UpnpDevice device) {
        synchronized (this) {
            _upnpDevices.remove(device);

            // Re-runs the add path; deviceAdded tests the host only if _upnpDevices has no entry
            // for it.
            this.deviceAdded(device);
        }
    }

    @Override
    public void deviceRemoved(UpnpDevice device) {
        synchronized (this) {
            if (MoxiAccount.deviceIsAMoxi(device)) {
                // Upnp devices use location, so this code must be prepared
                // for multiple upnp devices to return the same host.
                String ip = device.getLocation().getHost();

                _mps.remove(ip);
                _upnpDevices.remove(ip);
                _mwsDevices.remove(ip);

                Log.i(TAG,"UPnP device removed: " + device.getUuid());
            }
        }
    }

    /**
     * Value -1 restarts discovery and its timeout, but only while no pairing-capable host is
     * known; value 1 retries login; other values do nothing.
     */
    private void handleErrorAlertView(int whichButton) {
        if (whichButton == -1) {
            // reset discovery
            if (_mps.size() <= 0) {
                _upnpDiscoveryManager.setDelegate(this);
                _upnpDiscoveryManager.stopSearch();
                _upnpDiscoveryManager.startSearch();

                if (_scheduledTaskHandler == null) {
                    _scheduledTaskHandler = new Handler();
                }

                _scheduledTaskHandler.postDelayed(_deviceDiscoveryTimeoutTask, 1000 * DEVICE_DISCOVERY_TIMEOUT);
            }
        }
        else if (whichButton == 1)  {
            // retry login
            this.retry();
        }
    }

    // OnFocusChangeListener
    @Override
    public void onFocusChange(View v,boolean hasFocus){
    	// Focusing a field clears it so a new digit replaces the old one. Clearing leaves the
    	// field empty, so the text watcher does not advance focus.
    	if(v instanceof EditText && hasFocus){
    		((EditText)v).getText().clear();
        }
    }

    /**
     * A TextWatcher that detects when an EditText has changed and automatically
     * moves the focus to the next EditText.
     */
    private class PairingCodeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // search for the currently focused EditText one at a time
            for( int i=0; i < _codeFields.size(); i++) {
                try {
                    EditText cur = _codeFields.get(i);
                    if (cur.hasFocus() && !TextUtils.isEmpty(cur.getText())) {
                        EditText next = _codeFields.get(i+1);
                        next.requestFocus();
                        return;
                    }
                }
                catch(IndexOutOfBoundsException e) {
                    EditText cur = _codeFields.get(_codeFields.size()-1);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(cur.getWindowToken(), 0);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Receiver to detect notifications related to pairing/login.
     */
    private class LoginPairedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action maps to one heed method; other actions are ignored.
            if (intent.getAction().equals("account.activate")) {
                heedAccountActivate();
            }
            else if (intent.getAction().equals("account.failure")) {
                heedAccountFailure();
            }
            else if (intent.getAction().equals("enter.background")) {
                heedEnterBackground();
            }
            else if (intent.getAction().equals("enter.foreground")) {
                heedEnterForeground();
            }
        }
    }

    /**
     * Show the progress area and hide the pairing, retry and links areas.
     */
    private void showProgress() {
        if (_providerView != null) {
            _providerView.setVisibility(View.INVISIBLE);
        }
        if (_linksLayout != null) {
            _linksLayout.setVisibility(View.INVISIBLE);
        }
        if (_retryView != null) {
            _retryView.setVisibility(View.GONE);
        }
        if (_pairingLayout != null) {
            _pairingLayout.setVisibility(View.INVISIBLE);
        }
        if (_animProviderView != null) {
            // The centered animated logo stays visible while progress shows; hideProgress later
            // animates it into place.
            _animProviderView.setVisibility(View.VISIBLE);
        }
        if (_pairingProgressLayout != null) {
            _pairingProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop discovery, hide the progress area and animate the logo into place.
     */
    private void hideProgress(boolean isRetry) {
        if (_upnpDiscoveryManager != null) {
            _upnpDiscoveryManager.stopSearch();
        }

        if (_pairingProgressLayout != null) {
            _pairingProgressLayout.setVisibility(View.GONE);
        }

        // isRetry picks which area appears after the logo animation: the retry area when true, the
        // pairing area and links when false.
        this.animateLogin(isRetry);
    }

    private void animateLogin(final boolean withRetry) {
        // Posted so it runs after pending layout of the provider views.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MoveFromCenterAnimator mfc = new MoveFromCenterAnimator(_animProviderView, _providerView) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);

                        if (withRetry && _retryView != null) {
                            animateView(_retryView, 1.0f);
                        }
                        else if (_pairingLayout != null) {
                            animateView(_pairingLayout, 1.0f);
                        }
                        if (!withRetry && _linksLayout != null) {
                            animateView(_linksLayout, 1.0f);
                        }
                        if (_copyrightLayout != null) {
                            animateView(_copyrightLayout, 1.0f);
                        }

                    }
                };

                mfc.animate();
            }
        };

        _providerView.post(runnable);
    }

    /**
     * Runs sendPairingCode off the main thread with params {url format, code, host}. isTest marks
     * an empty-code probe, whose connection is never put in _urlConnectionRequests.
     */
    private class  SendPairingCodeAsync extends AsyncTask<String, Void, Object []>{

        private HttpURLConnection _con;
        private boolean _isTest;

        SendPairingCodeAsync(boolean isTest) {
            _isTest = isTest;
        }

        @Override
        protected Object [] doInBackground(String... params) {
            // _con is assigned only in onPostExecute, so this log always shows a null host.
            Log.d(TAG, "SendPairingCodeAsync.doInBackground " + (_con == null ? null : _con.getURL().getHost()));
            return LoginPairedFragment.this.sendPairingCode(params[0],params[1],params[2]);
        }

        @Override
        protected void onPostExecute(Object [] result) {
            Log.d(TAG, "SendPairingCodeAsync.onPostExecute " + ( _con == null ? null : _con.getURL().getHost()) + " result[1]="+result[1]);
            _con = (HttpURLConnection)result[0];
            if (!_isTest) {
                _urlConnectionRequests.add(_con);
            }

            // A String result, including the empty body of a 404, goes to handleResponse; an
            // exception goes to handleError.
            if (result[1] instanceof String) {
                Log.d(TAG,"SendPairingCodeAsync.onPostExecute handleResponse");
                String data = (String)result[1];
                LoginPairedFragment.this.handleResponse(_con, data);
            }
            else {
                Log.d(TAG,"SendPairingCodeAsync.onPostExecute handleError");

                Exception exception = (Exception)result[1];
                LoginPairedFragment.this.handleError(_con, exception, _isTest);
            }
            super.onPostExecute(result);
        }
    }

    public interface OnBlockChangedListener {
        void onBlockChanged(String ip, boolean shouldBlock);
    }
}

/*
 * Builds the sign-in screen and decides whether the user ever sees it. On start it shows a
 * progress state and runs an app-version check. A valid result either resumes an active, pending
 * or saved account, or hides the progress and animates the form into view. Signing in gathers the
 * fields and creates an account on a background executor. LoginReceiver then reacts to the
 * "account.activate" and "account.failure" broadcasts by opening MainActivity or bringing the form
 * back. The setup calls in onCreateView must run in their written order, because later steps read
 * _loginType and views that earlier steps assign.
 */
package com.brivivik.whs.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.commands.AppValidCommand;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.widgets.ProviderView;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class LoginFragment extends LoginBaseFragment
{
    private static final String TAG = "LoginFragment";

    /**
     * Each constant carries a method string that getMethod returns. Which constant is current
     * decides the username hint, the create-user label and the forgot-link visibility.
     */
    private enum LoginType {
        SHAWID("ShawID"), ACCOUNT("ShawOCC"), EMAIL("ShawEmail");
        private String _method;
        private LoginType(String method) {
            _method = method;
        }

        public String getMethod() {
            return _method;
        }
    }

    /**
     * Set to SHAWID by setupType before any update method reads it. After that only the segment
     * listener changes it.
     */
    private LoginType _loginType;
    private IMoxiSharedPreferences _prefs;
    /**
     * The account being signed in. It is assigned on the login executor thread and by
     * doLoginLastAccount, and LoginReceiver reads it to show a failure alert.
     */
    private IMoxiAccount _account;

    private ProviderView _providerView;
    private ProviderView _animProviderView;
    private ViewGroup _signInLayout;
    private ViewGroup _loginProgressLayout;
    private TextView _createUserLink;
    private TextView _forgotLabel;
    private TextView _copyrightLabel;
    private ViewGroup _linksLayout;
    private ViewGroup _copyrightLayout;
    private Spinner _envSpinner;
    private TextView _forgotUsernameLink;
    private TextView _forgotPassLink;
    private EditText _msoEditText;
    private EditText _usernameEditText;
    private EditText _passwordEditText;

    private String _forgotUsernameURI;
    private String _forgotPasswordURI;
    private String _createUserURI;

    private BroadcastReceiver _loginReceiver;
    /**
     * Static, so every instance of this fragment shares one worker thread. Account creations
     * therefore run one at a time, in the order they were submitted.
     */
    private static ScheduledExecutorService _executorLogin = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        _prefs = MoxiSharedPreferences.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("account.failure");
        intentFilter.addAction("account.activate");
        _loginReceiver = new LoginReceiver();
        BaseApplication.registerNotificationReceiver(_loginReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        if (_loginReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_loginReceiver);
            _loginReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView");
        // Order matters: setupType must run before setupSignInArea, because the link updates there
        // read _loginType. setupSignInArea must run before the user can touch the segment, whose
        // listener uses both edit texts.
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        setupType(root);
        setupLogo(root);
        setupMsoArea(root);
        setupEnvironmentArea(root);
        setupSignInArea(root);
        setupLinksArea(root);
        setupCopyrightArea(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG,"onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // post the animation after everything has been created so
        // that getHeight() returns a real value
        getView().post(new Runnable() {
            @Override
            public void run() {
                // The form stays hidden while the version check runs. appValidation then either
                // leaves the progress up, leaves for MainActivity, or reveals the form.
                showProgress();
                AppValidCommand isLatestApp = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
                    @Override
                    public void handleResponse(IURLRequestDelegate o) {
                        super.handleResponse(o);
                        appValidation(o);
                    }
                });
                isLatestApp.update();
            }
        });
    }

    /**
     * The type stays SHAWID and the segment's listener is never attached unless both the
     * mobile-custom build check and the "mobile_login_type_supported" preference are true.
     */
    private void setupType(View root)
    {
        _loginType = LoginType.SHAWID;
        if (!BaseApplication.isMobileCustom() ||
                !MoxiSharedPreferences.getInstance().getBoolean("mobile_login_type_supported", false)) {
            return;
        }
        RadioGroup seg = (RadioGroup) root.findViewById(R.id.login_type_segment);
        seg.check(R.id.segShawId);
        seg.setVisibility(View.VISIBLE);
        seg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The account and email types share one create-user label. After a change the
                // forgot label and both forgot links are recomputed, so the links vanish for any
                // type other than SHAWID.
                if (checkedId == R.id.segShawId) {
                    _loginType = LoginType.SHAWID;
                    _usernameEditText.setHint(R.string.login_username_placeholder);
                    _createUserLink.setText(R.string.login_account_link_label);
                } else if (checkedId == R.id.segAccount) {
                    _loginType = LoginType.ACCOUNT;
                    _usernameEditText.setHint(R.string.login_username_placeholder2);
                    _createUserLink.setText(R.string.login_account_link_label2);
                } else if (checkedId == R.id.segEmail) {
                    _loginType = LoginType.EMAIL;
                    _usernameEditText.setHint(R.string.login_username_placeholder3);
                    _createUserLink.setText(R.string.login_account_link_label2);
                }
                updateForgotLabel();
                updateUsernameLink(_usernameEditText.getText());
                updatePasswordLink(_passwordEditText.getText());
            }
        });
    }

    private void setupLogo(View root)
    {
        String providerId = _prefs.getString("default_mso", null);
        String contactName = _prefs.getString("mso_contact_name", null);
        _providerView = (ProviderView)root.findViewById(R.id.provider_view);
        if (null != _providerView) {
            _providerView.setProviderInfo(providerId, contactName);
            // the view becomes visible as it moves to center

            _providerView.setVisibility(View.INVISIBLE);
        }

        _animProviderView = (ProviderView)root.findViewById(R.id.anim_provider_view);
        if (null != _animProviderView) {
            _animProviderView.setProviderInfo(providerId, contactName);
            _animProviderView.setVisibility(View.VISIBLE);
        }
    }

    private void setupMsoArea(View root)
    {
        View llMso = root.findViewById(R.id.ll_login_mso);

        // NOTE: this area must be visible when operator id has not been set
        //       or when development features are being shown

        _msoEditText = (EditText) root.findViewById(R.id.txt_mso);
        // The MSO field is prefilled with the saved default even when its area is hidden, so
        // doLogin still reads a value from it.
        _msoEditText.setText(_prefs.getString("default_mso", null));

        String operatorId = _prefs.getString("default_mso", null);
        // Example: a build that is not mobile-custom with an empty "default_mso" shows the field
        // so the operator can be typed. A mobile-custom build shows it only when development
        // features are on.
        boolean showMso = (BaseApplication.isMobileCustom() && _prefs.showDevelopmentFeatures())
                || (!BaseApplication.isMobileCustom() && (null == operatorId || 0 == operatorId.length()));
        if (showMso) {
            llMso.setVisibility(View.VISIBLE);
        } else {
            llMso.setVisibility(View.GONE);
        }
    }

    private void setupEnvironmentArea(View root)
    {
        View llEnv = root.findViewById(R.id.ll_login_env);
        _envSpinner = (Spinner) root.findViewById(R.id.spinner_environ);

        // NOTE: this area must only be visible if the development features
        //       preference is set

        if (_prefs.showDevelopmentFeatures() && BaseApplication.isMobileCustom()) {
            llEnv.setVisibility(View.VISIBLE);
        } else {
            llEnv.setVisibility(View.GONE);
        }


        // Each stored environment is shown by its "name" entry, or "unknown" when it has none. The
        // spinner items are these names, so selection and getPosition both work on names.
        String[] environments = _prefs.getStringArray("environments", null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < environments.length; i++) {
            adapter.add(_prefs.getArrayString(environments, i, "name", "unknown"));
        }
        _envSpinner.setAdapter(adapter);

        // _env is the inherited field. It takes the saved "account_environment", or else
        // "default_environment", and the fallback is written back so later reads find it.
        _env = _prefs.getString("account_environment", null);
        if (null == _env) {
            _env = _prefs.getString("default_environment", null);

            // save the default environment
            _prefs.putString("account_environment", _env);
        }
        int position = adapter.getPosition(_env);
        _envSpinner.setSelection(position);
        _envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String env = (String) _envSpinner.getSelectedItem();
                // save the selected environment
                String value = _prefs.getString("account_environment", env);
                if (!env.equals(value)) {
                    _prefs.putString("account_environment", env);

                    // go through appvalidation

                    showProgress();
                    AppValidCommand isLatestApp = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
                        @Override
                        public void handleResponse(final IURLRequestDelegate o) {
                            super.handleResponse(o);
                            // The response is posted onto the spinner so that appValidation, which
                            // changes views, runs on the UI thread.
                            _envSpinner.post(new Runnable() {
                                @Override
                                public void run() {
                                    appValidation(o);
                                }
                            });
                        }
                    });
                    isLatestApp.update();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupSignInArea(View root)
    {
        _signInLayout = (ViewGroup) root.findViewById(R.id.ll_login_sign_in);
        // INVISIBLE rather than GONE keeps the form's space in the layout. The form appears only
        // through animateLogin.
        _signInLayout.setVisibility(View.INVISIBLE);

        _loginProgressLayout = (ViewGroup) root.findViewById(R.id.ll_login_progress);

        _usernameEditText = (EditText) root.findViewById(R.id.txt_username);
        _usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUsernameLink(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _forgotUsernameLink = (TextView) root.findViewById(R.id.tv_forgot_username_link);
        _forgotUsernameURI = _prefs.getString("login_username_link_url", null);
        updateUsernameLink(_usernameEditText.getText());
        _forgotUsernameLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to open the link, such as no activity to handle it or a missing URL,
                // is only logged, so a tap never crashes the screen.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(_forgotUsernameURI));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "cannot launch forget username link", e);
                }
            }
        });

        _passwordEditText = (EditText) root.findViewById(R.id.txt_password);

        _forgotPassLink = (TextView) root.findViewById(R.id.tv_forgot_password_link);
        _forgotPasswordURI = _prefs.getString("login_password_link_url", null);
        updatePasswordLink(_passwordEditText.getText());
        _passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePasswordLink(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _forgotPassLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(_forgotPasswordURI));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "cannot launch forget password link", e);
                }
            }
        });

        _copyrightLabel = (TextView) root.findViewById(R.id.tv_copyright);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        _copyrightLabel.setText(getString(R.string.login_copyright, year));


        Button signInButton = (Button)root.findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    private void updateUsernameLink(CharSequence s) {
        // Shown only for the SHAWID type, with a non-empty URL, while the field is empty. Example:
        // typing one character calls this with length 1 and hides the link, and deleting it shows
        // the link again.
        boolean visible = (_loginType == LoginType.SHAWID)
                && (_forgotUsernameURI != null) && _forgotUsernameURI.length() > 0;
        if (visible && s.length() == 0) {
            _forgotUsernameLink.setVisibility(View.VISIBLE);
        } else {
            _forgotUsernameLink.setVisibility(View.GONE);
        }
    }

    private void updatePasswordLink(CharSequence s) {
        // Same rule as the username link, applied to the password field and its own URL.
        boolean visible = (_loginType == LoginType.SHAWID)
                && (_forgotPasswordURI != null) && _forgotPasswordURI.length() > 0;
        if (visible && s.length() == 0) {
            _forgotPassLink.setVisibility(View.VISIBLE);
        } else {
            _forgotPassLink.setVisibility(View.GONE);
        }
    }

    private void updateForgotLabel() {
        // The label is visible only for the types other than SHAWID. It is hidden again when
        // SHAWID is chosen.
        if (_loginType != LoginType.SHAWID) {
            _forgotLabel.setVisibility(View.VISIBLE);
        } else {
            _forgotLabel.setVisibility(View.GONE);
        }
    }

    private void doLogin()
    {
        // trim removes surrounding spaces from all three fields before validation.
        String username = _usernameEditText.getText().toString().trim();
        // For the email type only, a name without "@" gets a fixed domain appended. Example:
        // "jdoe" becomes "jdoe" followed by that suffix, while "jdoe@x" is kept as typed.
        if (username != null && !username.contains("@") && _loginType == LoginType.EMAIL) {
            username += "@isp.example";
        }
        String password = _passwordEditText.getText().toString().trim();
        String mso = _msoEditText.getText().toString().trim();
        String environment = (String) _envSpinner.getSelectedItem();
        // A null result means every field is non-empty. Otherwise the first failing check's key is
        // passed to displayAlert and no login starts.
        String error = valid(username,password,mso);
        if (null == error) {
            doLogin(username,password,mso,environment,"ShawAll");
        } else {
            MoxiSharedPreferences.displayAlert(error, null);
        }
    }

    /**
     * The checks run in order and return the first match. Example: username "a", password "" and
     * mso "x" gives "alert_login_length", the same key an empty username gives.
     */
    private String valid(String username, String password, String mso)
    {
        if (0 == username.length()) {
            return "alert_login_length";
        }
        if (0 == password.length()) {
            return "alert_login_length";
        }
        if (0 == mso.length()) {
            return "alert_login_mso";
        }
        return null;
    }

    private void setupLinksArea(View root)
    {
        _linksLayout = (ViewGroup) root.findViewById(R.id.ll_links);
        // The links group starts GONE and is revealed only by the animation that ends
        // hideProgress.
        _linksLayout.setVisibility(View.GONE);

        _forgotLabel = (TextView) root.findViewById(R.id.tv_forgot_label);
        updateForgotLabel();

        _createUserLink = (TextView) root.findViewById(R.id.tv_forgot_user_link);
        final String forgotUserURI = _prefs.getString("login_account_link_url", null);
        // The create-user link is passed to hideViewIfEmpty together with its URL. The URL is
        // captured as final for the click handler.
        hideViewIfEmpty(_createUserLink, forgotUserURI);
        _createUserLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(forgotUserURI));
                    LoginFragment.this.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG,"cannot launch forgot user link",e);
                }
            }
        });

        final TextView changeProviderLink = (TextView) root.findViewById(R.id.change_provider_link);
        changeProviderLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the shown flag before swapping fragments makes ProviderScreen be
                // offered again rather than skipped.
                ProviderScreen.clearProviderScreenShown();
                BaseActivity activity = (BaseActivity) getActivity();
                activity.replaceContentFragment(new ProviderScreen());
            }
        });
        // In mobile-custom builds the provider cannot be changed from here, so the link is
        // removed.
        if (BaseApplication.isMobileCustom()) {
            changeProviderLink.setVisibility(View.GONE);
        }
    }

    private void setupCopyrightArea(View root)
    {
        _copyrightLayout = (ViewGroup) root.findViewById(R.id.ll_copyright);
        _copyrightLayout.setVisibility(View.GONE);

        TextView btnTerms = (TextView) root.findViewById(R.id.tv_terms_of_use);
        btnTerms.setOnClickListener(new View.OnClickListener() {
            // clicking on terms of use button switches screen over to terms of use.
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
                startActivity(intent);
                // The slide-in animation is applied to the terms screen that has just been
                // started, with no exit animation for this one.
                getActivity().overridePendingTransition(R.anim.slide_in_left, 0);
            }
        });

        TextView tvbuildVer = (TextView) root.findViewById(R.id.tv_build_ver);
        tvbuildVer.setText(_prefs.buildVersionText());
    }

    private void doLogin(final String username, final String password, final String mso, final String env, final String accountType) {
        // The progress state is shown and the keyboard hidden first. The call then returns at
        // once, and the progress stays up until LoginReceiver either hides it or leaves the
        // screen.
        showProgress();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        _executorLogin.execute(new Runnable() {
            public void run() {
                // Runs on the shared login thread. The environment is resolved from the spinner's
                // selected name, and the resulting account is kept in _account so a failure
                // broadcast can show its alert.
                IPortalEnvironment environment = PortalEnvironment.environmentForName(env);
                _account = AccountFactory.createMoxiAccount("id", username, password, mso, environment, null, false,
                        accountType);
            }
        });
    }

    private void showProgress()
    {
        if (null != _providerView) {
            _providerView.setVisibility(View.INVISIBLE);
        }
        if (null != _linksLayout) {
            _linksLayout.setVisibility(View.INVISIBLE);
        }
        if (null != _signInLayout) {
            _signInLayout.setVisibility(View.INVISIBLE);
        }
        if (null != _animProviderView) {
            _animProviderView.setVisibility(View.VISIBLE);
        }
        if (null != _loginProgressLayout) {
            _loginProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress()
    {
        if (null != _loginProgressLayout) {
            _loginProgressLayout.setVisibility(View.GONE);
        }
        animateLogin();
    }

    private void animateLogin() {
        // compute the view locations after layout pass has been completed so
        // that getHeight() dimensions will be valid
        //
        _providerView.post(new Runnable() {
            @Override
            public void run() {
                LoginBaseFragment.MoveFromCenterAnimator animateProvider = new MoveFromCenterAnimator(
                _animProviderView, _providerView) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        if (_signInLayout != null) {
                            LoginFragment.this.animateView(_signInLayout, 1.0f);
                        }
                        if (_linksLayout != null) {
                            LoginFragment.this.animateView(_linksLayout, 1.0f);
                        }
                        if (_copyrightLayout != null) {
                            LoginFragment.this.animateView(_copyrightLayout, 1.0f);
                        }
                    }
                };
                 animateProvider.animate();
            }
        });
    }

    private void hideProgressRunnable() {
        // Routed through runOnUiThread, so callers on any thread can reveal the form.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
            }
        });
    }

    private void appValidation(IURLRequestDelegate apiC)
    {
        // The delegate is always an AppValidCommand here. An invalid result goes to invalidVersion
        // and skips any account resume.
        AppValidCommand isLatestApp = (AppValidCommand) apiC;
        if (!isLatestApp.isValid()) {
            invalidVersion();
        } else {
            doLoginLastAccount();
        }
    }

    private void doLoginLastAccount()
    {
        // The checks run in order: an active account leaves for MainActivity, a pending account
        // keeps the progress up, and a saved account is loaded into _account and also keeps it up.
        // Only when none of these exist is the form revealed.
        if (null != MoxiAccount.activeAccount()) {
            Intent intent = new Intent(LoginFragment.this.getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else if (null != MoxiAccount.pendingAccount()) {
            showProgress();
        } else if (null != (_account = AccountFactory.loadLastMoxiAccount(false))) {
            showProgress();
        } else {
            // no last account to login to, so the progress is canceled
            hideProgressRunnable();
        }
    }

    /**
     * Receives incoming notifications relevant to login
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // note: receivers have to check to see if the receivers have been canceled.
            // registering and unregistering receivers is asynchronous
            if (null != _loginReceiver) {
                // On activation with an active account, its MSO becomes the saved default and is
                // reported to usage tracking. MainActivity then replaces this screen. Without an
                // active account the form is simply shown again.
                if (intent.getAction().equals("account.activate")) {
                    Log.i(TAG, "onReceive: " + intent.getAction());

                    if (null != MoxiAccount.activeAccount()) {
                        _prefs.putString("default_mso", MoxiAccount.activeAccount().getMso());
                        UsageTracker.getSharedTracker().updateMSO(MoxiAccount.activeAccount().getMso());
                        UsageTracker.getSharedTracker().sendEventWithCategory("setup", "login", "succeeded", null);
                        final Intent mainActivityIntent = new Intent(LoginFragment.this.getActivity(), MainActivity.class);
                        startActivity(mainActivityIntent);
                        getActivity().finish();
                    } else {
                        hideProgressRunnable();
                    }
                } else if (intent.getAction().equals("account.failure")) {
                    Log.i(TAG, "onReceive: " + intent.getAction());
                    // A failure brings the form back and records a failed-login event. If an
                    // account object exists, its status alert is also shown.
                    hideProgressRunnable();
                    UsageTracker.getSharedTracker().sendEventWithCategory("setup", "login", "failed", null);
                    if (null != _account) {
                        _account.displayStatusAlert();
                    }
                }
            }
        }
    }
}

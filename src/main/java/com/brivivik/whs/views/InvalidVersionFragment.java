/*
 * Shows the invalid-version message with an environment picker that is visible only in development
 * builds. Picking a different environment stores its name under "account_environment" and then
 * switches the content to a login fragment. The first selection event, raised by the spinner setup
 * itself, is stored but never navigates. A login request made while the fragment is paused is held
 * until onResume.
 */
package com.brivivik.whs.views;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class InvalidVersionFragment extends BaseFragment {
	private static final String TAG = InvalidVersionFragment.class.getSimpleName();

	/**
	 * True between onPause and onResume; showLogin defers the fragment change while it is set.
	 */
	private boolean mPaused = false;
	private View mCurView = null;
	/**
	 * Set when showLogin was asked for while paused, so that onResume can retry it.
	 */
	private boolean mWaitingForLogin = false;
	private Spinner _envSpinner;
	/**
	 * Stays true until the first onItemSelected call has run.
	 */
	private Boolean mFirstTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Log.i(TAG, "onCreateView");
		// Inflate the layout for this fragment
		mCurView = inflater.inflate(R.layout.fragment_app_invalid, container,
				false);

        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		TextView textView = (TextView) mCurView.findViewById(R.id.text_app_invalid);
		textView.setText(getString(R.string.app_invalid_version));

        _envSpinner = (Spinner) mCurView.findViewById(R.id.spinner_environ);
        // Spinner entries are the "name" values of the "environments" array, with "unknown" for a
        // missing name. The stored environment is found by getPosition, which compares those names
        // with equals.
        String[] envs = prefs.getStringArray("environments", null);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCurView.getContext(),
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < envs.length; i++) {
            adapter.add(prefs.getArrayString(envs, i, "name", "unknown"));
        }
        _envSpinner.setAdapter(adapter);
        // The stored account environment is preferred, with "default_environment" as the fallback.
        String environ = MoxiSharedPreferences.getInstance().getString("account_environment", null);
        if (environ == null)
            environ = MoxiSharedPreferences.getInstance().getString("default_environment", null);
        int index = adapter.getPosition(environ);
        _envSpinner.setSelection(index);
        // Outside development builds the spinner is only hidden; it still gets its adapter,
        // selection and listener.
        if (!prefs.isDevelopment())
            _envSpinner.setVisibility(View.GONE);
        // the first selection event only comes from the initial setup
        mFirstTime = true;
        _envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String environ = (String) _envSpinner.getSelectedItem();
                IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

                String curEnviron = prefs.getString("account_environment", null);
                // A differing choice is stored even on the first event, but only a later differing
                // choice leads to login. Picking the name already stored does nothing except clear
                // the first-time flag.
                if (curEnviron == null || !environ.equals(curEnviron)) {
                    prefs.putString("account_environment", environ);
                    if (mFirstTime)
                        mFirstTime = false;
                    else {
                        showLogin();
                    }
                } else {
                    if (mFirstTime)
                        mFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


		return mCurView;
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		mPaused = true;
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		mPaused = false;

		// check if we are waiting for login
		if (mWaitingForLogin) {
			showLogin();
		}
	}

	/**
	 * Chooses the login screen from preferences: web login wins over pairing, and LoginFragment is
	 * used when neither flag is set. While paused it only records the request, because onResume
	 * calls back here.
	 */
	public void showLogin() {
		if (!mPaused) {
			mCurView = null;

			LoginBaseFragment fragment;
			IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
			if (prefs.getBoolean("auth_web_login", false)) {
				fragment = new LoginWebFragment();
			} else if (prefs.getBoolean("auth_supports_pairing", false)){
				fragment = new LoginPairedFragment();
			} else {
				fragment = new LoginFragment();
			}

			((BaseActivity) getActivity()).replaceContentFragment(fragment);
		} else {
			mWaitingForLogin = true;
		}
	}

}

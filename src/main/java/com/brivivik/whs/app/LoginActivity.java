/*
 * Runs the sign-in screen. On a fresh launch it shows the terms of use or a sign-in fragment
 * chosen by application flags, and shows an invalid-account alert when the starting intent was
 * marked through addLoginFailureIntent. A triple tap within one second swaps LoginFragment and
 * LoginPairedFragment and stores the matching sign-on type; it is allowed in development mode or
 * when no MSO is stored.
 */
package com.brivivik.whs.app;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.Provider;
import com.brivivik.whs.views.LoginFragment;
import com.brivivik.whs.views.LoginPairedFragment;
import com.brivivik.whs.views.LoginWebFragment;
import com.brivivik.whs.views.ProviderScreen;
import com.brivivik.whs.views.TermsOfUseFragment;

public class LoginActivity extends BaseActivity {
  private static final String TAG = "LoginActivity";

  /**
   * The triple-tap window: both the second and the third tap must come within this many
   * milliseconds of the first.
   */
  private static final int TRIPLE_TAP_MAX_TIME_MS = 1000;
  private static final String BUNDLE_LOGIN_FAILURE = "login_failure";

  /**
   * _pressCount stays between 0 and 3 and indexes the next free slot in _pressTimeMs.
   */
  private int _pressCount = 0;
  private long[] _pressTimeMs = new long[3];

  public static void addLoginFailureIntent( Intent intent ) {
    // onCreate reads this extra and, when it is true, shows the invalid-account alert.
    intent.putExtra( BUNDLE_LOGIN_FAILURE, true );
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    Log.i( TAG, "onCreate" );
    super.onCreate( savedInstanceState );

    if (MoxiDefaults.defaults().isPhone()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    boolean loginFailure = false;
    Bundle extras = getIntent().getExtras();
    if ( extras != null && extras.containsKey( BUNDLE_LOGIN_FAILURE ) ) {
      loginFailure = extras.getBoolean( BUNDLE_LOGIN_FAILURE );
    }
    // When the system set FLAG_ACTIVITY_BROUGHT_TO_FRONT, this activity finishes at once, with no
    // layout and no alert.
    if ( ( getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT ) == 0 ) {
      setContentView( R.layout.activity_login );
      // After recreation the fragment manager restores the previous content fragment, so the entry
      // screen is only installed when the container is empty.
      if ( getContentFragment() == null ) {
        replaceContentFragment( getEntryContentFragment() );
      }
      if ( loginFailure ) {
        MoxiSharedPreferences.displayAlert( "alert_invalid_account", null );
      }
    }
    else {
      this.finish();
    }
  }

  private Fragment getEntryContentFragment() {
    // Until this preference is true, the terms of use fragment is shown. After that, the
    // mobile-custom flag chooses between a login fragment and ProviderScreen; among the login
    // fragments, pairing support wins over web login, and LoginFragment is the fallback.
    if (MoxiSharedPreferences.getInstance().getBoolean("eual_confirm_accept_03072014", false)) {
      return BaseApplication.isMobileCustom().booleanValue() ? BaseApplication.pairingSupported().booleanValue() ? new LoginPairedFragment() : BaseApplication.webLoginSupported().booleanValue() ? new LoginWebFragment() : new LoginFragment() : new ProviderScreen();
    } else {
      return new TermsOfUseFragment();
    }

  }

  @Override
  public boolean onTouchEvent( MotionEvent event ) {
    if ( event.getAction() == MotionEvent.ACTION_DOWN  ){
      // Once three times are stored, further taps are not recorded, but the count is reset below
      // as soon as it reaches 3.
      if ( _pressCount < 3 ) {
        _pressTimeMs[_pressCount++] = SystemClock.elapsedRealtime();
      }

      // Example: taps at 0, 400 and 900 ms pass both checks and trigger the toggle; taps at 0, 600
      // and 1100 ms fail the second check and start over. A reset discards every stored tap,
      // including the one just made.
      if ( pressResetCheck() ) {
        _pressCount = 0;
      } else if ( _pressCount == 3 ) {
        _pressCount = 0;
        boolean developer = MoxiSharedPreferences.getInstance().isDevelopment();
        if ( !developer ) {
          // Without the development flag, the toggle is still allowed when no MSO is stored or the
          // stored value is empty.
          String mso = MoxiSharedPreferences.getInstance().getString( IMoxiSharedPreferences.PREF_MSO, null );
          developer = mso == null || mso.length() == 0;
        }
        if ( developer ) {
          // Flip using triple touch in development mode or when no MSO is set
          switchFragment();
        }
      }
    }
    // Returning false leaves the touch event unconsumed.
    return false;
  }

  private boolean pressResetCheck() {
    // Reset if first two double taps take longer than ~1 sec
    // or if all three taps take longer than ~1 sec
    boolean timeout = false;

    // The gap between the first two taps is checked as soon as two taps exist, so a slow pair is
    // dropped before a third tap is recorded.
    if ( _pressCount >= 2 ) {
      if ( _pressTimeMs[1] - _pressTimeMs[0] > TRIPLE_TAP_MAX_TIME_MS ) {
        timeout = true;
      }
    }
    if ( !timeout && _pressCount == 3 ) {
      if ( _pressTimeMs[2] - _pressTimeMs[0] > TRIPLE_TAP_MAX_TIME_MS ) {
        timeout = true;
      }
    }
    return timeout;
  }

  private void switchFragment() {
    if ( getFragmentManager().getBackStackEntryCount() == 0 ) {
      //Not any fragments backstacked so can toggle out the current one.  If we have backstacks we would need to pop them to get them off the backstack
      Fragment content = getContentFragment();

      // Any other content, such as the terms, web login or provider screen, is left as it is.
      if ( content instanceof LoginFragment ) {
        replaceContentFragment( new LoginPairedFragment() );
        SharedPreferences.Editor editor = MoxiSharedPreferences.getInstance().edit( );
        editor.putBoolean( "auth_supports_pairing", true);
        editor.putString("signon_type", Provider.SignonType.Pairing.toString());
        // apply() writes asynchronously, so the new sign-on type is visible in memory at once but
        // reaches disk later.
        editor.apply();
      }
      else if ( content instanceof LoginPairedFragment ) {
        replaceContentFragment( new LoginFragment() );
        SharedPreferences.Editor editor = MoxiSharedPreferences.getInstance().edit( );
        editor.putBoolean( "auth_supports_pairing", false );
        editor.putString("signon_type", Provider.SignonType.SSO.toString());
        editor.apply();
      }
    }
  }
}

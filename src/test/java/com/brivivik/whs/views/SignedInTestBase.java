package com.brivivik.whs.views;

import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Tests of the signed-in app: the user signs in with the stand-in portal's account, then the main screen opens. */
public abstract class SignedInTestBase extends LoginTestBase {
	protected MainActivity main;

	@Before
	public void signIn() throws Exception {
		LoginActivity login = startWithSignon("sso");
		waitFor(() -> login.findViewById(R.id.ll_login_progress).getVisibility() != android.view.View.VISIBLE);
		((EditText) login.findViewById(R.id.txt_username)).setText("viewer");
		((EditText) login.findViewById(R.id.txt_password)).setText("letmein");
		login.findViewById(R.id.btn_sign_in).performClick();
		waitFor(() -> startedActivity(login) != null);
		main = Robolectric.buildActivity(MainActivity.class, startedActivity(login)).setup().get();
	}
}

/*
 * Walks the web sign-in. The "web" sign-on type opens LoginWebFragment, whose WebView loads the
 * portal's weblogin page with an hw parameter. Robolectric's WebView fetches nothing, so the test
 * fetches the page itself, reads the 302 Location and passes it to the fragment's WebViewClient.
 * The client must take that address over and finish sign-in, starting MainActivity with the "demo"
 * operator's account.
 */
package com.brivivik.whs.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LoginWebFragmentTest extends LoginTestBase {

	@Test
	public void theSignInPagesRedirectWithADeviceTokenSignsIn() throws Exception {
		LoginActivity activity = startWithSignon("web");
		assertTrue(activity.getContentFragment() instanceof LoginWebFragment);
		WebView web = (WebView) activity.findViewById(R.id.wv_login_web_view);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page.startsWith("http://127.0.0.1:8089/portal/weblogin?hw="));

		// what the WebView does with the operator's page: it follows the page's redirect
		HttpURLConnection con = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		String redirect = con.getHeaderField("Location");
		// The client returns true when it handles the redirect itself, and that starts the sign-in
		// with the device token.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));

		waitFor(() -> startedActivity(activity) != null);
		assertEquals(MainActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
		// The account's operator comes from the redirect's sign-in, not from anything typed.
		assertEquals("demo", MoxiAccount.activeAccount().getMso());
	}
}

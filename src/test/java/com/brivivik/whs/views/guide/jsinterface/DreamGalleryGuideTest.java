package com.brivivik.whs.views.guide.jsinterface;

import static com.brivivik.whs.views.LoginTestBase.waitFor;
import static com.brivivik.whs.views.guide.GuideTabTest.shown;
import static org.junit.Assert.assertEquals;

import com.brivivik.whs.examples.guidepage.GuidePageActivity;
import com.brivivik.whs.examples.guidepage.GuidePageExample;
import com.brivivik.whs.examples.guidepage.GuidePageHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The web-page guide mode, hosted as the example's web-page shell hosts it: the page's script loads its
 * guide file and filters it, the guide shows it and calls the page back.
 * The shell is an app of its own: a Robolectric sandbox of its own (the graphics mode is part of the
 * sandbox's key) keeps its guide mode and database manager apart from the app's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuidePageHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreamGalleryGuideTest {
	@Test
	public void thePageLoadsItsGuideFileAndTheGuideShowsItAndCallsThePageBack() throws Exception {
		GuidePageActivity host = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		String file = GuidePageExample.guideFile(host);
		host.page.run(() -> {
			host.bridge.setHandler("page");
			host.bridge.loadEPGSQLite(file);
			host.bridge.reloadEPG();
			host.bridge.hdFilter(true);
		});
		// the news station (HD) airs only Coast Tonight; the garden channel is not HD
		waitFor(() -> shown(host.guide().getView(), null).contains("Coast Tonight"));
		waitFor(() -> !shown(host.guide().getView(), null).contains("The Potting Shed"));
		assertEquals(Arrays.asList("javascript:page.epgSQLiteLoaded('guide.sqlite')"), host.page.callbacks);
	}
}

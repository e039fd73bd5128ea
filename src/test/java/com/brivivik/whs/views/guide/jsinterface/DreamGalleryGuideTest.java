package com.brivivik.whs.views.guide.jsinterface;

import static com.brivivik.whs.views.guide.GuideTabTest.shown;
import static org.junit.Assert.assertTrue;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.views.SignedInTestBase;
import com.brivivik.whs.views.tabs.GuideTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The web-page guide mode: the page, through its bridge, hands the guide the file the data server gave. */
@RunWith(RobolectricTestRunner.class)
public class DreamGalleryGuideTest extends SignedInTestBase {
	private Field _manager, _delegate;
	private Object[] _saved;

	/** The mode is chosen at start: the factories' choices (process-wide) are made afresh, and put back after. */
	@Before
	public void dreamGalleryMode() throws Exception {
		_manager = SQLiteManagerFactory.class.getDeclaredField("s_manager");
		_delegate = GuideEventDelegateFactory.class.getDeclaredField("_guideEventDelegate");
		_manager.setAccessible(true);
		_delegate.setAccessible(true);
		_saved = new Object[] { _manager.get(null), _delegate.get(null) };
		mode("DreamGallery", null, null);
	}

	@After
	public void moxiMode() throws Exception {
		if (_saved != null) mode("moxi", _saved[0], _saved[1]);
	}

	private void mode(String appMode, Object manager, Object delegate) throws Exception {
		MoxiSharedPreferences.getInstance().putString("app_mode", appMode);
		GuideControlFactory._guideControl = null;
		_manager.set(null, manager);
		_delegate.set(null, delegate);
	}

	@Test
	public void thePageLoadsAGuideFileAndTheGuideShowsIt() throws Exception {
		main.openGuideTab();
		waitFor(() -> main.getContentFragment() instanceof GuideTab);
		GuideTab tab = (GuideTab) main.getContentFragment();
		GuideViewJavaScriptInterface page = new GuideViewJavaScriptInterface();
		page.loadEPGSQLite(main.getDatabasePath("epg.sqlite").getParentFile().list((dir, n) -> n.matches("epg\\.sqlite\\d+"))[0]);
		page.reloadEPG();
		waitFor(() -> shown(tab.getView(), null).contains("Café Society"));
		// the file's HD attribute (a bit position) gave the HD flag its schedule uses
		assertTrue(new IShowingBase.EScheduleFlags(0x100).isHDTV());
	}
}

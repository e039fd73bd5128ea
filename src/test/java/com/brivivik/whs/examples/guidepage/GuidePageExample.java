package com.brivivik.whs.examples.guidepage;

import static com.brivivik.whs.views.guide.GuideTabTest.shown;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.stubs.GuideDataStandIn;
import com.brivivik.whs.views.guide.grid.ChannelList;
import com.brivivik.whs.views.tabs.GuideTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The web-page guide's example (README): the host's Application and activity (GuidePageHost,
 * GuidePageActivity), the page's script (page.html) calling the guide's bridge with a guide file built
 * from the example's own guide data (guide.json), and a viewer's tap on a showing; it prints what the
 * guide shows and the callbacks the page receives. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuidePageHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuidePageExample {
	public static final String GUIDE_DATA = "src/test/java/com/brivivik/whs/examples/guidepage/guide.json";

	private GuidePageActivity _host;
	private int _printed;

	@Test
	public void run() throws Exception {
		_host = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		String file = guideFile(_host);
		System.out.println("page: " + GuidePageActivity.PAGE + ", guide file: " + file + " (from " + GUIDE_DATA + ")");
		step("guide.setHandler('page')", () -> _host.bridge.setHandler("page"));
		step("guide.loadEPGSQLite('" + file + "')", () -> _host.bridge.loadEPGSQLite(file));
		step("guide.reloadEPG()", () -> _host.bridge.reloadEPG());
		step("guide.positionTo(1, 0, 0)", () -> _host.bridge.positionTo(1, 0, 0));
		long[] start = new long[1];
		step("guide.startDate()", () -> start[0] = _host.bridge.startDate());
		step("guide.hdFilter(true)", () -> _host.bridge.hdFilter(true));
		List<View> found = new ArrayList<>();
		shown(_host.guide().getView(), "Coast Tonight", found);
		step("(the viewer taps Coast Tonight)", () -> _host.runOnUiThread(() -> found.get(0).performClick()));
		step("guide.genresFilter('News')", () -> _host.bridge.genresFilter("News"));
		step("guide.scrollToDate(" + (start[0] + 86400000L) + ")", () -> _host.bridge.scrollToDate(start[0] + 86400000L));
	}

	private void step(String call, Runnable script) throws Exception {
		System.out.println(call);
		_host.page.run(script);
		for (; _printed < _host.page.callbacks.size(); _printed++) System.out.println("  page <- " + _host.page.callbacks.get(_printed));
		GuideTab tab = _host.guide();
		System.out.println("  guide: " + ((TextView) tab.getView().findViewById(R.id.btn_guide_now)).getText());
		if (tab.isStackedVisible()) {
			System.out.println("    " + shown(tab.getView().findViewById(R.id.StackedGuideRoot), null));
			return;
		}
		ChannelList rows = tab.getGuideView().getChannelList();
		for (int i = 0; i < rows.getChildCount(); i++) {
			IStationBase station = (IStationBase) rows.getChildAt(i).getTag();
			System.out.println("    " + station.getMajorChannelNumber() + " " + station.getCallsign() + ": " + shown(rows.getChildAt(i), null));
		}
	}

	/** Builds the example's guide file in the host's databases from its own guide data; returns its name, as the page names it. */
	public static String guideFile(Context context) throws Exception {
		File file = context.getDatabasePath("guide.sqlite");
		file.getParentFile().mkdirs();
		new GuideDataStandIn(GUIDE_DATA).write(file, System.currentTimeMillis() / 1000, 2);
		return file.getName();
	}
}

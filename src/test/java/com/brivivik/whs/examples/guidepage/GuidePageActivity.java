package com.brivivik.whs.examples.guidepage;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.DreamGalleryBaseActivity;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.guide.jsinterface.GuideViewJavaScriptInterface;
import com.brivivik.whs.views.tabs.GuideTab;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The web-page shell's activity: its page in a WebView with the guide's bridge registered on it as
 * "guide", the WebView handed to the guide's event delegate, and the guide (GuideTab) in the same
 * container, in front of the page.
 */
public class GuidePageActivity extends DreamGalleryBaseActivity {
	public static final String PAGE = "src/test/java/com/brivivik/whs/examples/guidepage/page.html";

	/**
	 * The page. Robolectric's WebView runs no script: the example runs the page's calls on the bridge's
	 * own thread, as a WebView does, and keeps the guide's callbacks (javascript: addresses) in order.
	 */
	public static class PageView extends WebView {
		public final List<String> callbacks = new ArrayList<>();
		private final ExecutorService _bridgeThread = Executors.newSingleThreadExecutor();

		public PageView(Context context) {
			super(context);
		}

		@Override
		public void loadUrl(String url) {
			if (url.startsWith("javascript:")) callbacks.add(url);
			super.loadUrl(url);
		}

		/** Runs a part of the page's script on the bridge's thread; the main thread runs meanwhile, and a while after. */
		public void run(Runnable script) throws Exception {
			Future<?> call = _bridgeThread.submit(script);
			for (int i = 0; i < 50 || !call.isDone(); i++) {
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}
			call.get();
		}
	}

	public PageView page;
	public GuideViewJavaScriptInterface bridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.content_fragment);
		page = new PageView(this);
		content.addView(page);
		setContentView(content);
		page.getSettings().setJavaScriptEnabled(true);
		bridge = new GuideViewJavaScriptInterface();
		page.addJavascriptInterface(bridge, "guide");
		GuideEventDelegateFactory.getGuideEventDelegate().setup(this, page);
		page.loadUrl(new File(PAGE).toURI().toString());
		replaceContentFragment(new GuideTab());
	}

	public GuideTab guide() {
		return (GuideTab) getContentFragment();
	}
}

package com.brivivik.whs.views.guide.jsinterface;

import android.util.Log;
import android.webkit.WebView;

/**
 * Runnable for making Javascript callbacks (used in GuideEventDelegate)
 * @see GuideEventDelegate
 *
 */
public class JavascriptCallbackExecutorThread implements Runnable {
	/**
	 * GuideEventDelegate runs this on the UI thread, where WebView calls must happen.
	 */
	private WebView webView;
	private String[] args;
	private String command;
	private String methodName;

	private static final String TAG="JavascriptCallbackExecutorThread";

	/**
	 * Intialize the thread for making Javascript callbacks
	 * @param webView 	The web view which to direct the Javascript call to
	 * @param methodName 	The name of the Javascript method
	 * @param args 	Any arguments for the Javascript method
	 */
	public JavascriptCallbackExecutorThread(WebView webView, String methodName, String ...args) {
		this.webView = webView;
		this.methodName = methodName;
		this.args = args;
	}

	/**
	 * Intialize the thread for making Javascript callbacks
	 * @param webView 	The web view which to direct the Javascript call to
	 * @param command 	The command to be executed
	 */
	public JavascriptCallbackExecutorThread(WebView webView, String command) {
		this.webView = webView;
		this.command = command;
	}

	/**
	 * Make the Javascript call
	 */
	public void run() {
		// Each argument becomes a single-quoted JavaScript string joined by commas, e.g. ["a",
		// "b'c"] gives 'a','b\'c'. A null argument becomes 'null'. No arguments give an empty
		// list.
		StringBuilder builder = new StringBuilder();
		if(args != null)
		for(int index=0; index < args.length; ) {
			if(index == 0)
				builder.append("'");

			// escape the argument so it stays inside its quoted JavaScript string
			builder.append(String.valueOf(args[index])
					.replace("\\", "\\\\")
					.replace("'", "\\'")
					.replace("\n", "\\n")
					.replace("\r", "\\r"));

			if(++index != args.length)
				builder.append("','");
			else
				builder.append("'");
		}

		// methodName takes priority. The command constructor leaves args and methodName null, so
		// its command is loaded raw, without escaping.
		if(methodName != null)
		{
			Log.d(TAG, "javascript:" + methodName + "(" + builder.toString() + ")");
			webView.loadUrl("javascript:" + methodName + "(" + builder.toString() + ")");
		}

		else if(command != null)
		{
			Log.d(TAG, "javascript:" + command);
			webView.loadUrl("javascript:" + command);
		}

		else
			Log.e(TAG, "Method name for callback not specified");
	}
}

// Stand-in for the legacy Google Analytics SDK library: describes an exception for an exception
// hit, e.g. "IllegalStateException (@Foo:bar:12) {main}".
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	/** Names the root cause and the frame it was thrown at. */
	public String getDescription(String threadName, Throwable t) {
		while (t.getCause() != null) {
			t = t.getCause();
		}
		StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
		StackTraceElement[] trace = t.getStackTrace();
		if (trace.length > 0) {
			StackTraceElement e = trace[0];
			String className = e.getClassName();
			sb.append(" (@").append(className.substring(className.lastIndexOf('.') + 1)).append(':')
					.append(e.getMethodName()).append(':').append(e.getLineNumber()).append(')');
		}
		if (threadName != null) {
			sb.append(" {").append(threadName).append('}');
		}
		return sb.toString();
	}
}

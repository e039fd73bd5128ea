/*
 * Runs one HTTP request on the calling thread and passes its outcome, with retries, to a delegate.
 * start builds a new client for each attempt over a shared static scheme registry and runs the
 * request. A response goes to handleResponse, and an exception is mapped to an error status for
 * handleError. handleError, and handleResponse when an error is present, end in evaluateForRetry,
 * which either schedules start again on a per-request single-thread executor or marks the request
 * finished. A private singleton RequestManager keeps active requests by name and finished ones in
 * a list it sweeps about once a minute, while progress is broadcast as intents.
 */
package com.brivivik.whs.util.network;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.usage.UsageTracker;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * This is a smart wrapper for HttpUriRequest, HttpResponse, and HttpClient
 * designed to handle the case where there might be/likely be more than one
 * request. The goal is so that request objects are associated with the data
 * being asynchronously fetched so responses can be easily parsed in the correct
 * context without needing separate mapped storage that might be error prone.
 *
 * Responses and errors are passed back to the supplied delegate, and
 * notifications about the request's progress are broadcast.
 *
 */
public class URLRequest implements IURLRequest {

	private final static String TAG = URLRequest.class.getSimpleName();
	private String _name;
	private HttpUriRequest _request;
	/**
	 * Non-null only while an attempt is running; start treats it as one of its guards against
	 * starting twice, and cancel uses it to abort the attempt.
	 */
	private DefaultHttpClient _connection;
	private IURLRequestDelegate _delegate;
	private IURLRetryPolicy _retryPolicy;
	private IURLRetryPolicy _conflictRetryPolicy;
	private Calendar _started;
	/**
	 * Null means the request has not finished; it is set on response, error or cancel and cleared
	 * again before a retry is scheduled.
	 */
	private Calendar _completed;
	private IMoxiError _error;
	private URLRequestStatus _status;
	private String _notification;
	private BasicNameValuePair _notificationKeyPair;
	/**
	 * Built once, under the class lock, by whichever request starts first, and shared by all
	 * instances, so the HTTPS socket factory keeps that first request's timeout.
	 */
	private static SchemeRegistry s_schemeRegistry;
	private long _bytesReceived;
	private String _description;
	private boolean _background;
	private IPortalEnvironment _environment;
	/**
	 * Runs this request's retries; it is shut down when the request finishes or is cancelled,
	 * after which no further retry can run.
	 */
	private final ScheduledExecutorService _retryThreadPool = Executors.newSingleThreadScheduledExecutor();

	public URLRequest(String name, String urlString, String notification,
			BasicNameValuePair keyPair, IURLRequestDelegate delegate,
			IURLRetryPolicy retryPolicy) {
		this(name, new HttpGet(urlString), notification, keyPair, delegate, retryPolicy);
	}

	/**
	 * Shares the same HttpUriRequest and delegate as the given request and registers under the
	 * same name, replacing its map entry; the conflict policy, description and environment are not
	 * carried over.
	 */
	public URLRequest(URLRequest request) {
		this(request.getName(), request.getRequest(), request.getNotification(),
				request.getNotificationKeyPair(), request.getDelegate(),
				request.getRetryPolicy());
	}

	public URLRequest(String name, HttpUriRequest request,
			String notification, BasicNameValuePair keyPair,
			IURLRequestDelegate delegate, IURLRetryPolicy retryPolicy) {
		_name = name;
		_request = request;
		_delegate = delegate;
		// The cast means only a URLRetryPolicy is accepted here; the same object is also installed
		// as the HttpClient retry handler in start.
		_retryPolicy = new URLRetryPolicy((URLRetryPolicy) retryPolicy);
		_notification = notification;
		_notificationKeyPair = keyPair;
		_status = URLRequestStatus.URLRequestStatusNotStarted;

		// Registration happens at construction, so a later request with the same name replaces
		// this one in the active map.
		RequestManager.getManager().addRequest(this);
	}

	public void start() {
		DefaultHttpClient connection;
		synchronized (this) {
			// Returns early if an attempt is running, the request already finished, or it was
			// cancelled; evaluateForRetry clears _completed and _connection before a retry so that
			// the retry passes this check.
			if (_connection != null || _completed != null
					|| _status == URLRequestStatus.URLRequestStatusCancelled) {
				return;
			}

			Log.i(TAG, "Request: " + _request.getURI().toString());

			// The delegate learns which request it serves before any response or error reaches it.
			_delegate.setRequest(this);

			_started = new GregorianCalendar();
			_status = URLRequestStatus.URLRequestStatusInProgress;
			_bytesReceived = 0;

			RequestManager.getManager().startRequest(this);

			BaseApplication.sendNotification(new Intent("url.download_begin"));

			synchronized (URLRequest.class) {
				if (s_schemeRegistry == null) {
					s_schemeRegistry = new SchemeRegistry();
					s_schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					// The policy timeout is multiplied by 1000 for these millisecond settings, so
					// a value of 30 gives 30000 ms.
					SSLSocketFactory sslFactory = ArrisSSLSocketFactory.getDefault(_retryPolicy.getTimeout() * 1000);
					s_schemeRegistry.register(new Scheme("https", sslFactory, 443));
				}
			}

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setUserAgent(params, MoxiDefaults.defaults()
					.getUserAgent());
			HttpConnectionParams.setConnectionTimeout(params, _retryPolicy.getTimeout() * 1000);
			HttpConnectionParams.setSoTimeout(params, _retryPolicy.getTimeout() * 1000);

			// Each attempt gets its own connection manager, so shutting it down ends only this
			// attempt.
			ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, s_schemeRegistry);
			_connection = new DefaultHttpClient(connectionManager, params);
			_connection.setHttpRequestRetryHandler((URLRetryPolicy) _retryPolicy);
			// The client is copied to a local so that execute runs outside the lock, letting the
			// synchronized cancel shut the connection down while the request is blocked.
			connection = _connection;
		}

		try {
			HttpResponse response = connection.execute(_request);
			Log.i(TAG, "Response received: " + response.getStatusLine().getStatusCode());
			handleResponse(response);
			// Set only after the delegate has handled the response; HttpEntity reports a negative
			// length when the size is unknown.
			if (response.getEntity() != null) {
				_bytesReceived = response.getEntity().getContentLength();
			}
		}
		catch (SocketTimeoutException e) {
			// Caught ahead of IOException because it is a subclass, as are the two handshake and
			// protocol exceptions below; a timeout also broadcasts url_download_timeout.
			Log.e(TAG, "No Response received");
			handleError(
					new MoxiError(7007,
							"Request timed out"),
					URLRequestStatus.URLRequestStatusTimeout,
					"url_download_timeout"
				);
		}
		catch (ClientProtocolException e) {
			Log.e(TAG, "Client protocol exception", e);
			handleError(
					new MoxiError(-1,
							e.getMessage()),
					URLRequestStatus.URLRequestStatusFailed, null
				);
		}
		catch (SSLHandshakeException e) {
			Log.e(TAG, "SSL Handshake Error", e);
			// A handshake failure whose message mentions "expired" gets a different error code
			// from other handshake failures.
			if (e.getMessage() != null && e.getMessage().contains("expired")) {
				handleError(
						new MoxiError(7016, e.getMessage()),
						URLRequestStatus.URLRequestStatusFailed, null);
			}
			else {
				handleError(
						new MoxiError(7015, e.getMessage()),
						URLRequestStatus.URLRequestStatusFailed, null);
			}
		}
		catch (IOException e) {
			// Any other I/O failure is reported exactly like a socket timeout.
			Log.e(TAG, "Request Timed Out", e);
			handleError(
					new MoxiError(7007,
							"Request timed out"),
					URLRequestStatus.URLRequestStatusTimeout,
					"url_download_timeout"
				);
		}
		catch (Exception e) {
			Log.e(TAG, "general exception", e);
			handleError(
					new MoxiError(-1,
							e.getMessage()),
					URLRequestStatus.URLRequestStatusFailed, null
				);
		}
	}
	
	@Override
	public boolean isBackground() {
		// A request counts as background when flagged, or whenever it is neither running nor
		// waiting to retry, e.g. not started, complete, failed or cancelled.
		return _background || !((_status == URLRequestStatus.URLRequestStatusInProgress) || (_status == URLRequestStatus.URLRequestStatusWillRetry));
	}

	public void setBackground(boolean background) {
		_background = background;
	}
	
	synchronized public void cancel() {
		Log.i(TAG, "Cancel: " + _name);
		
		// Stopped first so that a pending delayed retry never fires, even when the rest of cancel
		// does nothing.
		_retryThreadPool.shutdownNow();

		// Acts only while an attempt is running or a retry is waiting, and only if the request has
		// not already finished.
		if ((_connection != null || _status == URLRequestStatus.URLRequestStatusWillRetry) && (_completed == null)) {
			if (LogManager.isDebug()) {
				Log.d(TAG, "Cancelling: " + _name);
			}

			if (_connection != null) {
				// The exception this raises in the blocked execute call reaches handleError, which
				// returns at once because the status is already cancelled.
				_connection.getConnectionManager().shutdown();
			}
			_status = URLRequestStatus.URLRequestStatusCancelled;
			_completed = new GregorianCalendar();

			RequestManager.getManager().completedRequest(this);

			_error = new MoxiError(7008,
					"Request cancelled");
			_delegate.handleError(_error);

			int idx = _name.lastIndexOf(" : ");
			// The usage category is the name up to its last " : ", e.g. "Login : step2" gives
			// "Login"; a name without the separator is used whole.
			String category = (idx != -1) ? _name.substring(0, idx) : _name;
			UsageTracker.getSharedTracker().sendEventWithCategory("setup", category, String.valueOf(_delegate.getError().getErrorCode()), null);

			BaseApplication
					.sendNotification(new Intent(
							"url_download_cancel"));
			
			_delegate = null;
			_connection = null;
		}
	}

	/**
	 * Process-wide registry that moves requests between the active map, keyed by name, and the
	 * finished list as they start and complete.
	 */
	private static class RequestManager {
		private final static String TAG = URLRequest.RequestManager.class
				.getSimpleName();
		private Map<String, IURLRequest> _requests = null;
		private List<IURLRequest> _completedRequests = null;
		private ScheduledExecutorService _scheduledExecutor = null;
		private SimpleDateFormat _httpDateFormatter = null;
		private static RequestManager s_manager = null;

		synchronized private static RequestManager getManager() {
			if (s_manager == null) {
				s_manager = new RequestManager();
			}
			return s_manager;
		}

		private RequestManager() {
			_requests = new ConcurrentHashMap<String, IURLRequest>(10, 0.9f, 5);
			_completedRequests = Collections
					.synchronizedList(new ArrayList<IURLRequest>());
			_scheduledExecutor = Executors.newScheduledThreadPool(1);
			_httpDateFormatter = new SimpleDateFormat(
					"EEE, dd MMM y HH:mm:ss 'GMT'", Locale.US);
			_httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		public void addRequest(IURLRequest request) {
			Log.i(TAG, "Add request: " + request.getName());
			
			// A sweep 60 seconds out is scheduled whenever the finished list is empty at the time
			// of adding, and every sweep schedules the next one itself.
			boolean isEmpty = _completedRequests.isEmpty();
			IURLRequest existingRequest = _requests.get(request.getName());
			if (existingRequest != null) {
				Log.w(TAG, "Existing request: " + request.getName());
			}
			
			_requests.put(request.getName(), request);

			if (isEmpty) {
				_scheduledExecutor.schedule(new Runnable() {
					public void run() {
						removeCompleteRequests();
					}
				}, 60, TimeUnit.SECONDS);
			}
		}

		public void removeCompleteRequests() {
			// Iterating a synchronizedList needs its own lock held, which this block does so that
			// adds from other threads cannot interleave.
			synchronized (_completedRequests) {
				Iterator<IURLRequest> iterator = _completedRequests.iterator();
				while (iterator.hasNext()) {
					IURLRequest request = iterator.next();
					Calendar oneMinuteAgo = new GregorianCalendar();
					oneMinuteAgo.add(Calendar.MINUTE, -1);
					// Only entries finished more than a minute ago are dropped, so one that
					// finished 30 seconds before a sweep survives it and goes in the next sweep 60
					// seconds later.
					if (request.getCompleted().before(oneMinuteAgo)) {
						if (LogManager.isDebug()) {
							Log.d(TAG,
									String.format("Removing request: %s (%s)",
											request.getName(), _httpDateFormatter
													.format(request.getCompleted()
															.getTime())));
						}

						iterator.remove();
					}
				}
			}
			_scheduledExecutor.schedule(new Runnable() {
				public void run() {
					removeCompleteRequests();
				}
			}, 60, TimeUnit.SECONDS);
		}

		/**
		 * Moves the request from the active map to the finished list.
		 */
		public void completedRequest(IURLRequest request) {
			_completedRequests.add(request);
			_requests.remove(request.getName());
		}

		/**
		 * Undoes completedRequest when a request is retried, putting it back in the active map.
		 */
		public void startRequest(IURLRequest request) {
			_requests.put(request.getName(), request);
			_completedRequests.remove(request);
		}

		public Map<String, IURLRequest> getRequests() {
			return _requests;
		}

		public List<IURLRequest> getCompletedRequests() {
			return _completedRequests;
		}

		public SimpleDateFormat getHttpDateFormatter() {
			return _httpDateFormatter;
		}
	}

	public static IURLRequest requestForName(String requestName) {
		// Only active requests are found, since completion removes the entry from the map.
		return RequestManager.getManager().getRequests().get(requestName);
	}

	public static Collection<IURLRequest> getRequests() {
		return RequestManager.getManager().getRequests().values();
	}

	public List<IURLRequest> getCompletedRequests() {
		// Returns a snapshot so callers can iterate without holding the list lock.
		return new ArrayList<IURLRequest>(RequestManager.getManager()
				.getCompletedRequests());
	}

	public String dateForHeader(Calendar calendar) {
		// Formats in GMT with US English day and month names, following the pattern of HTTP date
		// headers.
		return RequestManager.getManager()
				.getHttpDateFormatter().format(calendar.getTime());
	}

	public Calendar getDateFromHttpDate(String response) {
		try {
			Date parsedDate = RequestManager.getManager()
					.getHttpDateFormatter().parse(response);
			Calendar parsedDateCal = Calendar.getInstance();
			parsedDateCal.setTime(parsedDate);
			return parsedDateCal;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Null is returned when the text does not match the header pattern.
		return null;
	}

	synchronized private void handleResponse(HttpResponse response) {
		// A response that arrives after cancel is ignored so that the cancellation outcome stands.
		if (_status == URLRequestStatus.URLRequestStatusCancelled) {
			return;
		}
		_completed = new GregorianCalendar();
		if (_status != URLRequestStatus.URLRequestStatusCancelled) {
			_status = URLRequestStatus.URLRequestStatusComplete;
		}

		if (_delegate != null) {
			_delegate.handleResponse(response);
		}

		int idx = _name.lastIndexOf(" : ");
		String category = (idx != -1) ? _name.substring(0, idx) : _name;
		UsageTracker.getSharedTracker().sendEventWithCategory("setup", category, String.valueOf(_delegate.getStatusCode()), null);

		// A retry is considered when this request holds an error or the delegate reports a
		// non-fatal error; otherwise the request finishes below.
		if ((_status != null && _status != URLRequestStatus.URLRequestStatusCancelled && getError() != null) ||
				(_delegate.getError() != null && !_delegate.isFatal())) {
			evaluateForRetry(true);
		}
		else {
			// _started is reset on every attempt, so this delay covers only the last attempt.
			long delay = _completed.getTimeInMillis() - _started.getTimeInMillis();
			// only report timings under five minutes
			if (0 < delay && delay < 300000L) {
				UsageTracker.getSharedTracker().sendTimingWithCategory("setup", delay, category, String.valueOf(_delegate.getStatusCode()));
			}

			RequestManager.getManager().completedRequest(this);

			sendNotification();

			if (_connection != null) {
				_connection.getConnectionManager().shutdown();
				_connection = null;
			}
			_retryThreadPool.shutdown();
		}
	}

	synchronized private void handleError(IMoxiError error,
			URLRequestStatus status, String notification) {
		if (_status == URLRequestStatus.URLRequestStatusCancelled) {
			return;
		}
		// Only the first error of an attempt is kept in _error, but the delegate receives every
		// error passed in.
		if (_error == null) {
			_error = error;
			Log.e(TAG, _error.getErrorString());
		}
		_completed = new GregorianCalendar();
		_status = status;

		if (_delegate != null) {
			_delegate.handleError(error);
		}

		int idx = _name.lastIndexOf(" : ");
		String category = (idx != -1) ? _name.substring(0, idx) : _name;
		UsageTracker.getSharedTracker().sendEventWithCategory("setup", category, String.valueOf(_delegate.getError().getErrorCode()), null);

		if (notification != null) {
			BaseApplication.sendNotification(new Intent(notification));
		}

		// Unless the request was cancelled, every error goes through retry evaluation, which
		// either reschedules or finishes the request.
		evaluateForRetry(true);
	}

	public boolean willRetry() {
		// Passing false skips the rescheduling and completion branches, so only the decision is
		// returned.
		return evaluateForRetry(false);
	}

	private boolean evaluateForRetry(boolean retry) {
		
		synchronized (this) {
			int retryInterval = _retryPolicy.getNextRetryInterval(retry);
			// Integer.MIN_VALUE stands for no retry available, from either policy.
			int conflictRetryInterval = Integer.MIN_VALUE;
			
			//
			// Check ConflictRetryPolicy for 409 responses (conflict responses)
			//
			
			if (_conflictRetryPolicy != null) {
				conflictRetryInterval = _conflictRetryPolicy.getNextRetryInterval(retry);
			}
			
			// A 409 response with an available conflict interval retries on the conflict policy's
			// schedule, and the normal policy is reset when the retry is actually taken.
			if (!_delegate.isFatal() && _delegate.getStatusCode() == 409 && conflictRetryInterval != Integer.MIN_VALUE && _status != URLRequestStatus.URLRequestStatusCancelled) {
				Log.w(TAG, "conflict detected with request " + _name);
				if (retry) {
					_retryPolicy.reset();
				}
				retryInterval = conflictRetryInterval;
			}
			
			boolean willRetry = (retryInterval != Integer.MIN_VALUE)
					&& !_delegate.isFatal() && _status != URLRequestStatus.URLRequestStatusCancelled;

			if (retry) {

				if (willRetry) {

					Log.w(TAG, String.format("retrying request %s in %f seconds", _name, retryInterval / 1000.0));

					// Clearing these lets start's guard pass on the retry and lets the next
					// attempt record its own error.
					_error = null;
					_completed = null;

					if (_connection != null) {
						_connection.getConnectionManager().shutdown();
						_connection = null;
					}

					_delegate.resetForRetry();

					if (LogManager.isDebug()) {
						Log.d(TAG, "retry:" + retryInterval + " ms");
					}

					// A negative interval other than the sentinel retries immediately without
					// entering the WillRetry status; zero or more waits that many milliseconds,
					// e.g. 2500 logs 2.5 seconds and delays 2500 ms.
					if (retryInterval < 0) {
						_retryThreadPool.execute(new Runnable() {
							public void run() {
								if (LogManager.isDebug()) {
									Log.d(TAG, "Starting retry");
								}
								start();
							}
						});
					} else {
						_status = URLRequestStatus.URLRequestStatusWillRetry;

						BaseApplication.sendNotification(new Intent(
								"url_download_deferred"));

						_retryThreadPool.schedule(new Runnable() {
							public void run() {
								if (LogManager.isDebug()) {
									Log.d(TAG, "Starting retry (Delayed)");
								}
								start();
							}
						}, retryInterval, TimeUnit.MILLISECONDS);
					}
				} else {
					if (_status != URLRequestStatus.URLRequestStatusCancelled) {
						Log.w(TAG, "unable to retry request " + _name);
					}
					// With no retry left the request is final: it moves to the finished list,
					// broadcasts completion, then drops its delegate and connection.
					RequestManager.getManager().completedRequest(this);
					sendNotification();
					_delegate = null;
					if (_connection != null) {
						_connection.getConnectionManager().shutdown();
						_connection = null;
					}
					_retryThreadPool.shutdown();
				}
			}

			return willRetry;
		}
	}

	public void sendNotification() {

		// The delegate's error is copied in when the request has none, so getError reports
		// failures found while parsing the response.
		if (_error == null && _delegate.getError() != null) {
			_error = _delegate.getError();
		}

		// The per-request intent, with its optional extra, is sent before the generic completion
		// broadcast.
		if (_notification != null) {
			Intent intent = new Intent(_notification);
			if (_notificationKeyPair != null) {
				intent.putExtra(_notificationKeyPair.getName(),
						_notificationKeyPair.getValue());
			}
			BaseApplication.sendNotification(intent);
		}
		BaseApplication
				.sendNotification(new Intent(
						"url_download_complete"));
	}

	// IURLRequest Accessors

	public String getName() {
		return _name;
	}

	public HttpUriRequest getRequest() {
		return _request;
	}

	public DefaultHttpClient getConnection() {
		return _connection;
	}

	public IURLRequestDelegate getDelegate() {
		return _delegate;
	}

	public IURLRetryPolicy getRetryPolicy() {
		return _retryPolicy;
	}

	public IURLRetryPolicy getConflictRetryPolicy() {
		return _conflictRetryPolicy;
	}
	
	public void setConflictRetryPolicy(IURLRetryPolicy conflictRetryPolicy) {
		_conflictRetryPolicy = conflictRetryPolicy;
	}

	public Calendar getStarted() {
		return _started;
	}

	public Calendar getCompleted() {
		return _completed;
	}

	public IMoxiError getError() {
		return _error;
	}

	public String getNotification() {
		return _notification;
	}

	public BasicNameValuePair getNotificationKeyPair() {
		return _notificationKeyPair;
	}

	public URLRequestStatus getStatus() {
		return _status;
	}

	public long getBytesReceived() {
		return _bytesReceived;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public int getStatusCode() {
		// The status code is read from the delegate rather than stored here.
		return _delegate.getStatusCode();
	}

	public IPortalEnvironment getEnvironment() {
		return _environment;
	}

	public void setEnvironment(IPortalEnvironment environment) {
		this._environment = environment;
	}
}

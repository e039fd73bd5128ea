/*
 * Sends queued commands over HTTP to one device and reports results to an optional delegate.
 * Callers add commands with either send method. The worker thread created by start polls the deque
 * and builds each URL from the command and the IMoxi. Replies of 400 or above go to
 * handleHttpResponseError. Other bodies are parsed as JSON and checked for an error object. Every
 * reported error clears all commands still queued, and a timeout, handled as code 0, also restarts
 * UPnP discovery.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Use LocalCommandQueue to send commands locally to a Moxi on the same LAN.
 * 
 * Queued commands are sent one at a time on a background thread; commands with
 * post data are sent as POST, others as GET.
 */
public class LocalCommandQueue implements ILocalCommandQueue {
    private static final String TAG = LocalCommandQueue.class.getSimpleName();

    private IMoxi _moxi;
    /**
     * Created without a capacity limit, and shared between the caller threads that add commands
     * and the worker that takes them.
     */
    private LinkedBlockingDeque<ILocalCommand> _queue;
    private ILocalCommandDelegate _localCommandDelegat;
    private LocalCommandQueueThread _localCommandQueueThread;

    public LocalCommandQueue(IMoxi moxi) {
        _moxi = moxi;
        _queue = new LinkedBlockingDeque<ILocalCommand>();
    }

    public void start() {
        // One worker at a time: a second one would send the queued commands out of order.
        if (_localCommandQueueThread != null && _localCommandQueueThread.isAlive() && !_localCommandQueueThread._isCanceled) {
            return;
        }
        _localCommandQueueThread = new LocalCommandQueueThread();
        _localCommandQueueThread.start();
    }

    /**
     * Cancel only sets a flag. The worker notices it after its current poll, which waits up to one
     * second, or after the command it is sending. Queued commands stay in the deque for a later
     * start.
     */
    public void stop() {
        if (_localCommandQueueThread != null) {
            _localCommandQueueThread.cancel();
        }
    }

    public void setLocalCommandDelegate( ILocalCommandDelegate delegate )
    {
    	_localCommandDelegat = delegate;
    }

    @Override
    public boolean sendLocalCommand(ILocalCommand command) {
    	// Both send methods only add at the tail and always return true; nothing is sent until
    	// start has run.
    	_queue.add(command);
        return true;
    }
    
    @Override
    public boolean sendCommand(ILocalCommand command) {
    	_queue.add(command);
        return true;
    }

    /**
     * Clears pending commands first, so commands queued behind a failure are dropped. Only code 0
     * counts as a server error and restarts UPnP search. The looked-up text is only logged, and
     * the delegate gets the raw code. For example, 404 looks up alert.moxi.request.error and falls
     * back to "404".
     */
    private void handleHttpResponseError(int errorCode) {
        _queue.clear();
        boolean isServerError = false;
        String errorString = Integer.toString(errorCode);
        switch (errorCode) {
            case 0:
                isServerError = true;
                errorString = MoxiSharedPreferences.getInstance().getString("alert.moxi.no.response.error", errorString);
                break;
            case 400:
            case 404:
                errorString = MoxiSharedPreferences.getInstance().getString("alert.moxi.request.error", errorString);
                break;
            case 500:
                errorString = MoxiSharedPreferences.getInstance().getString("alert.moxi.server.error", errorString);
                break;
            default:
                errorString = MoxiSharedPreferences.getInstance().getString("alert.moxi.response.error", errorString);
                break;
        }

        Log.i(TAG, "handleHttpResponseError " + errorCode + ": " + errorString);

        if (_localCommandDelegat != null)
        	_localCommandDelegat.handleLocalHttpResponseError(errorCode);

        if (isServerError) {
            UpnpDiscoveryManager.getSharedSingleton().stopSearch();
            UpnpDiscoveryManager.getSharedSingleton().startSearch();
        }
    }

    /**
     * A reply with an error object reports its mws_error_code and clears the queue. Otherwise
     * success is reported only when the command asks for it. Text that is not valid JSON is logged
     * and fires no callback.
     */
    private void parseData(final ILocalCommand command, String output) {
        try {
            Log.i(TAG, "parseData " + output);
            JSONObject outputObj = new JSONObject(output);

            if (outputObj.has("error")) {
                JSONObject errorObj = outputObj.getJSONObject("error");
                if (errorObj != null)
                    handleResponseError(errorObj.getInt("mws_error_code"));
                else if ( (_localCommandDelegat != null) && command.showSuccess() )
                	_localCommandDelegat.handleLocalCommandSuccess();
            } else if ( (_localCommandDelegat != null) && command.showSuccess())
            	_localCommandDelegat.handleLocalCommandSuccess();
        } catch (JSONException e) {
            Log.e(TAG, "parseData", e);
        }
    }

    private void handleResponseError( int errorCode )
    {
    	_queue.clear();
    	
        if ( _localCommandDelegat != null )
        	_localCommandDelegat.handleLocalResponseError(errorCode);
    }

    private class LocalCommandQueueThread extends Thread {
        /**
         * The flag is volatile so that a cancel called on another thread is seen by the run loop.
         */
        private volatile boolean _isCanceled = false;

        public void cancel() {
            _isCanceled = true;
        }

        public void run() {
            while (!_isCanceled) {
                sendNextCommandInQueue();
            }
        }

        private void sendNextCommandInQueue() {
            BufferedReader input = null;
            HttpURLConnection connection = null;
            try {
                // The one-second timeout lets the loop recheck the cancel flag while the queue
                // stays empty. A command taken just as cancel is called is dropped, not sent.
                ILocalCommand command = _queue.poll(1000, TimeUnit.MILLISECONDS);
                if (_isCanceled)
                    return;

                if (command != null) {
					// getRequest is called again below; for a LocalCommand with a key it rebuilds
					// the string on each call.
					Log.i(TAG, String.format("Sending command: %s\n%s", command.getRequest(_moxi), command.getPostData()));

                    URL url = new URL(command.getRequest(_moxi));
					connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(5000);
					// If either five-second limit is exceeded, a SocketTimeoutException is thrown
					// and handled below as code 0.
					connection.setConnectTimeout(5000);

					if (command.getPostData() != null && command.getPostData().length() > 0) {
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

						connection.setRequestProperty("charset", "utf-8");
						connection.setRequestProperty("Content-Length", "" + Integer.toString(command.getPostData().getBytes().length));
						connection.setUseCaches (false);

						// Opening the output stream connects and writing the body sends the
						// request, so this branch needs no separate connect call.
						DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
						wr.writeBytes(command.getPostData());
						wr.flush();
						wr.close();
					}
					else {
						connection.setRequestMethod("GET");
						connection.connect();
					}

					// For status 400 and above, getInputStream throws, so those replies are
					// reported here before the body is read.
					if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
						handleHttpResponseError(connection.getResponseCode());
						return;
					}
					input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuffer response = new StringBuffer();
					String inputLine;

					while ((inputLine = input.readLine()) != null) {
						response.append(inputLine);
					}
					input.close();

					connection.disconnect();

					// Only statuses from 200 to 399 reach this point, so this reports non-200
					// success codes such as 204, and the body is still parsed afterwards.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						handleHttpResponseError(connection.getResponseCode());

                    parseData(command, response.toString());


                } // !command
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "sendNextCommandInQueue", e);
                handleHttpResponseError(0);
            } catch (Exception e) {
                Log.e(TAG, "sendNextCommandInQueue", e);
            } finally {
                // This cleanup covers the early return and the exception paths; on the normal path
                // the reader and connection are already closed.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "sendNextCommandInQueue", e);
                    }
                }
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}

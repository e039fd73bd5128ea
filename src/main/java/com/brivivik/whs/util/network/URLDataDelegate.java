/*
 * Reads the whole body of a 200 response into a byte array for getBuffer, reports a failed read as
 * an error, and otherwise passes the response to the base handler.
 */
package com.brivivik.whs.util.network;

import android.util.Log;

import com.brivivik.whs.app.MoxiError;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;

public class URLDataDelegate extends URLRequestDelegate implements IURLDataDelegate {
    private static final String TAG = URLDataDelegate.class.getSimpleName();
    protected byte[]  _buffer = null;

    public URLDataDelegate(IURLResponseDelegate responseDelegate) {
        super(responseDelegate);
    }

    public URLDataDelegate(IURLResponseDelegate responseDelegate, List<NameValuePair> parameters) {
        this(responseDelegate);
        this._parameters = parameters;
    }

    public void handleResponse(HttpResponse response) {
        Log.i(TAG, "handle response (Data): " + response.getStatusLine().getStatusCode());
        MoxiError error = null;
        // Cleared first so a non-200 or failed response never leaves an earlier body visible.
        this._buffer = null;

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            try {
                HttpEntity entity = response.getEntity();
                this._buffer = EntityUtils.toByteArray(entity);
            } catch (Exception e) {
                e.printStackTrace();
                // A read failure becomes error code -1 and goes to handleError instead of the base
                // handler.
                error = new MoxiError(-1, e.getLocalizedMessage());
            }
        }

        if (null != error) {
            handleError(error);
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Null after any non-200 or failed response, so callers must check it.
     */
    public byte[] getBuffer() {
        return this._buffer;
    }
}

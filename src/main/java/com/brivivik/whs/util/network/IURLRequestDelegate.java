/*
 * Contract for the object that takes an IURLRequest's outcome: request and delegate refer to each
 * other through setRequest and getDelegate, and the delegate takes the raw HttpResponse or an
 * error, records status and fatality, and exposes an IURLResponseDelegate whose handleResponse
 * takes a delegate of this type. resetForRetry prepares it for another attempt.
 */
package com.brivivik.whs.util.network;

import com.brivivik.whs.app.IMoxiError;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public interface IURLRequestDelegate {
    public void setRequest(IURLRequest request);
    public IURLRequest getRequest();
    public List<NameValuePair> getParameters();

    public void downloadComplete();
    public IURLResponseDelegate getResponseDelegate();

    public void handleResponse(HttpResponse response);
    public void           handleError(IMoxiError error);
    public IMoxiError        getError();

    public void setErrorStatus();
    public void resetForRetry();

    public HttpResponse        getHttpResponse();
    public Header[]               getResponseHeaders();
    public int                    getStatusCode();
    public boolean             displayError();
    public boolean             isFatal();
    public void                setFatal(boolean fatal);
    public boolean             isComplete();
}

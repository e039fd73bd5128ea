/*
 * Contract for one HTTP request built on Apache HttpClient types: it carries a name, status,
 * timing, a delegate that processes the response, an environment and retry policies. Callers start
 * or cancel it and read progress, status code and error back from it.
 */
package com.brivivik.whs.util.network;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.model.account.IPortalEnvironment;

import java.util.Calendar;

import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public interface IURLRequest {
    public static enum URLRequestStatus {
        URLRequestStatusNotStarted,
        URLRequestStatusInProgress,
        URLRequestStatusWillRetry,
        URLRequestStatusComplete,
        URLRequestStatusFailed,
        URLRequestStatusCancelled,
        URLRequestStatusTimeout
    }

    public void setBackground(boolean inBackground);
    public boolean isBackground();

    public String  getName();
    public URLRequestStatus getStatus();
    public void setDescription(String description);
    public String getNotification();
    public BasicNameValuePair getNotificationKeyPair();
    public String getDescription();
    public int getStatusCode();

    public Calendar getStarted();
    public Calendar getCompleted();

    public void start();
    public void cancel();

    public long getBytesReceived();

    public IURLRequestDelegate getDelegate();
    public HttpRequest getRequest();
    public DefaultHttpClient getConnection();

    public IMoxiError getError();
    public IPortalEnvironment getEnvironment();
    public void setEnvironment(IPortalEnvironment environment);

    public boolean willRetry();
    public IURLRetryPolicy           getRetryPolicy();
    /**
     * Two policies are exposed but only the conflict policy has a setter here, so the general one
     * comes from the implementation.
     */
    public IURLRetryPolicy           getConflictRetryPolicy();

    public void                 setConflictRetryPolicy(IURLRetryPolicy _retryPolicy);

     public String dateForHeader(Calendar date);
}

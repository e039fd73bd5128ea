/*
 * Contract for a LAN command: a request string built for an IMoxi, optional post data, and whether
 * success should be reported.
 */
package com.brivivik.whs.model.account.commands;

import com.brivivik.whs.model.account.IMoxi;

public interface ILocalCommand {
    String getRequest(IMoxi moxi);
    void setRequest(String request);
    String getPostData();
    void setPostData(String postData);
    boolean showSuccess();
    void setShowSuccess(boolean showSuccess);
}

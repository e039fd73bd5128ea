/*
 * A read-only view of a named portal environment and its web login, messages, app-valid and
 * provider URLs.
 */
package com.brivivik.whs.model.account;

public interface IPortalEnvironment {
    String getWebLoginURL();
    String getName();
    String getMessagesURL();
    String getAppValidURL();
    String getProviderURL();
}

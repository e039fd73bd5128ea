/*
 * Type for account-message settings delegates; it adds nothing to ISettingsDelegate.
 */
package com.brivivik.whs.model.message;

public interface IAccountDelegate extends ISettingsDelegate
{
}

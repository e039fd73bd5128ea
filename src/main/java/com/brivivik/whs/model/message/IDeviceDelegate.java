/*
 * Type for device-message settings delegates; it adds nothing to ISettingsDelegate.
 */
package com.brivivik.whs.model.message;

public interface IDeviceDelegate extends ISettingsDelegate
{
}

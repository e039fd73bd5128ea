/*
 * Extends scheduling with a text key that selects the update message.
 */
package com.brivivik.whs.model.dvr.remote;

public interface IDVRUpdateAction extends IDVRScheduleAction
{
	public abstract String getDescriptionKey();
}

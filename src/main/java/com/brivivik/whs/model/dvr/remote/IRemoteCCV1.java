/*
 * Adds no members to the remote DVR contract; a distinct type of remote DVR client.
 */
package com.brivivik.whs.model.dvr.remote;

public interface IRemoteCCV1 extends IRemoteDVR {
}

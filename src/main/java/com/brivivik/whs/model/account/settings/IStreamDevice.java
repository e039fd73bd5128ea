package com.brivivik.whs.model.account.settings;

/**
 * Marker interface with no methods, so implementing it requires nothing.
 */
public interface IStreamDevice {
}

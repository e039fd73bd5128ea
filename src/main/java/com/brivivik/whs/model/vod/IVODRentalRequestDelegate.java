/*
 * Marker interface for VOD rental URL request delegates; it adds no methods.
 */
package com.brivivik.whs.model.vod;

import com.brivivik.whs.util.network.IURLRequestDelegate;

public interface IVODRentalRequestDelegate extends IURLRequestDelegate
{
}

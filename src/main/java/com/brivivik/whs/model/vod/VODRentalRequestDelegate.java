/*
 * URL request delegate typed as a VOD rental delegate; it only passes the response delegate to
 * URLRequestDelegate and adds no behaviour.
 */
package com.brivivik.whs.model.vod;

import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.URLRequestDelegate;

public class VODRentalRequestDelegate extends URLRequestDelegate
    implements IVODRentalRequestDelegate
{
    public VODRentalRequestDelegate(IURLResponseDelegate responseDelegate)
    {
        super(responseDelegate);
    }
}

/*
 * Passes a response delegate to the URLRequestDelegate base for the more-like-this request, and
 * adds no behavior of its own.
 */
package com.brivivik.whs.util.recommendations;

import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.URLRequestDelegate;

public class MoreLikeThisRequestDelegate extends URLRequestDelegate
{
    public MoreLikeThisRequestDelegate(IURLResponseDelegate delegate)
    {
        super(delegate);
    }
}

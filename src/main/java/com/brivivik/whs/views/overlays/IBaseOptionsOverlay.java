/*
 * Declares the calls an options overlay offers: item-click hookup, dismissal and title setting.
 */
package com.brivivik.whs.views.overlays;

import android.widget.AdapterView;

public interface IBaseOptionsOverlay {
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener);
    public void dismissOptions();
    public void setTitle(String title);

}

/*
 * Callback interface that receives a new width and height as two ints.
 */
package com.brivivik.whs.views.settings;

public interface OnChangeDimenstionListener {
    public void OnChange(int width,int height);
}

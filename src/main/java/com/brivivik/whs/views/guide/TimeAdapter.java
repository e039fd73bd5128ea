package com.brivivik.whs.views.guide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Calendar;

/**
 * Defines the adapter interface to be implemented for a time based grid
 */
public abstract class TimeAdapter extends BaseAdapter {
    /**
     * Default slot width of 30 minutes.
     */
    protected int _slotWidthMinutes = 30;
    protected int _offset;
    protected Calendar _firstSlotTime;

    public void onReload(int pixelsPerHour, Calendar startTime) {
        // offset of the first slot from the start time, scaled by pixelsPerHour
        _firstSlotTime = calcFirstSlotTime(startTime);
        // The millisecond gap is scaled to pixelsPerHour, and integer division truncates. For
        // example, a gap of 900000 ms with pixelsPerHour 240 gives 60. The base calcFirstSlotTime
        // returns startTime itself, so the offset is 0.
        _offset = (int) ((_firstSlotTime.getTimeInMillis() - startTime.getTimeInMillis()) * pixelsPerHour / 3600000);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }


    public int getSlotWidthMinutes() {
        return _slotWidthMinutes;
    }

    public void setSlotWidthMinutes(int _slotWidthMinutes) {
        this._slotWidthMinutes = _slotWidthMinutes;
    }

    public int getOffset() {
        return _offset;
    }

    public void setOffset(int _offset) {
        this._offset = _offset;
    }

    /**
     * Subclass hook. The base returns the same Calendar instance it was given.
     */
    protected Calendar calcFirstSlotTime(Calendar unadjustedStartTime) {
        return unadjustedStartTime;
    }

}

/*
 * Supplies the time bar's half-hour cells: each position maps to a start time, shown as a label,
 * and to a half-hour pixel span shifted by _offset. Tapping a cell opens a date-time picker, and
 * the chosen date goes to the guide fragment controller taken from the parent TimeBarList, so
 * getView needs that parent type.
 */
package com.brivivik.whs.views.guide.grid;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.views.guide.TimeAdapter;
import com.brivivik.whs.views.utils.DateTimePickerDialog;

import java.util.Calendar;

public class TimeBarListAdapter extends TimeAdapter {

    final static String TAG = TimeBarListAdapter.class.getSimpleName();
    private int _pixelsPerHour;
    static final int VIEW_HOLDER_TAG = 1;

    private class ViewHolder{
        TextView tv_time_bar_item;
    }


    /**
     * The scale is kept here for the pixel maths and is also passed with the start time to
     * onReload.
     */
    public TimeBarListAdapter(int pixelsPerHour, Calendar startTime) {
        super();
        _pixelsPerHour = pixelsPerHour;
        onReload(pixelsPerHour, startTime);
    }

    @Override
    public int getCount() {
        // 672 slots of pixelsPerHour/2 each add up to the 14 * 24 * pixelsPerHour width that
        // TimeBarList measures.
        return 14 * 24 * 2; //14 days x 24 hours x 2 half-hour time slots
    }

    @Override
    public View getView(int position, View currentConvertView, ViewGroup parent) {
        View resultView = currentConvertView;
        ViewHolder holder;
        // A new cell is inflated once and keeps its ViewHolder under the R.id.view_holder tag,
        // while a recycled cell reuses its holder. The label, click listener and time format are
        // set again on every call.
        if(currentConvertView == null){
            resultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_time_bar_item, null);
            holder = new ViewHolder();
            holder.tv_time_bar_item = (TextView)resultView.findViewById(R.id.tv_time_bar_item);
            resultView.setTag(R.id.view_holder, holder);
        } else {
            holder = (ViewHolder)resultView.getTag(R.id.view_holder);
        }

        final Calendar date = getDateAtPosition(position);
        final IGridFragmentController guideFragment = ((TimeBarList)parent).getFragment();
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideFragment.getFragmentManager().findFragmentByTag("dateTimeDialog") != null) {
                    // Don't show the dialog twice
                    return;
                }
                // The picker opens at this cell's time and passes the chosen date to setNewDate
                // with both flags set to true.
                DateTimePickerDialog dateTimePickerDialog = DateTimePickerDialog.newInstance(date, new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(Calendar selectedDate) {
                        guideFragment.setNewDate(selectedDate, true, true);
                    }
                });
                try {
                    dateTimePickerDialog.show(guideFragment.getFragmentManager(), "dateTimeDialog");
                } catch (Exception e) {
                    Log.w(TAG, "onClick " + e.getMessage());
                }
            }
        });
        // The time format is read on every call, so a change of format shows on the next rebind.
        IMoxi.MoxiTimeFormat timeFormat = IMoxi.MoxiTimeFormat.getCurrentTimeFormat(parent.getContext());
        holder.tv_time_bar_item.setText(DateExtensions.getFormatter(timeFormat).format(date.getTime()));
        resultView.invalidate();

        return resultView;
    }

    public Calendar getDateAtPosition(int position) {
        // Cloned so _firstSlotTime itself stays unchanged. Positions step by 30 minutes, and any
        // minute other than :00 and :30 moves up to the next half hour: with a first slot at
        // 10:15, position 0 gives 10:30 and position 1 gives 11:00.
        Calendar result = (Calendar)_firstSlotTime.clone();
        result.add(Calendar.MINUTE, position * 30);

        if (result.get(Calendar.MINUTE) != 0) {
            result.add(Calendar.MINUTE, (60 - result.get(Calendar.MINUTE)) % 30);
        }

        return result;
    }

    /**
     * Maps an x coordinate to a slot. With 100 px per hour and an offset of 20, x 270 gives 250 *
     * 2 / 100 = 5. Integer division truncates toward zero, so x up to 49 px left of the offset
     * still gives 0.
     */
    public int getPosition(int x) {
        return (x - _offset) * 2 / _pixelsPerHour;
    }

    /**
     * Multiplying before dividing keeps slots adjacent even for an odd scale. getRight(p) always
     * equals getLeft(p + 1), so at 45 px per hour slot 0 spans 0 to 22 and slot 1 spans 22 to 45,
     * plus the offset.
     */
    public int getLeft(int position) {
        return position * _pixelsPerHour / 2 + _offset;
    }

    public int getRight(int position) {
        return (position + 1) * _pixelsPerHour / 2 + _offset;
    }

}

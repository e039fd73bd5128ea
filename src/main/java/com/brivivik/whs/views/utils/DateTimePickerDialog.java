/*
 * Dialog fragment that lets the user pick a date and time, starting from a given instant in the
 * account's time zone, and passes the choice to a listener. newInstance sets the fields and also
 * saves the instant in the arguments, so a recreated instance rebuilds its start calendar in
 * onCreateDialog. onCreateDialog fills both pickers and builds an alert dialog: the positive
 * button reports getCurrentCalendar(), the neutral button reports the current moment. The listener
 * is not saved, so a recreated instance reports nothing until setOnDateTimeSetListener is called
 * again.
 */
package com.brivivik.whs.views.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.logging.LogManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerDialog extends DialogFragment {

    private static final String TAG = "DateTimePickerDialog";
    public static final String FRAGMENT_TAG = "dateTimeDialog";
    private static final String ARG_INITIAL_MILLIS = "initialMillis";


    /**
     * Use this factory rather than the empty constructor, because onCreateDialog needs either
     * mInitial or the saved argument.
     */
    public static DateTimePickerDialog newInstance(Calendar calendar, OnDateTimeSetListener dateTimeListener) {
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
        dateTimePickerDialog.init(calendar, dateTimeListener);
        Bundle args = new Bundle();
        // Only the instant is saved. The zone is reapplied from the account when the value is read
        // back.
        args.putLong(ARG_INITIAL_MILLIS, calendar.getTimeInMillis());
        dateTimePickerDialog.setArguments(args);
        return dateTimePickerDialog;
    }

    public interface OnDateTimeSetListener {
        void onDateTimeSet(Calendar calendar);
    }

    private OnDateTimeSetListener mCallback;
    private Calendar mInitial;

    private DatePicker _datePicker;
    private TimePicker _timePicker;

    public DateTimePickerDialog() {}

    private void init(Calendar date, OnDateTimeSetListener callback) {
        mCallback = callback;
        // mInitial is the caller's own Calendar object, so setting its zone here also changes it
        // for the caller.
        mInitial = date;
        mInitial.setTimeZone(MoxiAccount.getTimeZone());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        if (LogManager.isDebug())
            Log.d(TAG, "OnCreateDialog");

        // This runs when init never ran for this instance, as after recreation. The saved
        // milliseconds are read back in the account zone.
        if (mInitial == null && getArguments() != null) {
            mInitial = new GregorianCalendar(MoxiAccount.getTimeZone());
            mInitial.setTimeInMillis(getArguments().getLong(ARG_INITIAL_MILLIS));
        }

        // The view is inflated without a parent because the alert dialog supplies the container
        // through setView.
        final View v = getActivity().getLayoutInflater().inflate(R.layout.guide_datetime_dialog, null);

        ColorizeBrandColorHelper.setBrandColorText(R.id.datetime_picker_title, v);
        ColorizeBrandColorHelper.setBackgroundColor(v.findViewById(R.id.separator));

        _datePicker = (DatePicker)v.findViewById(R.id.dp_guide_date);
        // initDatePicker reads both mInitial and _datePicker, so both must be set before this
        // call.
        initDatePicker();

        _timePicker = (TimePicker)v.findViewById(R.id.tp_guide_time);

        // The picker follows the device's 12/24-hour setting, but its hour comes from mInitial in
        // the account zone. E.g. an instant that is 14:30 in that zone shows as 2:30 PM on a
        // 12-hour device.
        boolean is24HourFormat = DateFormat.is24HourFormat(BaseApplication.getAppContext());
        _timePicker.setIs24HourView(is24HourFormat);
        _timePicker.setCurrentHour(mInitial.get(Calendar.HOUR_OF_DAY));
        _timePicker.setCurrentMinute(mInitial.get(Calendar.MINUTE));

        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(getActivity(), R.style.DateTimePickerDialog);

        // The empty title, together with FEATURE_NO_TITLE below, leaves no dialog title bar above
        // the custom view.
        Dialog d = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle("")
                .setView(v)

                .setPositiveButton(R.string.date_time_picker_positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mCallback is null after recreation unless it was set again, and then
                        // nothing is reported.
                        if (mCallback != null) {
                            mCallback.onDateTimeSet(getCurrentCalendar());
                        }
                    };
                })
                .setNeutralButton(R.string.date_time_picker_neutral_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This choice ignores both pickers and reports the current moment in the
                        // device's default zone.
                        final Calendar calendar = new GregorianCalendar();
                        if (mCallback != null) {
                            mCallback.onDateTimeSet(calendar);
                        }
                    }
                })
                .create();

        // This is called after create() but before the dialog is shown, while window features can
        // still be requested.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    public void setOnDateTimeSetListener(OnDateTimeSetListener callback) {
        mCallback = callback;
    }

    /**
     * Valid only after onCreateDialog, since it reads the two picker fields that method assigns.
     * The year, month, day, hour and minute come from the pickers, and the account time zone is
     * then applied.
     */
    public Calendar getCurrentCalendar() {
        @SuppressWarnings("deprecation")
        Calendar calendar = new GregorianCalendar(_datePicker.getYear(),
                _datePicker.getMonth(),
                _datePicker.getDayOfMonth(),
                _timePicker.getCurrentHour(),
                _timePicker.getCurrentMinute());
        calendar.setTimeZone(MoxiAccount.getTimeZone());
        return calendar;
    }

    @Override
    public void onDestroyView() {
        if (LogManager.isDebug())
            Log.d(TAG, "onDestroyView");

        // For a retained instance the dismiss listener is cleared first, so tearing down this view
        // does not run the fragment's dismiss handling.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }


    @SuppressLint("NewApi")
    private void initDatePicker() {
        // Selectable range: from now up to two weeks ahead
        final Calendar minDate = new GregorianCalendar();

        final Calendar maxDate = (GregorianCalendar)minDate.clone();
        // E.g. opened at noon on the 1st, the maximum is noon on the 15th.
        maxDate.add(Calendar.WEEK_OF_YEAR, 2);

        DatePicker.OnDateChangedListener listener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The minimum is one second before the moment computed above, e.g. 09:00:00.000 gives
            // a minimum of 08:59:59.000.
            _datePicker.setMinDate(minDate.getTimeInMillis() - 1000);
            _datePicker.setMaxDate(maxDate.getTimeInMillis());
        } else {
            // Prevent setting the date outside of range
            listener = new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // newDate is midnight of the chosen day, while the bounds carry the current
                    // time of day. Picking today gives a midnight before minDate, which resets the
                    // picker to today's date again. Picking the last day gives a midnight before
                    // maxDate, so it stays.
                    Calendar newDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                    if (newDate.after(maxDate)) {
                        // Re-initialising with this same listener keeps the clamp active for later
                        // changes.
                        view.init(
                            maxDate.get(Calendar.YEAR),
                            maxDate.get(Calendar.MONTH),
                            maxDate.get(Calendar.DAY_OF_MONTH),
                            this);
                    }
                    else if (newDate.before(minDate)) {
                        view.init(
                            minDate.get(Calendar.YEAR),
                            minDate.get(Calendar.MONTH),
                            minDate.get(Calendar.DAY_OF_MONTH),
                            this);
                    }
                }
            };
        }

        // On newer platforms listener is null, so only setMinDate and setMaxDate limit the choice.
        _datePicker.init(mInitial.get(Calendar.YEAR), mInitial.get(Calendar.MONTH), mInitial.get(Calendar.DAY_OF_MONTH),
                listener);
    }
}

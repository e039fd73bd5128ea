/*
 * Shows a single-choice dialog of moxi nicknames, optionally headed by an on-device entry, and
 * reports the choice to an OnMoxiSetListener. Create it through newInstance so that init fills the
 * row labels and the preselected row before onCreateDialog builds the list. In development mode
 * with the watch-default setting on, the preselected row is read from the "watch_device"
 * preference. Every row pick writes the chosen index back to that preference. The fragment is
 * retained across configuration changes, and the adapter shows local moxis in the brand colour.
 */
package com.brivivik.whs.views.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.preferences.Development;

import java.util.List;

public class MoxiPickerDialog extends DialogFragment implements
        DialogInterface.OnClickListener {
    private List<IMoxi> _moxiList;
    private String[] _moxis;
    private int _checkedItem = 0;
    private OnMoxiSetListener _listener;

    private Boolean _enableToPlayOnDevice;
    private Boolean _useDefaultPlayer;

    public static MoxiPickerDialog newInstance(List<IMoxi> moxiList, OnMoxiSetListener listener, Boolean enableToPlayOnDevice) {
        MoxiPickerDialog dialog = new MoxiPickerDialog();
        dialog.init(moxiList, listener, enableToPlayOnDevice);
        return dialog;
    }

    private void init(List<IMoxi> moxiList, OnMoxiSetListener listener, Boolean enableToPlayOnDevice) {
        _moxiList = moxiList;
        _listener = listener;
        _enableToPlayOnDevice = enableToPlayOnDevice;

        // Starting at -1 leaves no row checked unless the default-player branch below picks one.
        _checkedItem = -1;
        _useDefaultPlayer = MoxiSharedPreferences.getInstance().isDevelopment() && Development.getInstance().getWatchDefaultSettings();

        // The stored value is a moxi list index, or the list size when the on-device entry was
        // chosen; setIndexDefaultMP writes it in the same form.
        final int defaultIndexPlayer = _useDefaultPlayer ? Integer.parseInt(MoxiSharedPreferences.getInstance().getString("watch_device", Integer.toString(0))) : -1;
        int startIndex = 0;

        if (enableToPlayOnDevice) {
            _moxis = new String[_moxiList.size() + 1]; // Extra for ondevice option
            _moxis[0] = BaseApplication.getAppContext().getResources().getString(R.string.pref_guide_label_watch_device);
            startIndex = 1;
            // With the on-device row first, list index n becomes row n+1. With 3 moxis, a stored 3
            // checks row 0 and a stored 1 checks row 2.
            if (_useDefaultPlayer) {
                if (defaultIndexPlayer == _moxiList.size()) {
                    _checkedItem = 0;
                } else {
                    _checkedItem = defaultIndexPlayer + 1;
                }
            }
        } else {
            _moxis = new String[_moxiList.size()];
            if (_useDefaultPlayer) {
                // Without an on-device row, a stored list size (the on-device choice) cannot be
                // shown, so nothing is preselected.
                if (defaultIndexPlayer == _moxiList.size()) {
                    _checkedItem = -1;
                } else {
                    _checkedItem = defaultIndexPlayer;
                }
            }
        }

        // Nicknames fill from startIndex, so row i holds list entry i-1 when the on-device row is
        // present.
        for (IMoxi moxi : _moxiList) {
            _moxis[startIndex++] = moxi.getNickname();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        this.setRetainInstance(true);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setTitle(this.getResources().getString(R.string.dialog_moxi_picker_title));

        // The dialog itself is the click listener, so a row tap reaches onClick with the row index
        // as the which value.
        builder.setSingleChoiceItems(new MoxiPickerAdapter(this.getActivity(), _moxis), _checkedItem, this);

        builder.setNegativeButton(R.string.dialog_moxi_picker_cancel, this);
        AlertDialog dialog = builder.show();

        // title and divider color
        dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null))
                .setBackgroundColor(getResources().getColor(R.color.header_title_color));
        TextView alertTitle = (TextView) dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("android:id/alertTitle", null, null));
        alertTitle.setTextColor(getResources().getColor(
                R.color.header_title_color));


        // With a single row, the list divider height is set to zero.
        if (_moxis != null && _moxis.length == 1) {
            dialog.getListView().setDividerHeight(0);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed on rotation.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Cancel only returns, because the AlertDialog closes itself on a button press.
        if (i == DialogInterface.BUTTON_NEGATIVE) {
            return;
        }

        if (i == DialogInterface.BUTTON_POSITIVE) {
            IMoxi selectedMoxi = _moxiList.get(_checkedItem);
            setIndexDefaultMP();
            _listener.onMoxiPicked(selectedMoxi);
        } else {
            // The tapped row becomes the checked item and is saved to preferences before the
            // listener is told.
            _checkedItem = i;
            setIndexDefaultMP();
            IMoxi selectedMoxi = null;

            if (isOndeviceSelected(_checkedItem)) {
                _listener.onMoxiPickedOnDevice();
            } else {
                // Subtracting 1 skips the on-device row when it is shown.
                selectedMoxi = _moxiList.get(_enableToPlayOnDevice ? _checkedItem - 1 : _checkedItem);
                _listener.onMoxiPicked(selectedMoxi);
            }

            // Tapping a single-choice row does not close an AlertDialog, so it is closed here
            // after the pick.
            this.dismiss();
        }
    }


    private class MoxiPickerAdapter extends ArrayAdapter<String> {
        public MoxiPickerAdapter(Context context, String[] moxis) {
            super(context, R.layout.brand_simple_list_item_single_choice, moxis);
        }

        /**
         * For the on-device row at position 0, get(-1) throws and is caught, so that row is never
         * coloured.
         */
        private boolean checkToColorize(int position) {
            boolean result = false;
            try {
                IMoxi moxi = _moxiList.get(_enableToPlayOnDevice ? position - 1 : position);
                if (moxi != null && moxi.isLocal()) {
                    result = true;
                }
            } catch (Exception e) {
            }
            return result;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.brand_simple_list_item_single_choice, parent, false);

                holder = new ViewHolder();
                holder.cTv = (CheckedTextView)convertView.findViewById(android.R.id.text1);
                // The inflated default colours are kept so that a recycled row can drop the brand
                // colour again.
                holder.defaultTextColors = holder.cTv.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.cTv.setText(getItem(position));
            if (checkToColorize(position)) {
                holder.cTv.setTextColor(BaseApplication.getBrandColor());
            } else {
                holder.cTv.setTextColor(holder.defaultTextColors);
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        CheckedTextView cTv;
        ColorStateList defaultTextColors;
    }

    private Boolean isOndeviceSelected(int index) {
        if (_enableToPlayOnDevice) {
            return index == 0;
        }
        return false;
    }

    /**
     * Turns the checked row back into a list index. With 3 moxis and the on-device row shown, row
     * 2 stores "1" and row 0 stores "3", which is the list size.
     */
    private void setIndexDefaultMP () {
        String selectedMoxiIndex = Integer.toString(-1);

        if (_enableToPlayOnDevice) {
            if (_checkedItem == 0) {
                selectedMoxiIndex = Integer.toString(_moxiList.size());
            } else {
                selectedMoxiIndex = Integer.toString(_checkedItem - 1);
            }
        } else {
            selectedMoxiIndex = Integer.toString(_checkedItem);
        }

        MoxiSharedPreferences.getInstance().putString("watch_device", selectedMoxiIndex);
    }
}

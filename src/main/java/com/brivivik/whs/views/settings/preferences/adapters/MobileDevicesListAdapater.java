/*
 * Renders StreamingDevice rows for a list, each with a title and a checkbox that only displays
 * entitlement. The current device is shown in the brand color and any delete button is hidden. A
 * ViewHolder stored in the view tag caches the title and checkbox across recycling.
 * getDeviceWithUuid searches the adapter's items by UUID.
 */
package com.brivivik.whs.views.settings.preferences.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.settings.StreamingDevice;

import java.util.List;

public class MobileDevicesListAdapater extends ArrayAdapter<StreamingDevice> {

    public MobileDevicesListAdapater(Context context, int resource, List<StreamingDevice> data) {
        super(context, resource, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView deviceTitle;
        CheckBox cb;
        // A new view is inflated only when no recycled one is supplied. Otherwise the cached
        // holder avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.mobile_devices_list_item, parent, false);

            deviceTitle = (TextView) convertView.findViewById(R.id.device_title);
            cb = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(new ViewHolder(deviceTitle, cb));
        }
        else{
            ViewHolder vh = (ViewHolder) convertView.getTag();
            deviceTitle = vh.deviceTitle;
            cb = vh.checkbox;
        }

        StreamingDevice device = getItem(position);
        String nickName = device.getNickname();
        // Only a null nickname falls back to the UUID; an empty nickname is shown as empty.
        deviceTitle.setText(nickName == null ? device.getUUID() : nickName);

        cb.setEnabled(device.isEntitled());
        cb.setChecked(device.isEntitled());
        // Non-focusable and non-clickable, so taps reach the list row and the checkbox stays
        // display-only.
        cb.setFocusable(false);
        cb.setClickable(false);

        // Both branches set a color, because a recycled view may still carry the brand color of
        // another device.
        if(device.isCurrentDevice()){
            deviceTitle.setTextColor(BaseApplication.getBrandColor());
        }
        else{
            deviceTitle.setTextColor(getContext().getResources().getColor(R.color.white));
        }

        //hide delete button
        Button deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
        // The delete button is not held in the ViewHolder, so it is looked up on every bind.
        if(deleteButton!=null) deleteButton.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * A linear scan that compares UUIDs case-insensitively and returns the first match, or null
     * when none matches.
     */
    public StreamingDevice getDeviceWithUuid(String uuid) {
        int nbDevices = this.getCount();

        StreamingDevice device = null;

        for (int i = 0; i < nbDevices; i++){
            device = this.getItem(i);
            if(device.getUUID().equalsIgnoreCase(uuid)){
                return device;
            }
        }

        return null;
    }

    private static class ViewHolder {
        public final TextView deviceTitle;
        public final CheckBox checkbox;

        public ViewHolder(TextView title, CheckBox cb) {
            deviceTitle = title;
            checkbox = cb;
        }
    }
}

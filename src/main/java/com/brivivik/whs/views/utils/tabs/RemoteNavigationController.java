/*
 * Drives the remote tab's radio group of remote, keyboard, gesture and voice buttons. attach()
 * looks up the buttons, sets their icons, hides voice unless its preference is on, and re-checks
 * the button saved in preferences. Each check change is mapped to a RemoteTab.RemoteType. The type
 * goes to the listener and is saved by ordinal under "current_remote_tab" only when it differs
 * from the current one. Then the checked icon is tinted black and the others are reset. The
 * listener must be set before attach(), or the restored type reaches nobody and is not recorded.
 */
package com.brivivik.whs.views.utils.tabs;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.tabs.RemoteTab;
import com.brivivik.whs.widgets.RadioButtonCenter;

public class RemoteNavigationController implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "RemoteNavigationController";

    /**
     * Last type delivered to the listener; it is null until the first delivery, so the first
     * selection always differs from it and is passed on.
     */
    private RemoteTab.RemoteType _currentRemoteType;
    private RemoteTab.OnRemoteNavigationClickListener _listener;
    private RadioGroup _radioGroup;
    private RadioButtonCenter _remoteButton;
    private RadioButtonCenter _keyboardButton;
    private RadioButtonCenter _gestureButton;
    private RadioButtonCenter _voiceButton;

    public void attach(View parent) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "Attaching navigation controller to Remote Tab");
        }
        _radioGroup = (RadioGroup) parent.findViewById(R.id.remote_nav_rg);
        _radioGroup.setOnCheckedChangeListener(this);

        _remoteButton = (RadioButtonCenter) parent.findViewById(R.id.remote_nav_remote_rbc);
        // The remote icon starts tinted with the unselected menu colour; the other three use their
        // plain drawables, which also serve as their unselected look.
        Drawable drawable = ColorImageHelper.colorize(BaseApplication.getAppContext().getResources().getDrawable(R.drawable.header_btn_remote_base), BaseApplication.getAppContext().getResources().getColor(R.color.non_selected_menu_item));
        _remoteButton.setButtonDrawable(drawable);

        _keyboardButton = (RadioButtonCenter) parent.findViewById(R.id.remote_nav_keyboard_rbc);
        _keyboardButton.setButtonDrawable(R.drawable.remote_icon_keyboard);

        _gestureButton = (RadioButtonCenter) parent.findViewById(R.id.remote_nav_gesture_rbc);
        _gestureButton.setButtonDrawable(R.drawable.remote_icon_gesture);

        _voiceButton = (RadioButtonCenter) parent.findViewById(R.id.remote_nav_voice_rbc);
        _voiceButton.setButtonDrawable(R.drawable.ic_btn_speak_now);

        MoxiSharedPreferences moxiSharedPreferences = MoxiSharedPreferences.getInstance();

        // Voice input stays hidden unless "mobile_voice_input_supported_dev" is true; a missing
        // key counts as false.
        if (!moxiSharedPreferences.getBoolean("mobile_voice_input_supported_dev", false)) {
            _voiceButton.setVisibility(View.GONE);
        }

        // Restore previous at entry
        restorePreviousRemoteType();
    }

    public void setOnRemoteNavigationClickListener(RemoteTab.OnRemoteNavigationClickListener listener) {
        _listener = listener;
    }

    /**
     * With no listener registered, both the callback and the save are skipped, so a selection made
     * before setOnRemoteNavigationClickListener is neither reported nor persisted. Re-selecting
     * the current type does nothing.
     */
    private void notifyRemoteNavigationChanged(RemoteTab.RemoteType selectedType) {
        if (_listener != null && _currentRemoteType != selectedType) {
            _listener.onRemoteNavigationClick(selectedType);
            _currentRemoteType = selectedType;
            MoxiSharedPreferences.getInstance().putInt("current_remote_tab", _currentRemoteType.ordinal());
            if (LogManager.isDebug()) {
                Log.d(TAG, selectedType.toString() + " selected.");
            }
        }
    }

    /**
     * Maps the checked id to its type. An id matching no button, such as -1 when the group is
     * cleared, reports nothing but still repaints, which leaves every icon unselected.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == _remoteButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.REMOTE);
        }
        else if (checkedId == _keyboardButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.KEYBOARD);
        }
        else if (checkedId == _gestureButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.GESTURE);
        }
        else if (checkedId == _voiceButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.VOICE);
        }

        updateColorIconradioButton(radioGroup, checkedId);
    }

    /**
     * The button matching checkedId gets its current drawable colorized black. Unselected
     * keyboard, gesture and voice buttons get a freshly loaded resource drawable, while the remote
     * button's current drawable is recolored with the unselected colour instead.
     */
    private void updateColorIconradioButton(RadioGroup radioGroup, int checkedId) {
        Drawable dra;
        dra = checkedId == _remoteButton.getId()
                ? ColorImageHelper.colorize(_remoteButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(R.color.black))
                : ColorImageHelper.colorize(_remoteButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(R.color.non_selected_menu_item));
        _remoteButton.setButtonDrawable(dra);

        dra = checkedId == _keyboardButton.getId()
                ? ColorImageHelper.colorize(_keyboardButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(R.color.black))
                : BaseApplication.getAppContext().getResources().getDrawable(R.drawable.remote_icon_keyboard);
        _keyboardButton.setButtonDrawable(dra);

        dra = checkedId == _gestureButton.getId()
                ? ColorImageHelper.colorize(_gestureButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(R.color.black))
                : BaseApplication.getAppContext().getResources().getDrawable(R.drawable.remote_icon_gesture);
        _gestureButton.setButtonDrawable(dra);

        dra = checkedId == _voiceButton.getId()
                ? ColorImageHelper.colorize(_voiceButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(R.color.black))
                : BaseApplication.getAppContext().getResources().getDrawable(R.drawable.ic_btn_speak_now);
        _voiceButton.setButtonDrawable(dra);
    }

    private void restorePreviousRemoteType() {
        int resource;
        MoxiSharedPreferences sharedPreferences = MoxiSharedPreferences.getInstance();
        // Defaults to KEYBOARD when nothing was saved. The stored value is used directly as an
        // index into values(), so it must be an ordinal written by notifyRemoteNavigationChanged.
        int type = sharedPreferences.getInt("current_remote_tab", RemoteTab.RemoteType.KEYBOARD.ordinal());
        RemoteTab.RemoteType restoredType = RemoteTab.RemoteType.values()[type];
        switch (restoredType) {
            case KEYBOARD:
                resource = _keyboardButton.getId();
                break;
            case REMOTE:
                resource = _remoteButton.getId();
                break;
            case GESTURE:
                resource = _gestureButton.getId();
                break;
            case VOICE:
                resource = _voiceButton.getId();
                break;
            default:
                resource = _keyboardButton.getId();
        }
        // Checking the button makes the RadioGroup call onCheckedChanged when the checked id
        // changes, which reports the type and tints the icons just as a tap would.
        _radioGroup.check(resource);
    }
}

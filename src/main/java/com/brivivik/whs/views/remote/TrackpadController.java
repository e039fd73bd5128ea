/*
 * Turns touches on a trackpad view into remote control key commands for the active Moxi. onTouch
 * records the finger count, handles multi-finger taps on finger lifts itself, and forwards the
 * other events to a GestureDetector. The detector's onScroll and onSingleTapUp build keys such as
 * trackpad_2_swipe_left, map them through MoxiSharedPreferences to command names, and send those
 * with KeyCommand. The scroll state (_axis, _lastCount, _isScrolling) persists across the
 * callbacks of one gesture and is reset on ACTION_UP.
 */
package com.brivivik.whs.views.remote;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.commands.KeyCommand;
import com.brivivik.whs.util.gestures.AxisPanRecognizer;
import com.brivivik.whs.util.gestures.EPanAxis;

import java.util.Locale;

public class TrackpadController implements View.OnTouchListener, GestureDetector.OnGestureListener {
    private final static String TAG = "TrackpadController";

    private int _fingerCount = 0;
    private EPanAxis _axis = EPanAxis.PAN_AXIS_UNKNOWN;
    private GestureDetector _gestureDetector;
    /**
     * How many steps of the current scroll have already been sent; 0 means nothing has been sent
     * yet.
     */
    private int _lastCount = 0;
    /**
     * Set once a scroll moves more than 5 pixels, which stops a later finger lift from being read
     * as a tap.
     */
    private boolean _isScrolling = false;
    private boolean _showGestures;
    private TextView _gestureLabel;

    public TrackpadController(View view) {
        _gestureDetector = new GestureDetector(view.getContext(), this, view
                .getHandler());
        _showGestures = MoxiSharedPreferences.getInstance().getBoolean("show.gestures",false);
        _gestureLabel = (TextView)view.findViewById(R.id.gesture_label);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int oldFingerCount = _fingerCount;
        // total number of fingers down, including one that is being lifted
        _fingerCount = event.getPointerCount();

        int action = event.getActionMasked();
        Log.d(TAG, "onTouch action=" + action + " fingerCount=" + _fingerCount
                + " isScrolling=" + _isScrolling + " oldCount=" + oldFingerCount);
        if (action == MotionEvent.ACTION_UP) {
            _axis = EPanAxis.PAN_AXIS_UNKNOWN;
            _lastCount = 0;
            _isScrolling = false;

            // lifting several fingers at once counts as a multi-finger tap
            if (_fingerCount > 1) {
                handleSingleTapUp(1, _fingerCount);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {

            // lifting one of several fingers while not scrolling counts as a multi-finger tap
            if (!_isScrolling && _fingerCount > 1 && oldFingerCount <= _fingerCount) {
                handleSingleTapUp(1, _fingerCount);
                return false;
            } else {
              // a lifted finger ends the scroll
              _isScrolling = false;
            }
        }

        // onDown returns true, so the detector reports the gesture as handled from ACTION_DOWN on
        // and later events keep arriving.
        return _gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        int repeatDistance = MoxiSharedPreferences.getInstance().getInt("trackpad_repeat_distance",75);
        // see if we have a known axis for the scroll
        float deltaX = e2.getRawX() - e1.getRawX();
        float deltaY = e2.getRawY() - e1.getRawY();
        float delta = 0.0f;
        // The previous axis is passed in, and the result is kept until ACTION_UP resets it. While
        // the axis stays unknown, direction is null and no key is sent.
        _axis = AxisPanRecognizer.calculateAxis(_axis, deltaX, deltaY);
        String direction = null;
        switch (_axis) {
        case PAN_AXIS_HORIZONTAL:
            // distanceX is the last position minus the current one, so a positive value means the
            // finger moved left.
            direction = (distanceX >= 0) ? "left" : "right";
            delta = e2.getRawX() - e1.getRawX();
            break;
        case PAN_AXIS_VERTICAL:
            direction = (distanceY >= 0) ? "up" : "down";
            delta = e2.getRawY() - e1.getRawY();
            break;
        default:
            break;
        }
        
        // One step is added per repeatDistance pixels of travel from the gesture start. With the
        // default of 75, a delta of -160 gives 1 + 2.13, which truncates to 3.
        int count = (int) (1.00f + Math.abs(delta) / repeatDistance);
        if (Math.abs(delta) > 5)
            _isScrolling = true;
        Log.d(TAG, "onScroll count="+count);
        String gestureValue = direction != null ?  String.format(Locale.ROOT,"trackpad_%d_swipe_%s", _fingerCount, direction) : null;
        if (gestureValue != null) {
            gestureValue = MoxiSharedPreferences.getInstance().getString(gestureValue, gestureValue);
        }
        String repeatKey = String.format("trackpad_command_%s_repeat", gestureValue);

        boolean repeat = MoxiSharedPreferences.getInstance().getBoolean(repeatKey, false);

        String gestureName = "";
         String str = String.format(Locale.ROOT,"%s %d fingers : key %s: count %d: delta %f: repeat %b", gestureName, _fingerCount, gestureValue, count, delta, repeat);
        if (_showGestures){
        	_gestureLabel.setText(str);
        }
        
        Log.d(TAG, str);

        KeyCommand kc = new KeyCommand(Moxi.activeMoxi());
        // Repeating commands send only the steps not yet sent, so count 3 after _lastCount 1 sends
        // 2 keys. Other commands send a single key on the first step and nothing more until
        // _lastCount is reset.
        if (repeat) {
            if (gestureValue != null && count > _lastCount) {
                kc.sendRemoteControlKeys(gestureValue, count - _lastCount);
                _lastCount = count;
            }
        } else {
            if (gestureValue != null && _lastCount == 0 && count > 0) {
                kc.sendRemoteControlKeys(gestureValue, 1);
                _lastCount = count;
            }
        }
        return true;
    }

    private void handleSingleTapUp(int tapCount, int touches) {
        String gestureValue = String.format(Locale.ROOT,"trackpad_%d_touch_%d_tap", touches, tapCount);
        gestureValue = MoxiSharedPreferences.getInstance().getString(gestureValue, gestureValue);
        new KeyCommand(Moxi.activeMoxi()).sendRemoteControlKey(gestureValue);
        String str = String.format(Locale.ROOT,"handle %d taps of %d fingers: %s", tapCount, touches, gestureValue);
        if (_showGestures){
        	_gestureLabel.setText(str);
        }
        Log.d(TAG, str);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps passed on by the detector become commands only when the active Moxi is local.
        if (Moxi.activeMoxi().isLocal()) {
            int touches = _fingerCount;
            Log.d(TAG, "onSingleTapUp touches=" + touches);
            handleSingleTapUp(1, touches);
        }

        return true;
    }

}

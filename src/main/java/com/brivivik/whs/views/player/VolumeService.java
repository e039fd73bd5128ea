/*
 * Reports changes to the music stream volume and reads or sets that volume through AudioManager.
 * The constructor reads the audio service and caches the stream's maximum. register watches system
 * settings for changes, and each change forwards the current volume and the cached maximum to the
 * listener. The observer is removed again in finalize.
 */
package com.brivivik.whs.views.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class VolumeService {

    private Context        _context;
    private int            _maxVolumeValue;
    private AudioManager   _audioManager         = null;
    private OnVolumeChangeListener _onVolumeChangeListener;

    /**
     * The Handler is bound to the constructing thread's looper, so onChange runs on that thread.
     */
    private ContentObserver mVolumeObserver      = new ContentObserver(
                                                         new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (_audioManager != null) {
                int volume = _audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);

                // Calls the listener without a null check, so setOnVolumeChangedListener must come
                // before register.
                _onVolumeChangeListener.onVolumeChanged(volume, _maxVolumeValue);
            }
        }
    };

    public VolumeService(Context context) {
        _context = context;
        _audioManager = (AudioManager) _context
                .getSystemService(Context.AUDIO_SERVICE);
        _maxVolumeValue = _audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void register() {
        if (_context != null) {
            ContentResolver contentResolver = _context.getContentResolver();
            // Watching the whole system settings URI and its descendants also catches settings
            // other than volume, and each of those changes triggers a volume report too.
            contentResolver.registerContentObserver(
                    Settings.System.CONTENT_URI, true, mVolumeObserver);
        }
    }

    @Override
    public void finalize() {
        if (_context != null) {
            ContentResolver contentResolver = _context.getContentResolver();
            contentResolver.unregisterContentObserver(mVolumeObserver);
        }
    }

    public void setOnVolumeChangedListener(OnVolumeChangeListener l) {
        _onVolumeChangeListener = l;
    }

    public int getMaxVolume() {
        // Queries the system each time, unlike the maximum cached at construction for change
        // reports.
        return _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurrentVolume() {
        return _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolumeLevel(int value) {
        // Flags of 0 set the volume without showing system volume UI or playing a sound.
        _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

}

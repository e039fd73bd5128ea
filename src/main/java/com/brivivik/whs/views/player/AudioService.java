package com.brivivik.whs.views.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Requests and releases audio focus for music playback through one focus-change listener.
 */
public class AudioService {
	
	private static final String TAG = AudioService.class.getSimpleName();
	
	private AudioManager _audioManager = null;
	AudioManager.OnAudioFocusChangeListener _audioListener = null;
	
	/**
	 * Constructor to get audio manager from context
	 * @param context
	 * @param listener
	 */
	public AudioService(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		_audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		_audioListener = listener;
	}
	
	/**
	 *  call this at the time when the audio resource is required
	 */
	public void requestFocus() {
		
		if (_audioManager != null) {
			// Requests lasting focus on STREAM_MUSIC. A refusal is only visible in the log, not to
			// the caller.
			int result = _audioManager.requestAudioFocus(_audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.d(TAG, "Audio focus granted");				
			}
		}
	}

	/**
	 * call this in the place where you may be abandoning the audio resource
	 */
	public void abandonFocus() {

		if (_audioManager != null) {
			// Needs the same listener that was passed to requestFocus, which is why it is kept in
			// a field.
			_audioManager.abandonAudioFocus(_audioListener);
		}
	}
}

/*
 * Carries recording-option state through a Parcel. writeToParcel packs three strings and six ints
 * in a fixed order, and readFromParcel unpacks them by position. The options object is rebuilt as
 * a new DVRRecordingOptions from the start, stop and keep values through fromInt. _recording is
 * left null on the receiving side.
 */
package com.brivivik.whs.views.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;

/**
 * Parcelable holder of recording options. Strings and ints are written as arrays;
 * the recording itself is not parcelled.
 */
public class RecordingOptionsParcel implements Parcelable {
	public int _visibleOptions;

	public String _programTmsid;
    public String _title;
    public String _saveTitle;


    public int _recordingStatus;

	public boolean _editCopy;

    public IDVRRecordingOptions _options;

	public IDVRRecording _recording;

	/**
	 * Lets the platform rebuild instances from a Parcel and size arrays of them.
	 */
	public static final Creator<RecordingOptionsParcel> CREATOR = new Creator<RecordingOptionsParcel>() {
		public RecordingOptionsParcel createFromParcel(Parcel in) {
			return new RecordingOptionsParcel(in);
		}

		public RecordingOptionsParcel[] newArray(int size) {
			return new RecordingOptionsParcel[size];
		}
	};

	public RecordingOptionsParcel(String programTmsId, int recordingStatus, String title, String saveTitle, int visibleOptions, boolean editCopy, IDVRRecordingOptions options, IDVRRecording recording) {
        this._programTmsid = programTmsId;
        this._recordingStatus = recordingStatus;
        this._title = title;
        this._saveTitle = saveTitle;
        this._visibleOptions = visibleOptions;
		this._editCopy = editCopy;

		this._options = options;
		this._recording = recording;
	}

	public RecordingOptionsParcel(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * _options and its three option values must be non-null here, because each one is read through
	 * getValue.
	 */
	public void writeToParcel(Parcel out, int flags) {
		String[] strings = new String[] {
				this._programTmsid,
                this._title,
                this._saveTitle,
		};
		out.writeStringArray(strings);
		// Order matters: 0 visible options, 1 edit-copy flag, 2 start, 3 stop, 4 keep, 5 recording
		// status. readFromParcel reads the same positions.
		final int[] ints = new int[] {
				this._visibleOptions,
				this._editCopy ? 1 : 0,
				this._options.getStartOffset().getValue(),
				this._options.getStopOffset().getValue(),
				this._options.getKeep().getValue(),
                this._recordingStatus
		};
		out.writeIntArray(ints);
	}

	private void readFromParcel(Parcel in) {
        // The array length must match the three strings that writeToParcel wrote.
        final String[] strings = new String[3];
        in.readStringArray(strings);
        _programTmsid = strings[0];
        _title = strings[1];
        _saveTitle = strings[2];

		final int[] ints = new int[6];
		in.readIntArray(ints);
        _visibleOptions = ints[0];
		// The flag was written as 1 or 0, so any other value reads as false.
		_editCopy = ints[1] == 1;
		_options = new DVRRecordingOptions();
		_options
				.setStartOffset(IDVRRecordingOptions.DVRRecordingStartOption.fromInt(ints[2]));
		_options.setStopOffset(IDVRRecordingOptions.DVRRecordingStopOption
				.fromInt(ints[3]));
		_options.setKeep(IDVRRecordingOptions.DVRRecordingKeepOption
				.fromInt(ints[4]));

        _recordingStatus = ints[5];
	}

	/**
	 * No file descriptors are parcelled, so no content flags are set.
	 */
	public int describeContents() {
		return 0;
	}
}

/*
 * Wraps a language as a three-letter ISO 639-2 code plus a display name, and is passed between
 * Android components as a Parcelable. The two-argument constructor fills in whichever field is
 * missing from the one given, using java.util.Locale, and falls back to "Unknown" for the name.
 * The Parcel constructor and writeToParcel must keep the same field order, code first and then
 * name, or the two values swap on the receiving side.
 */
package com.brivivik.whs.model.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;

import java.util.Locale;

public class Language implements Parcelable {

	private static final String TAG = "Language";

	private String _iso3Language;
	private String _displayName;

    /**
     * Returns the default locale's three-letter language code, and uses English's code when the
     * lookup throws or gives null or an empty string.
     */
    public static String getDefaultISO3Language() {
        String value = null;
        try {
            value = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            Log.w(TAG, "Error getting default ISO3 language");
        }
        if ((value == null) || (value.length() == 0))
        {
            value = Locale.ENGLISH.getISO3Language();
        }
        return value;
    }

    public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        public Language[] newArray(int size) {
            return new Language[size];
        }
    };

    public Language(Parcel in) {
        // Reads in the same order writeToParcel writes: code first, then display name.
        _iso3Language = in.readString();
        _displayName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_iso3Language);
        out.writeString(_displayName);
    }

	/**
	 * Fills the missing half from the half that is given; when both arguments are null or empty,
	 * both fields stay null.
	 */
	public Language(String iso3Language, String displayName) {
        if ((iso3Language != null) && (!iso3Language.isEmpty()))
        {
            _iso3Language = iso3Language;
            if ((displayName == null) || (displayName.isEmpty()))
            {
                // Look up the display name from the available locales
                for (Locale locale : Locale.getAvailableLocales())
                {
                    try {
                        if (locale.getISO3Language().equalsIgnoreCase(iso3Language)) {
                            _displayName = locale.getDisplayLanguage();
                        }
                    } catch (Exception e) {
                        if (LogManager.isDebug()) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
                // Also reached when no available locale matches the code.
                if (_displayName == null) {
                    _displayName = "Unknown";
                }
            }
            else
            {
                _displayName = displayName;
            }
        }
        else if ((displayName != null) && (!displayName.isEmpty()))
        {
            // With no code given, the display name is treated as a language code, e.g. "en" gives
            // "eng"; if the lookup throws, the raw text is kept as the code.
            _displayName = displayName;
            try {
                Locale l = new Locale(displayName);
                _iso3Language = l.getISO3Language();
            } catch (Exception e) {
                Log.w(TAG, "Error getting ISO3 language for " + displayName);
                _iso3Language = displayName;
            }
            // An empty resulting code replaces the name with "Unknown".
            if ((_iso3Language == null) || (_iso3Language.isEmpty()))
            {
                _displayName = "Unknown";
            }
        }
	}

	public String getIso3Language() {
		return _iso3Language;
	}

	public void setIso3Language(String iso3Language) {
		this._iso3Language = iso3Language;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		this._displayName = displayName;
	}
}

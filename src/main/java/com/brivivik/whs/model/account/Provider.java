/*
 * Holds one provider entry's fields as strings, decides whether that provider can be offered on
 * the current device, and copies its values into shared preferences. isValid combines two checks.
 * The platform check splits the comma-separated platforms string and compares each entry with the
 * phone or tablet identifier, picked by MoxiDefaults. The sign-on check matches the sign-on type,
 * ignoring case, against the three enum texts. saveValuesOnPreferences writes six of the fields
 * under fixed preference keys and does not store the platforms string.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class Provider {
	
	/**
	 * The text of each constant, returned by toString, is what isSignonValid compares with the
	 * stored sign-on type, ignoring case.
	 */
	public enum SignonType {
		
		Web ("web"),
		SSO ("sso"),
		Pairing ("pairing");
		
		private final String text;
		private SignonType(String text) {
			this.text = text;
		}
		
		@Override
		public String toString() {
			return text;
		}
	}
	
	private static final String TAG = "Provider";

	public static String ARRAY_NAME                    = "providers";
	public static String TAG_ID                        = "id";
	public static String TAG_MSO                       = "mso";
	public static String TAG_SIGON_TYPE                = "signon_type";
	public static String TAG_WEB_LOGIN_URL             = "web_login_url";
	public static String TAG_FORGOT_PASSWORD           = "forgot_password_url";
	public static String TAG_CREATE_USER               = "create_user_url";
	public static String TAG_PLATFORMS                 = "platforms";
    public static String PROVIDER_FIRST_IMAGE          = "providerfirstimage";
    public static String PROVIDER_NOT_IN_LIST          = "providernotinlist";
    
    private String _id;
    private String _mso;
    private String _signonType;
    private String _webLoginUrl;
    private String _forgotPasswordUrl;
    private String _createUserUrl;
    private String _platforms;
    
    private String PLATFORM_ANDROID_PHONE = "androidphone";
    private String PLATFORM_ANDROID_TABLET = "androidtablet";
    
	public Provider(String id, String mso, String signonType, String webLoginUrl,
			String forgotPasswordUrl, String createUserUrl, String platforms) {
		this._id = id;
		this._mso = mso;
		this._signonType = signonType;
		this._webLoginUrl = webLoginUrl;
		this._forgotPasswordUrl = forgotPasswordUrl;
		this._createUserUrl = createUserUrl;
		this._platforms = platforms;
		
	}
    
	public String getId() {
		return _id;
	}
	
	public String getMSO() {
		return _mso;
	}

	public String getSignonType() {
		return _signonType;
	}
	
	public String getWebLoginUrl() {
		return _webLoginUrl;
	}
	
	/**
	 * Returns null when no platforms string was given, and isPlatformSupported treats that as
	 * supported on every device. Split does not trim, so entries must match exactly:
	 * "androidphone,androidtablet" gives two entries.
	 */
	public String[] getPlatforms() {
		String[] result = null;
		if (_platforms != null)
			return _platforms.split(",");
			return result;
	}
	
	public boolean isValid() {
		return (isPlatformSupported() && isSignonValid());
	}

	/**
	 * A null list counts as supported. Otherwise the result is true if any entry equals the phone
	 * identifier on a phone, or the tablet identifier on a non-phone. An empty platforms string
	 * splits into one empty entry, so the result is false.
	 */
	private Boolean isPlatformSupported() {
		Boolean platformSupported = false;
		String[] platforms = getPlatforms();
		if (platforms == null) 
			return true;
		for (int i = 0; i < platforms.length; i++) {
			String platformString = platforms[i];
			if ((MoxiDefaults.defaults().isPhone() && PLATFORM_ANDROID_PHONE.equals(platformString)) ||
					(!MoxiDefaults.defaults().isPhone() && PLATFORM_ANDROID_TABLET.equals(platformString)))
				platformSupported = true;
		}
		return platformSupported;
	}

	private boolean isSignonValid() {
		return ((SignonType.Web.toString().equalsIgnoreCase(_signonType)) ||
				(SignonType.SSO.toString().equalsIgnoreCase(_signonType)) ||
				(SignonType.Pairing.toString().equalsIgnoreCase(_signonType)));
	}
	
	/**
	 * The preference keys differ from the field names: the id is stored under mso_contact_name and
	 * the MSO under default_mso.
	 */
	public void saveValuesOnPreferences(){
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		prefs.putString("mso_contact_name", _id);
		prefs.putString("default_mso", _mso);
		prefs.putString("signon_type", _signonType);
		prefs.putString("web_login_url", _webLoginUrl);
		prefs.putString("login_password_link_url", _forgotPasswordUrl);
		prefs.putString("login_account_link_url", _createUserUrl);
	}
    
    
}

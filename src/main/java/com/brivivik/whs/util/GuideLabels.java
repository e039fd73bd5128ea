/*
 * Maps numeric guide values for ratings, color, role and premiere to display labels read as string
 * arrays from MoxiSharedPreferences. It also picks a star-image name from a star count and parses
 * station access types. The public labelForValue chooses the preferences key from the kind of
 * value; the rating keys include the rating system stored in preferences. The private overload
 * then indexes into that array. Access types are parsed once and cached in a static list.
 */
package com.brivivik.whs.util;

import com.brivivik.whs.app.MoxiSharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GuideLabels {
	/**
	 * split takes a regular expression, so the pipe is escaped to match a literal "|".
	 */
	public static final String STATION_ACCESS_STRIP_CHAR = "\\|";

	public static final int GUIDE_VALUE_TV_RATING = 0;
	public static final int GUIDE_VALUE_MPAA_RATING = 1;
	public static final int GUIDE_VALUE_COLOR = 2;
	public static final int GUIDE_VALUE_ROLE = 3;
	public static final int GUIDE_VALUE_PREMIERE = 4;

	/**
	 * Returns null for an unknown object kind. For example, a stored movie ratings system of
	 * "mpaa" gives the key "guide_movie_mpaa_rating_labels".
	 */
	public static String labelForValue(int value, int object, boolean excludeDefaultValue) {
        String labelsKey;
		switch (object) {
		case GUIDE_VALUE_TV_RATING:
			labelsKey = "guide_tv_" + MoxiSharedPreferences.getInstance().getString("filters_tv_ratings_system", "us") + "_rating_labels";
			break;
		case GUIDE_VALUE_MPAA_RATING:
			String ratingsSystem = MoxiSharedPreferences.getInstance().getString("filters_movie_ratings_system", "mpaa");
			labelsKey = "guide_movie_" + ratingsSystem + "_rating_labels";
			break;
		case GUIDE_VALUE_COLOR:
			labelsKey = "guide_color_labels";
			break;
		case GUIDE_VALUE_ROLE:
			labelsKey = "guide_role_labels";
			break;
		case GUIDE_VALUE_PREMIERE:
			labelsKey = "guide_premiere_labels";
			break;
		default:
			return null;
		}
		
		return labelForValue(labelsKey, value, object, excludeDefaultValue);
	}


	
	private static String labelForValue(String labelsKey, int value, int object, boolean excludeDefaultValue) {
        String[] labels = MoxiSharedPreferences.getInstance().getStringArray(labelsKey, new String[0]);
		// When excludeDefaultValue is true, the array must hold at least one label, because
		// labels[0] is read here.
		String defaultValue = excludeDefaultValue ? labels[0] : null;
		
		if (object == GUIDE_VALUE_ROLE) {
			String label = "";
			// Role values are matched exactly, so a combination of flags falls to the default,
			// labels[7]. This branch needs at least 16 labels. For example, 65536 gives labels[1].
			switch (value) {
				case 1:
					label = labels[0];
					break;
				case 16:
					label = labels[2];
					break;
                case 32:
					label = labels[3];
					break;
                case 64:
					label = labels[9];
					break;
                case 128:
					label = labels[10];
					break;
                case 65536:
					label = labels[1];
					break;
                case 1048576:
					label = labels[6];
					break;
                case 2097152:
					label = labels[11];
					break;
                case 4194304:
					label = labels[4];
					break;
                case 8388608:
					label = labels[8];
					break;
                case 16777216:
					label = labels[13];
					break;
                case 33554432:
					label = labels[15];
					break;

                case 2:
					label = labels[5];
					break;

                case 4:
					label = labels[12];
					break;
				default:
					label = labels[7];
					break;

			}
			return label;
		}
		else {
			String label = null;
			// Index 0 is never returned, and values of 0 or less, or at or past the array length,
			// give null. For example, with labels ["None","G","PG"], 2 gives "PG" and 0 gives
			// null. With exclusion on, any label whose text equals labels[0] also gives null.
			if (value > 0 && value < labels.length) {
				label = labels[value];
			}
			if (defaultValue != null && defaultValue.equals(label)) {
				label = null;
			}
			return label;
		}
	}

	/**
	 * Order matters, because starImage uses the argument as an index. For example, 3 gives
	 * "stars_1_5", and anything outside 0..7 gives "".
	 */
	public enum StarImages
	{
        stars_0_0,
        stars_1_0,
        stars_1_5,
        stars_2_0,
        stars_2_5,
        stars_3_0,
        stars_3_5,
        stars_4_0

    }                            ;

    public static String starImage(int stars)
    {
        StarImages images[] = StarImages.values();
        if (stars >= 0 && stars < images.length) {
            return images[stars].name();
        }
        return "";
    }
	
	/**
	 * Stays null until the first getAccessTypes call; setting it back to null forces the next call
	 * to parse again.
	 */
	public static List<List<String>> accessTypesList;
	
	/**
	 * Each entry is split on "|" and lowercased with the default locale. For example, "Free|Open"
	 * becomes ["free", "open"]. If the key is missing, an empty list is cached and not read again.
	 */
	public static List<List<String>> getAccessTypes() {
		if (accessTypesList == null) {
			accessTypesList = new ArrayList<List<String>>();
			String[] accessTypes = MoxiSharedPreferences.getInstance().getStringArray("station_access_types", null);
			if (accessTypes != null) {
				for (int i = 0; i < accessTypes.length; i++) {
					List<String> types = new ArrayList<String>();
					String[] stringTypes = accessTypes[i].split(STATION_ACCESS_STRIP_CHAR);
					for (int j = 0; j < stringTypes.length; j++) {
						types.add(stringTypes[j].toLowerCase());
					}
					accessTypesList.add(types);
				}
			}
		}
		
		return accessTypesList;
	}

}

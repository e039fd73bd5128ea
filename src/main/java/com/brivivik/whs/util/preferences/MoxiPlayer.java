/*
 * Returns an account's headed devices sorted by nickname, or null for a null account.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MoxiPlayer {

	public static List<IMoxi>getMoxisForAccount(IMoxiAccount account) {
		List<IMoxi> moxis = null;
		if (account != null) {
			moxis = account.getHeadedMoxis();
			if (moxis.size() > 0) {
				// Sorts the list returned by getHeadedMoxis in place, using case-sensitive
				// String.compareTo, so "Zed" comes before "alpha".
				Collections.sort(moxis, new Comparator<IMoxi>() {
					public int compare(IMoxi moxi1, IMoxi moxi2) {
						String nickname1 = moxi1.getNickname();				
						String nickname2 = moxi2.getNickname();				
						return nickname1.compareTo(nickname2);
					}});
			}
		}
		return moxis;
	}
}

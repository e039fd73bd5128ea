/*
 * Turns one cast/crew cursor row into a member: it joins the first and last name into a display
 * name, parses the credit title into roles, and keeps the celebrity id and character. compareName
 * orders members by that name with the app's locale collator and puts missing names last.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.util.GuideLabels;

import java.text.Collator;

public class VODCastCrewMember implements IVODCastCrewMember {

	public static final String DB_ALIAS_CREDIT_APPEARANCE_ID = "credit_appearance_id";
	public static final String DB_ALIAS_CREDIT_TITLE = "credit_title";
	public static final String DB_ALIAS_PERSON_ID = "person_id";
	public static final String DB_ALIAS_PERSON_F_NAME = "person_name_first";
	public static final String DB_ALIAS_PERSON_L_NAME = "person_name_last";
	public static final String DB_ALIAS_CREDIT_CHARACTER = "credit_character";
	public static final String DB_ALIAS_PERSON_CELEBRITY_ID = "person_celebrity_id";
	
	private String _identity;
	private String _name;
	private String _searchableName;
	private ICastCrewBase.ECastCrewRoles _roles;
	private String _celebrityId;
	private String _character;

	
	public VODCastCrewMember(Cursor cursor) {
		bind(cursor);
	}
	
	@Override
	public void bind(Cursor cursor) {
		// Each column is found by its alias, so the query feeding this cursor must select every
		// DB_ALIAS_* column. bind reads only the current row and does not move the cursor.
		_identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CREDIT_APPEARANCE_ID));
		
		// Full name is "first last", skipping whichever part is missing
		StringBuffer nameBuffer = new StringBuffer();
		
		String temp = cursor.getString(cursor.getColumnIndex(DB_ALIAS_PERSON_F_NAME));
		if (temp != null) {
			nameBuffer.append(temp);
		}
		
		temp = cursor.getString(cursor.getColumnIndex(DB_ALIAS_PERSON_L_NAME));
		if (temp != null) {
			if (nameBuffer.length() > 0) {
				nameBuffer.append(" ");
			}
			nameBuffer.append(temp);
		}
		
		_name = nameBuffer.toString();
		_searchableName = _name;
		
		_roles = new ICastCrewBase.ECastCrewRoles(cursor.getString(cursor.getColumnIndex(DB_ALIAS_CREDIT_TITLE)));
		_celebrityId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_PERSON_CELEBRITY_ID));
		_character = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CREDIT_CHARACTER));
		
	}

	@Override
	public String getIdentity() {
		return _identity;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getSearchableName() {
		return _searchableName;
	}

	@Override
	public ICastCrewBase.ECastCrewRoles getRoles() {
		return _roles;
	}

	@Override
	public String getRoleDescription() {
		// Looks up the display label for the parsed roles value in the role category of
		// GuideLabels.
		return GuideLabels.labelForValue(_roles.getValue(), GuideLabels.GUIDE_VALUE_ROLE, false);
	}

	@Override
	public String getCelebrityId() {
		return _celebrityId;
	}

	@Override
	public String getCharacter() {
		return _character;
	}

	@Override
	public int compareName(ICastCrewBase.ICastCrewMemberBase another) {
		Collator lc = MoxiDefaults.defaults().getLocaleCollator();
		String firstName = getName();
		String secondName = another.getName();
		
		// Null names sort after any non-null name: (null, "Bo") returns 1, ("Bo", null) returns
		// -1, and two nulls are equal.
		if (firstName == null && secondName == null) {
			return 0;
		} else if (firstName == null) {
			return 1;
		} else if (secondName == null) {
			return -1;
		} else {
			return lc.compare(firstName, secondName);
		}
	}
	
}

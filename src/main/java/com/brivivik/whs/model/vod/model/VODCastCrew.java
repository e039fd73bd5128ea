/*
 * Holds an asset's cast and crew, built by turning each remaining row of a cursor into a
 * VODCastCrewMember.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.ICastCrewBase;

import java.util.ArrayList;
import java.util.List;

public class VODCastCrew implements IVODCastCrew {

	String _searchableCastNames;
	String _searchableCrewNames;
	List<VODCastCrewMember> _members;
	
	public VODCastCrew(Cursor cursor) {
		bind(cursor);
	}
	
	@Override
	public void bind(Cursor cursor) {
		// Reads from the cursor's current position to its end. A null cursor yields an empty list,
		// never null, and the new list replaces the old one only after every row is read.
		_members = null;
		List<VODCastCrewMember> members = new ArrayList<VODCastCrewMember>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				members.add(new VODCastCrewMember(cursor));
			}
		}
		_members = members;
	}

	@Override
	public String getIdentity() {
		return null;
	}

	@Override
	public List<? extends ICastCrewBase.ICastCrewMemberBase> getMembers() {
		return _members;
	}
	
	@Override
	public String getSearchableCastNames() {
		return _searchableCastNames;
	}

	@Override
	public String getSearchableCrewNames() {
		return _searchableCrewNames;
	}

}

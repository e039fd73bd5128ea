package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.IBindable;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;

/**
 * Vod cast member can be bound directly to the
 * database cursor
 * 
 *
 */
public interface IVODCastCrewMember extends IBindable, ICastCrewBase.ICastCrewMemberBase {

	/**
	 * On top of the base member data, a VOD credit carries a celebrity id and a character name.
	 */
	public String getCelebrityId();
	public String getCharacter();
}

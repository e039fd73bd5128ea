/*
 * Models a program's cast and crew as bindable members, each with a name, searchable name forms
 * and a role. ECastCrewRoles turns a role string into a one-bit int flag. The CAST, CREW and ANY
 * masks then sort those bits into groups with a bitwise AND.
 */
package com.brivivik.whs.model.guide.protocols;

import java.util.List;

public interface ICastCrewBase extends IBindable {

	List<? extends ICastCrewMemberBase> getMembers();
	String getSearchableCastNames();
	String getSearchableCrewNames();

	class ECastCrewRoles {
		/**
		 * Cast bits are 0-3 and 16-27, and crew bits are 4-7 and 12-15, so a role's group comes
		 * from masking. For example, HOST is 0x100000, which gives nonzero when ANDed with CAST
		 * and zero when ANDed with CREW.
		 */
		public static final int CASTCREW_ROLE_ACTOR = (1 << 0);
		public static final int CASTCREW_ROLE_GUEST_STAR = (1 << 1);
		public static final int CASTCREW_ROLE_NARRATOR = (1 << 2);
		public static final int CASTCREW_ROLE_DIRECTOR = (1 << 4);
		public static final int CASTCREW_ROLE_EXECUTIVE_PRODUCER = (1 << 5);
		public static final int CASTCREW_ROLE_PRODUCER = (1 << 6);
		public static final int CASTCREW_ROLE_WRITER = (1 << 7);
		public static final int CASTCREW_ROLE_MISC = (1 << 12);
		/**
		 * UNKNOWN is bit 13, which lies inside the CREW mask, so an unrecognized role string tests
		 * as crew and not as cast.
		 */
		public static final int CASTCREW_ROLE_UNKNOWN = (1 << 13);
		
		// Bits 4-7 and 12-15
		public static final int CASTCREW_ROLE_CREW = 0xF0F0;
		
		public static final int CASTCREW_ROLE_HOST = (1 << 20);
		public static final int CASTCREW_ROLE_JUDGE = (1 << 21);
		public static final int CASTCREW_ROLE_GUEST = (1 << 22);
		public static final int CASTCREW_ROLE_MUSICAL_GUEST = (1 << 23);
		public static final int CASTCREW_ROLE_CONTESTANT = (1 << 24);
		public static final int CASTCREW_ROLE_CORRESPONDENT = (1 << 25);
		public static final int CASTCREW_ROLE_ANCHOR = (1 << 16);
		
		// Bits 0-3 and 16-27
		public static final int CASTCREW_ROLE_CAST = 0x0FFF000F;
		
		/**
		 * As an int this is -1, so ANDing it with any single role bit gives a nonzero result.
		 */
		public static final int CASTCREW_ROLE_ANY = 0xFFFFFFFF;
		
		private int _value;
		
		/**
		 * Matching is exact and case-sensitive, so "Musical Guest" or "actor" falls through to
		 * UNKNOWN. A null role also reaches UNKNOWN, because each test calls equals on the literal
		 * rather than on the argument.
		 */
		public ECastCrewRoles(String role) {
			if ("Actor".equals(role)) {
				_value = CASTCREW_ROLE_ACTOR;
			} else if ("Anchor".equals(role)) {
				_value = CASTCREW_ROLE_ANCHOR;
			} else if ("Contestant".equals(role)) {
				_value = CASTCREW_ROLE_CONTESTANT;
			} else if ("Correspondent".equals(role)) {
				_value = CASTCREW_ROLE_CORRESPONDENT;
			} else if ("Director".equals(role)) {
				_value = CASTCREW_ROLE_DIRECTOR;
			} else if ("Executive Producer".equals(role)) {
				_value = CASTCREW_ROLE_EXECUTIVE_PRODUCER;
			} else if ("Guest".equals(role)) {
				_value = CASTCREW_ROLE_GUEST;
			} else if ("Guest Star".equals(role)) {
				_value = CASTCREW_ROLE_GUEST_STAR;
			} else if ("Host".equals(role)) {
				_value = CASTCREW_ROLE_HOST;
			} else if ("Judge".equals(role)) {
				_value = CASTCREW_ROLE_JUDGE;
			} else if ("Musical guest".equals(role)) {
				_value = CASTCREW_ROLE_MUSICAL_GUEST;
			} else if ("Narrator".equals(role)) {
				_value = CASTCREW_ROLE_NARRATOR;
			} else if ("Producer".equals(role)) {
				_value = CASTCREW_ROLE_PRODUCER;
			} else if ("Writer".equals(role)) {
				_value = CASTCREW_ROLE_WRITER;
			} else {
				_value = CASTCREW_ROLE_UNKNOWN;
			}
		}
		
		public int getValue() {
			return _value;
		}
	}
	
	interface ICastCrewMemberBase extends IBindable {
		String getName();
		String getSearchableName();
		ECastCrewRoles getRoles();
		String getRoleDescription();
		
		int compareName(ICastCrewMemberBase castCrewMemberToCompare);
	}

}

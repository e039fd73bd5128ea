/*
 * Builds a program's cast and crew list from database rows: bind walks a cursor, has a new
 * CastCrewMemberBase read each row, then sorts the list by name. Each member joins first and last
 * name, keeps its id and wraps the role column in ECastCrewRoles, which GuideLabels turns into a
 * display label. The nested query selects exactly the columns bind reads, for one program id.
 * Sorting uses the locale collator from MoxiDefaults and puts members without a name last.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.GuideLabels;
import com.brivivik.whs.util.db.ColumnHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An implementation of {@link ICastCrewBase} to provide common behavior for cast/crew entries.
 *
 */
public class CastCrewBase implements ICastCrewBase {

	
	/**
	 * Cleared and refilled in place by each bind, so a list already returned by getMembers
	 * reflects later binds.
	 */
	private List<ICastCrewMemberBase> _members = new ArrayList<ICastCrewMemberBase>();
	
	/**
	 * A default implementation of {@link ICastCrewMemberBase} that provides common behavior for each entry in the program's cast/crew list.
	 *
	 */
	public class CastCrewMemberBase implements ICastCrewMemberBase {

		public static final String DB_COLUMN_CAST_F_NAME = "cast_first_name";
		public static final String DB_COLUMN_CAST_L_NAME = "cast_last_name";
		public static final String DB_COLUMN_CAST_ROLE = "cast_role";
		public static final String DB_COLUMN_CAST_NAME = "name";
		public static final String DB_COLUMN_CAST_ID = "cast_crew_id";
		/**
		 * Aliases the person id twice, as _id (the column name Android cursor adapters expect) and
		 * as the cast id column, and takes the program id as its single bound parameter.
		 */
		public static final String DB_DETAILS_QUERY = 
			"SELECT Castcredit.cast_person_id as _id, Castcredit.cast_person_id as " + DB_COLUMN_CAST_ID +
			", Cast_Person.first_name as " + DB_COLUMN_CAST_F_NAME + 
			", Cast_Person.last_name as " + DB_COLUMN_CAST_L_NAME +
			", Cast_Role.cast_role as " + DB_COLUMN_CAST_ROLE + 
			" FROM Program INNER JOIN Castcredit ON Castcredit.program_id = Program.program_id " +
				"INNER JOIN Cast_Person ON Cast_Person.cast_person_id = Castcredit.cast_person_id " + 
				"INNER JOIN Cast_Role ON Cast_Role.cast_role_id = Castcredit.cast_role_id WHERE (Program.program_id = ?)";
		
		private String _identity = null;
		private String _name = null;
		private ECastCrewRoles _roles = null;
		
		@Override
		public String getName() {
			return _name;
		}

		@Override
		public String getSearchableName() {
			return _name;
		}

		@Override
		public ECastCrewRoles getRoles() {
			return _roles;
		}

		@Override
		public String getRoleDescription() {
			// Needs bind to have run first, since _roles stays null until then.
			return GuideLabels.labelForValue(_roles.getValue(), GuideLabels.GUIDE_VALUE_ROLE, false);
		}

		@Override
		public String getIdentity() {
			return _identity;
		}

		
		@Override
		public void bind(Cursor row) {
			//cast id
			_identity = ColumnHelper.getCursorString(row, CastCrewMemberBase.DB_COLUMN_CAST_ID, null);
			//name
			StringBuilder sb = new StringBuilder();
	        // The space is added only when a first name was read, so first "Ann" and last "Lee"
	        // give "Ann Lee", while an empty first name gives just "Lee".
	        sb.append(ColumnHelper.getCursorString(row, CastCrewMemberBase.DB_COLUMN_CAST_F_NAME, ""));
	        if (sb.length() > 0)
	            sb.append(" ");
	        sb.append(ColumnHelper.getCursorString(row, CastCrewMemberBase.DB_COLUMN_CAST_L_NAME, ""));
			_name = sb.toString();
			//roles
			_roles = new ECastCrewRoles(ColumnHelper.getCursorString(row, CastCrewMemberBase.DB_COLUMN_CAST_ROLE, null));
		}


		@Override
		public int compareName(ICastCrewMemberBase second) {
			Collator stringCollator = MoxiDefaults.defaults().getLocaleCollator();
			String firstName = this.getName();
			String secondName = second.getName();
			int order = 0;
			
			// Null names sort after any real name: comparing "Ann" with a null name gives -1 and
			// the reverse gives 1, so nameless members end up last.
			if (firstName == null && secondName == null)
				order = 0;
			else if (firstName == null)
				order= 1;
			else if (secondName == null)
				order = -1;
			else
				order = stringCollator.compare(firstName, secondName);
				
			return order;
		}

	}


	public static Comparator<ICastCrewMemberBase> MemberNameSort = new Comparator<ICastCrewMemberBase>() {
		@Override
		public int compare(ICastCrewMemberBase object1, ICastCrewMemberBase object2) {
			return object1.compareName(object2);
		}
	};

	@Override
	public List<? extends ICastCrewMemberBase> getMembers() {
		return _members;
	}

	
	@Override
	public void bind(Cursor memberRows) {
		_members.clear();
		// Reads from the cursor's current row onward, so the caller must already have moved it to
		// the first row; an empty cursor reports after-last at once and leaves the list empty.
		while (memberRows.isAfterLast() == false) {
			ICastCrewMemberBase member = new CastCrewMemberBase();
			member.bind(memberRows);
			_members.add(member);
			memberRows.moveToNext();
		}
		
		Collections.sort(_members, CastCrewBase.MemberNameSort);
		
	}

	@Override
	public String getIdentity() {
		return null;
	}

	@Override
	public String getSearchableCastNames() {
		return null;
	}

	@Override
	public String getSearchableCrewNames() {
		return null;
	}

}

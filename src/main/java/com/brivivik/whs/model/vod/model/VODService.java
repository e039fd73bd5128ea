/*
 * Holds one VOD service row read from a database cursor: identity, type, title, description and
 * code. The cursor must be positioned on a row that contains the five alias columns. bind copies
 * them and can be called again to reload the object from another row.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

public class VODService implements IVODService
{
	public VODService(Cursor cursor)
	{
		bind(cursor);
	}

	@Override
	public void bind(Cursor cursor)
	{
		_identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_ID));
		// The stored integer is turned into a service type through EVODServiceType.get.
		_type = EVODServiceType.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_SERVICE_TYPE)));
		_title = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_TITLE));
		_description = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_DESCRIPTION));
		_code = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_CODE));
	}

	// IVODService
	@Override
	public String getIdentity() { return _identity; }

	@Override
	public EVODServiceType getType() { return _type; }

	@Override
	public String getTitle() { return _title; }

	@Override
	public String getDescription() { return _description; }

	@Override
	public String getCode() { return _code; }

	// service fields
	private String _identity;
	private EVODServiceType _type;
	private String _title;
	private String _description;
	private String _code;

	// database aliases
	public static final String DB_ALIAS_SERVICE_ID = "svc_id";
	public static final String DB_ALIAS_SERVICE_TYPE = "svc_type";
	public static final String DB_ALIAS_SERVICE_TITLE = "svc_title";
	public static final String DB_ALIAS_SERVICE_DESCRIPTION = "svc_descr";
	public static final String DB_ALIAS_SERVICE_CODE = "svc_code";
}

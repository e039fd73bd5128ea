/*
 * Holds one rental row read from a database cursor: asset id, provider asset id, provider id,
 * expiry time and position. The cursor must be positioned on a row that contains the five alias
 * columns, and bind copies their values. The object therefore reflects the row it was constructed
 * from, or the row given to the last bind call. The expiry string is parsed with the manager's
 * portal date formatter, and a null or unparseable value leaves the expiry null.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.model.vod.VODManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class VODRental implements IVODRental
{
	// Constructor
	public VODRental(Cursor cursor)
	{
		bind(cursor);
	}

	@Override
	public void bind(Cursor cursor)
	{
		_identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_ASSET_ID));
		_PAID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_PAID));
		_PID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_PID));
		// Reset first so that a rebind to a row with no usable expiry doesn't keep the previous
		// row's date.
		_rentalExpiry = null;
		String expiry = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_EXPIRES));
		if(expiry != null)
		{
			SimpleDateFormat dateFormat = VODManager.getPortalDateFormatter();
			try {
				// A ParseException is swallowed, so a malformed string behaves like a missing one
				// and getRentalExpiry returns null.
				Date date = dateFormat.parse(expiry);
				if(date != null) {
					_rentalExpiry = GregorianCalendar.getInstance();
					_rentalExpiry.setTime(date);
				}
			} catch (ParseException e) {
			}
		}
		_rentalPosition = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RENTAL_POSITION));
	}

	@Override
	public String getIdentity()
	{
		return _identity;
	}

	@Override
	public boolean isRented()
	{
		// a rental is always rented
		return true;
	}

	@Override
	public String getPAID()
	{
		return _PAID;
	}

	@Override
	public String getPID()
	{
		return _PID;
	}

	@Override
	public Calendar getRentalExpiry()
	{
		return _rentalExpiry;
	}

	@Override
	public int getRentalPosition()
	{
		return _rentalPosition;
	}

	// rental fields
	private String _identity;
	private String _PAID;
	private String _PID;
	private Calendar _rentalExpiry;
	private int _rentalPosition;

	// database aliases
	public static final String DB_ALIAS_RENTAL_ASSET_ID = "rental_asset_id";
	/**
	 * These names must match the column aliases the rental query selects, because bind finds each
	 * column by name.
	 */
	public static final String DB_ALIAS_RENTAL_PAID     = "rental_provider_asset_id";
	public static final String DB_ALIAS_RENTAL_PID      = "rental_provider_id";
	public static final String DB_ALIAS_RENTAL_EXPIRES  = "rental_expiry";
	public static final String DB_ALIAS_RENTAL_POSITION = "rental_position";
}

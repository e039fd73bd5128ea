/*
 * Serves log files read-only through content URIs whose path is a log file name. openFile strips
 * the scheme and authority captured in onCreate, then asks LogManager's LogFileManager for the
 * file, which yields null unless it exists inside the logs directory. getLogContentUri builds URIs
 * in the same form, so a name it encodes comes back unchanged. The query, insert, delete and
 * update methods do nothing.
 */
package com.brivivik.whs.util.logging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivivik.whs.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * LogFileProvider is a ContentProvider that allows WHS to provide access
 * to individual files as a file stream.
 */
public class LogFileProvider extends ContentProvider
{
	
	private String _auth;
	
	@Override
	public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException
	{
		//Get the log file name from the URI
		String logUriString = uri.toString();
		// Needs onCreate to have run first, since _auth is null until then and the prefix would
		// not match.
		logUriString = logUriString.replace(("content://" + _auth + "/"), "");
		
		//Get the log file and open it!
		File logFile = LogManager.getInstance().getLogFileManager().getLogFile(logUriString);
		ParcelFileDescriptor parcelFileDescripter = null;
		
		// A missing name, or one resolving outside the logs directory, returns null instead of
		// throwing FileNotFoundException.
		if(logFile != null)
		{
			parcelFileDescripter = ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		
		return parcelFileDescripter;
	}
	
	@Override
	public String[] getStreamTypes (Uri uri, String mimeTypeFilter)
	{
		return new String[] { "text/plain" };
	}
	
	@Override
	public boolean onCreate ()
	{
		_auth = getContext().getString(R.string.logging_content_provider);
		return false;
	}
	
	public static Uri getLogContentUri (String fileURL, Context context)
	{
		return Uri.parse("content://" + context.getString(R.string.logging_content_provider) + "/" + fileURL);
	}
	
	@Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs,
						 String sortOrder)
	{
		return null;
	}
	
	@Override
	public String getType (Uri uri)
	{
		return "text/plain";
	}
	
	@Override
	public Uri insert (Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public int delete (Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	@Override
	public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

/*
 * Downloads the EPG SQLite file for the active account and swaps it in when it has changed. The
 * constructor fixes the name epg.sqlite, then opens the databases. loadEPG builds an authenticated
 * request that saves into a timestamped temporary file and adds If-Modified-Since when an EPG file
 * already exists. It then starts the request on the download executor. handleResponse takes the
 * same object lock as loadEPG, clears the loading state, reopens the EPG if the file was updated,
 * and broadcasts epg_load_complete or epg_load_failed. _isLoadingEPG allows one download at a
 * time, and _cancelLoadingEPG makes the next response be discarded.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.IURLSQLFileDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.util.network.URLSQLFileDelegate;

import java.io.File;
import java.net.URL;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class MoxiSQLiteManager extends SQLiteManager {



	public MoxiSQLiteManager() {
		super();
		// The name is assigned before openDatabasesAll runs.
		this._epgDatabaseName = "epg.sqlite";
		openDatabasesAll();
	}
	
	/**
	 * Open the EPG
	 *
	 * @param context App Context
	 * @return SQLiteDatabase of EPG or null
	 * @throws SQLException
	 */
	@Override
	protected SQLiteDatabase openEpg(final Context context) throws SQLException {
		// When no EPG name is resolved, no file is opened and null is returned.
		final String	realEPGName = getRealEPGName(context);
		SQLiteDatabase	result = null;

		if (realEPGName != null) {
			result = openEpg(context, realEPGName);
		}
		return result;
	}

	/**
	 * Fetch the EPGDatabase from a Url
	 *
	 * @param argURL URL of epg,sqlite to retrieve
	 */
	@Override
	public synchronized void loadEPG(final URL argURL) {
		Log.i(TAG, "loadEPG " + argURL.toExternalForm());
		// A second call while a download runs is ignored. The flags below are reset only for a
		// fresh download.
		if (_isLoadingEPG) {
			Log.d(TAG, "Already loading");
			return;
		}
		_cancelLoadingEPG = false;
		_isLoadingEPG = true;

		final Context context = BaseApplication.getAppContext();
		// The target is named tmp.epg.sqlite followed by the current millisecond count, so each
		// download writes to its own file rather than over the live one.
		final File newDbPath = context.getDatabasePath("tmp."+_epgDatabaseName+System.currentTimeMillis());
		Log.i(TAG, "newDbPath="+newDbPath);

		final IURLSQLFileDelegate delegate = new URLSQLFileDelegate(this, null, _epgDatabaseName, newDbPath);
		delegate.setEncryptionKeys(MoxiAccount.activeAccount().getEncryptionKeys());
		final IURLRetryPolicy retryPolicy = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
		this._epgRequest = new URLRequest(getEpgRequestName(), argURL.toString(), null, null, delegate, retryPolicy);
		MoxiAccount.activeAccount().addAuthentication(this._epgRequest.getRequest(), false);

		// Add if-modified-since if we already have a real file
		this._sqliteFileLock.readLock().lock();
		try {
			if (getRealEPGFile(context) != null) {
				final String date = getEpgLastModifiedDate();
				if (date != null) {
					if (LogManager.isDebug()) {
						Log.d(TAG, "if-modified-since:"+date);
					}
					this._epgRequest.getRequest().addHeader("If-Modified-Since", date);
				}
			}
		} finally {
			this._sqliteFileLock.readLock().unlock();
		}

		// Clears any error from the previous attempt before the new one starts.
		this._errorEPGLoading = null;
		this._executorEPGDownload.execute(new Runnable() {
			@Override
			public void run() {
				// When an EPG database is already open, the download thread drops to minimum
				// priority. The first load keeps the executor's default priority.
				if (_epgDb != null) {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				}
				_epgRequest.start();
			}
		});
	}

	/**
	 * if we have an active download, cancel
	 */
	@Override
	public void cancelLoadEPG() {

		if (LogManager.isDebug()) {
			Log.d(TAG, "Cancelling EPG Load"+
				" _isLoadingEPG="+_isLoadingEPG+
				" _epgRequest="+_epgRequest);
		}
		// Does nothing unless a download is running. The cancel runs on a separate executor, so
		// the caller does not wait for request.cancel.
		if (_isLoadingEPG) {
			this._cancelLoadingEPG = true;
			final IURLRequest request = this._epgRequest;
			if (request != null) {
				this._executorEPGCancel.execute(new Runnable() {
					@Override
					public void run() {
						// Uses the request captured above because handleResponse may clear the
						// field in the meantime.
						if (LogManager.isDebug()) {
							Log.d(TAG, "Cancelling EPG Request");
						}
						request.cancel();
					}
				});
			}
		}
	}

	/**
	 * The URLRequest has a reponse
	 *
	 * @param argDelegate delegate of request
	 */
	@Override
	public void handleResponse(final IURLRequestDelegate argDelegate) {
		// After the base handling, only responses whose request name matches the EPG request are
		// processed here.
		super.handleResponse(argDelegate);

		final String requestName = argDelegate.getRequest().getName();

		if (requestName.contentEquals(getEpgRequestName())) {
			// Locks on this object, the same monitor as the synchronized loadEPG, so a new load
			// cannot start halfway through this update.
			synchronized (MoxiSQLiteManager.this) { // only for this object

				Log.i(TAG, "handleResponse "+ argDelegate.getStatusCode() +
					" _isLoadingEPG="+_isLoadingEPG+
					" _epgRequest="+_epgRequest);

				try {
					final IURLSQLFileDelegate delegate = (IURLSQLFileDelegate) argDelegate;

					// A cancelled download clears the state silently, with no broadcast.
					if (_cancelLoadingEPG) {
						this._isLoadingEPG = false;
						this._epgRequest = null;
					} else if (argDelegate.getError() != null) {
						this._errorEPGLoading = argDelegate.getError();
						Log.e(TAG, "handleResponse "+ _errorEPGLoading.getErrorString());
						// The state is cleared and a failure broadcast is sent only when the
						// delegate asks to display the error. Otherwise _isLoadingEPG and
						// _epgRequest stay set.
						if (argDelegate.displayError()) {
							this._isLoadingEPG = false;
							this._epgRequest = null;
							BaseApplication.sendNotification(new Intent("epg_load_failed"));
						}
					} else if (argDelegate.getStatusCode() == 200) {
						Log.i(TAG, "EPG SQLite downloaded");
						this._epgRequest = null;
						this._isLoadingEPG = false;
						if (Moxi.activeMoxi() != null && Moxi.activeMoxi().getAccount() != null) {
							// The file is reopened only if the delegate reports new content, and
							// reOpenEPG's result becomes the stored error. The last-modified
							// header is then saved for the next If-Modified-Since. Without an
							// active Moxi account, nothing is reopened or broadcast.
							if (delegate.hasUpdated()) {
								this._errorEPGLoading = reOpenEPG(delegate.getSavedFile());
							}
							setEpgLastModifiedDate(argDelegate.getHttpResponse().getFirstHeader("last-modified").getValue(), null);
							BaseApplication.sendNotification(new Intent("epg_load_complete"));
						}
					} else { // if Unchanged then
						// Any status other than 200 ends the load and sends epg_load_failed,
						// including 304 after If-Modified-Since.
						this._isLoadingEPG = false;
						this._epgRequest = null;
						BaseApplication.sendNotification(new Intent("epg_load_failed"));
					}
				} catch (Exception e) {
					Log.e(TAG, "handleResponse ", e);
				}
			}
		}
	}

	/**
	 * MoxiSQLiteManager cannot set it's EPG from here
	 */
	@Override
	public boolean setInitalEpgDatabaseName(final String argInitalEpgDatabaseName) {
		// Always refuses, so the EPG name stays epg.sqlite.
		return false;
	}

	@Override
	public void reloadEPG(final String argNewEpgName) {
	}
}

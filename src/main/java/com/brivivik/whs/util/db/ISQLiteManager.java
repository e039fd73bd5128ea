/*
 * Declares the contract for a manager that runs SQL against several databases, chosen per call by
 * a selector. The same contract covers downloading, cancelling and reporting errors for EPG and
 * VOD data, plus resetting and reloading the EPG. Transaction calls take the same selector as
 * queries, so the databases a transaction targets are named explicitly on each call.
 */
package com.brivivik.whs.util.db;

import android.database.Cursor;

import com.brivivik.whs.app.IMoxiError;

import java.io.IOException;
import java.net.URL;

public interface ISQLiteManager {

	/**
	 * Names which database, or all of them, a query, statement, transaction or existence check is
	 * aimed at.
	 */
	public enum DatabaseSelector {
		DatabaseAll,
		DatabaseEPG,
		DatabaseDVR,
		DatabaseVOD,
		DatabaseLocal
	}

	public Cursor query(DatabaseSelector nUseDatabases, String argQuery);
	public Cursor query(DatabaseSelector nUseDatabases, String argQuery, String[] argSelectionArgs);
	public Cursor query(DatabaseSelector nUseDatabases, String argTable, String argSelection, String[] argSelectionArgs, String argGroupBy);
	public void execSQL(DatabaseSelector nUseDatabases, String argQuery, Object[] argBindArgs);
	public void beginTransaction(DatabaseSelector nUseDatabases);
	public void setTransactionSuccessful(DatabaseSelector nUseDatabases);
	public void endTransaction(DatabaseSelector nUseDatabases);
	public boolean exists(DatabaseSelector nUseDatabases);
	public void resetDatabasesAll(String argIdentity);
	public boolean isLoadingEPG();
	/**
	 * Declared to throw IOException, though an implementation may leave that clause off.
	 */
	public void loadEPG(URL url) throws IOException;
	public void cancelLoadEPG();
	public IMoxiError getLoadEPGError();
	public void loadVOD(URL url);
	public void cancelLoadVOD();
	public IMoxiError getLoadVODError();
	public boolean isLoadingVOD();
	public void onLocaleChanged();
	public boolean setInitalEpgDatabaseName(String argInitalEpgDatabaseName);
	public void reloadEPG(String argNewEpgName);
}

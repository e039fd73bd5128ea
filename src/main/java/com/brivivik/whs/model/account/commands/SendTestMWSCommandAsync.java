/*
 * Runs an ITestMWSCommand's sendTest on an AsyncTask background thread, ignoring execute arguments
 * and always returning null.
 */
package com.brivivik.whs.model.account.commands;

import android.os.AsyncTask;

public class SendTestMWSCommandAsync extends AsyncTask<String, Void, Object[]> {
	private ITestMWSCommand _command;

	public SendTestMWSCommandAsync(ITestMWSCommand command) {
		_command = command;
	}

	@Override
	protected Object[] doInBackground(String... params) {
		_command.sendTest();
		return null;
	}

}

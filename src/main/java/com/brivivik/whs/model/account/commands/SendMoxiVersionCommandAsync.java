/*
 * Runs an IMoxiVersionCommand's sendInfoQuery on an AsyncTask background thread; the execute
 * arguments are ignored and the task's result is always null.
 */
package com.brivivik.whs.model.account.commands;

import android.os.AsyncTask;

public class SendMoxiVersionCommandAsync extends AsyncTask<String, Void, Object[]> {
   private IMoxiVersionCommand _command;

   public SendMoxiVersionCommandAsync(IMoxiVersionCommand command) {
      _command = command;
   }

   @Override
   protected Object[] doInBackground(String... params) {
      _command.sendInfoQuery();
      return null;
   }

}

/*
 * Runs a guide query off the main thread that reads the showings current at the present time into
 * MiniGuideShowing objects. The results go to an observer, first in growing partial batches and
 * then once in full. onPreExecute fetches the guide manager that getDataAndBind later uses for its
 * tuneable checks. doInBackground returns null, so results reach the observer only through these
 * calls, and they run on the worker thread.
 */
package com.brivivik.whs.views.player;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;
import java.util.Date;

public class TaskLoaderMiniGuide extends AsyncTask<Void, Void, Cursor> {
    private static final String TAG = "PlayerFragment";
    private TaskLoaderMiniGuideObserver _observer = null;
    private IGuideManager _guideManager;
    private int _stepLoadingCount = 30;

    @Override
    protected void onPreExecute() {
        _guideManager = GuideManager.getInstance();
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        getDataAndBind();
        return null;
    }

    public void setObserver(TaskLoaderMiniGuideObserver obs) {
        _observer = obs;
    }

    public TaskLoaderMiniGuideObserver getObserver() {
        return _observer;
    }

    public void getDataAndBind() {

        Log.d(TAG, "Running miniguide query");

        ArrayList<MiniGuideShowing> miniGuideShowings = new ArrayList<MiniGuideShowing>();
        // The query takes the current time in whole seconds since the epoch.
        int startTime = (int) (new Date().getTime() / 1000);

        Cursor cursor = GuideManager.getInstance().getCurrentShowingsCursor(startTime);

        if (cursor != null) {
            int count = 0;
            while (cursor.moveToNext()) {
                try {
                    MiniGuideShowing miniGuide = new MiniGuideShowing();
                    miniGuide.bind(cursor);

                    // A row marked tuneable stays tuneable only if its channel details report a
                    // streamable value other than -1; rows not marked tuneable are left as they
                    // are.
                    if (miniGuide.isTuneable()) {
                        miniGuide.setTuneable(_guideManager
                                .getChannelDetails(Integer.valueOf(miniGuide.getStationId()),
                                        miniGuide.getMajorChannelNumber())
                                .getStreamable() != -1);
                    }

                    miniGuideShowings.add(miniGuide);
                    count++;

                    // Deliver partial results in growing steps
                    if ((count % (_stepLoadingCount) == 0) && _observer != null) {
                        _stepLoadingCount += 10;
                        count = 0;
                        _observer.loadStepData(miniGuideShowings);
                    }

                } catch (Exception e) {
                    // A row that fails to bind or check is logged and skipped, and the rest of the
                    // cursor is still read.
                    Log.e(TAG, "Mapping " + e.toString());
                }
            }
            if (_observer != null) {
                _observer.loadFinalData(miniGuideShowings);
            }
            cursor.close();
        }

    }

    public interface TaskLoaderMiniGuideObserver {

        public void loadData(Cursor data);

        public void loadStepData(ArrayList<MiniGuideShowing> data);

        public void loadFinalData(ArrayList<MiniGuideShowing> data);
    }

}

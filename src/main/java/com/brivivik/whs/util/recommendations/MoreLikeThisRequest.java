/*
 * Fetches "more like this" recommendations for one correlation id from a service URL kept in
 * preferences, and turns them into upcoming guide showings. loadData builds the URL and starts the
 * request on a one-shot executor thread. The response arrives in handleResponse, which reads the
 * body as text and hands it to a background task. That task maps each EPG program id to its first
 * future showing, stores the new list in a volatile field that getShowings reads, and broadcasts
 * an update intent that carries the correlation id.
 */
package com.brivivik.whs.util.recommendations;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreLikeThisRequest implements IURLResponseDelegate
{
    private static final String TAG = MoreLikeThisRequest.class.getSimpleName();
    /**
     * Sent both as a URL parameter and as an extra on the update intent, so a listener can tell
     * which instance's list changed.
     */
    private String _correlationId;
    /**
     * getShowings hands out the current list. The parse task swaps in a new one after each load,
     * so a list already handed out never changes.
     */
    private volatile List<IShowing> _moreLikeThisShowings = new ArrayList<IShowing>();

    public MoreLikeThisRequest(String correlationId)
    {
        _correlationId = correlationId;
    }

    public String getCorrelationId()
    {
        return _correlationId;
    }

    /**
     * Returns the initial empty list until a parse succeeds, and never returns null, because the
     * field is only ever set to a new list.
     */
    public List<IShowing> getShowings()
    {
        return _moreLikeThisShowings;
    }

    /**
     * Does nothing when the recommendations URL preference is unset. For example, base U,
     * channelMapId 7 and correlation id abc give U/1?channel_map_id=7&correlation_id=abc.
     */
    public void loadData(String channelMapId)
    {
        // Make the URL for the request
        String urlString = null;
        String url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_recommendations_morelikethis", null);
        if (url != null)
        {
            StringBuilder sb = new StringBuilder(url);
            sb.append("/1");
            sb.append("?channel_map_id=");
            sb.append(channelMapId);
            sb.append("&correlation_id=");
            sb.append(_correlationId);
            urlString = sb.toString();
        }

        // Call the service
        if (urlString != null)
        {
            URLRetryPolicy retryPolicy = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
            final URLRequest request = new URLRequest("recommend.morelikethis", urlString, null,
                    null, new MoreLikeThisRequestDelegate(this), retryPolicy);

            // A fresh single-thread executor runs start off the caller's thread. Calling shutdown
            // right after still lets the queued task run, and then the thread ends.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    request.start();
                }
            });
            scheduler.shutdown();
        }
    }

    @Override
    public void handleResponse(IURLRequestDelegate delegate)
    {
        // Only a 200 response with no error is read; any other response leaves the current list as
        // it is.
        if (delegate.getError() == null && delegate.getStatusCode() == 200)
        {
            Log.d(TAG, "More Like This recommendations load succeeded");

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(delegate.getHttpResponse().getEntity().getContent(), "UTF-8"));
                // readLine strips line terminators, so the body is joined into one string without
                // them, which JSON parsing does not need.
                for (String line = null; (line = br.readLine()) != null;)
                {
                    sb.append(line);
                }

                // Parse response
                String json = sb.toString();
                // Parsing and guide lookups run in the AsyncTask's doInBackground, not on the
                // thread that delivered the response.
                new ParseMoreLikeThisResponseTask().execute(json);
            }
            catch (IOException ex) {
                Log.e(TAG, "handleResponse", ex);
            }
            finally {
                // Closing the reader also closes the response content stream beneath it.
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (IOException ex) {
                        Log.e(TAG, "handleResponse", ex);
                    }
                }
            }
        }
    }

    private class ParseMoreLikeThisResponseTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(params[0]);
                // A missing programs array, or a program with no id or type, throws JSONException.
                // That skips the swap below, but the update intent is still sent.
                JSONArray programArray = jsonObject.getJSONArray("programs");
                // A new list is filled and then swapped in, so a list already handed to an
                // adapter is never changed, and a JSONException partway through keeps the old one.
                List<IShowing> showings = new ArrayList<IShowing>();
                for (int i=0; i<programArray.length(); i++)
                {
                    JSONObject programObj = programArray.getJSONObject(i);
                    String externalId = programObj.getString("id");
                    String type = programObj.getString("type");
                    // Only EPG programs are looked up in the guide; programs of other types add
                    // nothing.
                    if (type.equalsIgnoreCase("EPG"))
                    {
                        Cursor cursor = GuideManager.getInstance().getShowingsWithExternalId(externalId);
                        if (cursor != null)
                        {
                            // Rows are walked in cursor order until the first showing that starts
                            // later than now. Earlier rows are skipped, and a program with no such
                            // row adds nothing.
                            while (cursor.moveToNext())
                            {
                                Showing showing = new Showing();
                                showing.bind(cursor);

                                // Only add the first showing after the current time
                                if (showing.getStartTimeInterval() > System.currentTimeMillis())
                                {
                                    showings.add(showing);
                                    break;
                                }
                            }
                            cursor.close();
                        }
                    }
                }
                // This single volatile write publishes the complete list to threads that call
                // getShowings.
                _moreLikeThisShowings = showings;
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }

            if (LogManager.isDebug())
            {
                Log.d(TAG, "Parsed recommendations size: " + _moreLikeThisShowings.size());
            }

            // Sent after every parse attempt, whether it succeeded or hit a JSON error.
            Intent intent = new Intent("more_like_this_updated");
            intent.putExtra("more_like_this_correlation_id", _correlationId);
            BaseApplication.sendNotification(intent);

            return null;
        }
    }
}

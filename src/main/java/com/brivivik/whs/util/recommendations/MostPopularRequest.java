package com.brivivik.whs.util.recommendations;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.StringUtils;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose state is all static, so every caller shares one country code, one item count and
 * one result list.
 */
public class MostPopularRequest implements IURLResponseDelegate
{
    private static final String TAG = MostPopularRequest.class.getSimpleName();
    private static String _countryCode;
    private static int _itemsCountToRetrieve;
    private static volatile List<IShowing> _mostPopularShowings = new ArrayList<IShowing>();
    private static int _dayOfMonthLastRequest;
    private static String _countryCodeLastRequest;
    private static MostPopularRequest _instance = null;

    /**
     * Each call overwrites the country code and item count, so the latest caller's values apply to
     * any load in progress or later.
     */
    public static MostPopularRequest getInstance(String countryCode, int itemsCount)
    {
        if (_instance == null)
        {
            _instance = new MostPopularRequest();
        }

        _countryCode = countryCode;
        _itemsCountToRetrieve = itemsCount;

        return _instance;
    }

    private MostPopularRequest()
    {
    }

    public String getCountryCode()
    {
        return _countryCode;
    }

    public List<IShowing> getShowings()
    {
        return _mostPopularShowings;
    }

    /**
     * Results are cached per day of month. Requests are made only while the list is empty or the
     * day or country code differs from the last parse. _dayOfMonthLastRequest starts at 0, which never matches a
     * real day.
     */
    public void loadData()
    {
        // If showings were already loaded on the same day as the last request, don't download again, just
        // send the notification again
        if (_mostPopularShowings == null || _mostPopularShowings.size() == 0 ||
            _dayOfMonthLastRequest != Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ||
            (_countryCodeLastRequest == null ? _countryCode != null : !_countryCodeLastRequest.equals(_countryCode)))
        {
            // Make the URL for the request
            String urlString = null;
            String url = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_recommendations_mostpopular",
                    "http://qa.portal.example/recommendations/mostpopular");
            if (url != null)
            {
                StringBuilder sb = new StringBuilder(url);
                sb.append("/1");
                sb.append("?country_code=");
                sb.append(_countryCode);
                urlString = sb.toString();
            }

            // Call the service
            if (urlString != null)
            {
                URLRetryPolicy retryPolicy = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                final URLRequest request = new URLRequest("recommend.mostpopular", urlString, null,
                        null, new MostPopularRequestDelegate(this), retryPolicy);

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
        else if ((_mostPopularShowings != null && _mostPopularShowings.size() > 0))
        {
            Intent intent = new Intent("most_popular_updated");
            intent.putExtra("most_popular_country_code", _countryCode);
            BaseApplication.sendNotification(intent);
        }
    }

    @Override
    public void handleResponse(IURLRequestDelegate delegate)
    {
        if (delegate.getError() == null && delegate.getStatusCode() == 200)
        {
            Log.d(TAG, "Most Popular recommendations load succeeded");

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(delegate.getHttpResponse().getEntity().getContent(), "UTF-8"));
                for (String line = null; (line = br.readLine()) != null;)
                {
                    sb.append(line);
                }

                // Parse response
                String json = sb.toString();
                new ParseMostPopularResponseTask().execute(json);
            }
            catch (IOException ex) {
                Log.e(TAG, "handleResponse", ex);
                Intent intent = new Intent("most_popular_updated");
                intent.putExtra("most_popular_country_code", _countryCode);
                BaseApplication.sendNotification(intent);
            }
            finally {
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
        else
        {
            Log.d(TAG, "Most Popular recommendations not loaded");
            if (delegate.getError() != null)
            {
                Log.d(TAG, delegate.getError().getErrorString());
            }

            // Broadcast on failure too, so listeners stop waiting. The list keeps whatever it held
            // from before.
            Intent intent = new Intent("most_popular_updated");
            intent.putExtra("most_popular_country_code", _countryCode);
            BaseApplication.sendNotification(intent);
        }
    }

    private class ParseMostPopularResponseTask extends AsyncTask<String, Void, Void>
    {
        protected Void doInBackground(String... params)
        {
            // Some series IDs returned by the service may have no showings in the GuideManager DB, so more
            // series IDs than the number of items wanted are queried at a time, and only up to
            // _itemsCountToRetrieve showings are kept.
            List<IShowing> showings = new ArrayList<IShowing>();

            // When EPG is not supported, no ids are collected. The list stays empty and only the
            // broadcast goes out.
            Boolean epgSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false);

            try
            {
                // get the series list or ids
                JSONObject jsonObject = new JSONObject(params[0]);
                JSONArray seriesArray = jsonObject.getJSONArray("series");

                // add all series to array after filtering out non EPG series
                List<String> allSeriesIds = new ArrayList<String>();
                for (int i=0; i<seriesArray.length(); i++)
                {
                    JSONObject serieObj = seriesArray.getJSONObject(i);
                    String externalId = serieObj.getString("id");
                    String type = serieObj.getString("type");
                    // Only "EPG" series are kept, in the order the service returned them.
                    if (type.equalsIgnoreCase("EPG") && epgSupported)
                    {
                        allSeriesIds.add(externalId);
                    }
                }

                // Go in a loop getting showings from the GuideManager DB and checking the number of items found
                // until there's the number of unique showings requested by the user or until the whole list of
                // series ids are processed.
                // Note that a series, if returned by the service but not in the DB, might not be in the results.
                // E.g. If the user wants 10 series, the service returns 12 and only 2 of them are in the DB, 10 shows
                // won't be added to the adapter.
                while (showings.size() < _itemsCountToRetrieve && !allSeriesIds.isEmpty())
                {
                    List<String> subsetOfSeriesIds = new ArrayList<String>();
                    for (int i=0; i<getNumOfSeriesIdPerRequest() && !allSeriesIds.isEmpty(); i++)
                    {
                        // remove(0) takes ids from the front, so batches follow the service's
                        // order.
                        subsetOfSeriesIds.add(allSeriesIds.remove(0));
                    }

                    // This builds a parenthesised, comma-separated list, e.g. ('a','b'), with each
                    // id quoted by sqlEscapeString. While the item count is positive, the batch
                    // holds at least one id, so "()" is not produced here.
                    String seriesIds = "(";
                    if (!subsetOfSeriesIds.isEmpty())
                    {
                        List<String> quotedSeriesIds = new ArrayList<String>();
                        for (String subsetSeriesId : subsetOfSeriesIds)
                        {
                            quotedSeriesIds.add(DatabaseUtils.sqlEscapeString(subsetSeriesId));
                        }
                        seriesIds += StringUtils.join(quotedSeriesIds, ",");
                    }
                    seriesIds += ")";

                    // Get the next showings of these series from the current time on
                    int currentTimeInSeconds = (int)(new Date().getTime() / 1000);
                    Cursor cursor = GuideManager.getInstance().getNextShowingsWithSeriesIds(seriesIds, currentTimeInSeconds, true);
                    // The cursor holds all results; don't assume they are in the order of the series id list
                    HashMap<String, Integer> resultsRowIndexForSeriesId = new HashMap<String, Integer>();

                    // Now get the row index in the cursor for each series id in order to 1) later move the cursor to that row, and
                    // 2) check whether the series ID is in the cursor in the first place
                    if (cursor != null)
                    {
                        // Keyed by alt_series_id. If several rows share a series id, the later row
                        // overwrites the earlier one, so that row is the one bound.
                        int indexOfAltSeriesIdInCursor = cursor.getColumnIndex("alt_series_id");
                        while (cursor.moveToNext())
                        {
                            String thisRowSeriesId = cursor.getString(indexOfAltSeriesIdInCursor);
                            // The row where a series id is returned is stored. The map is also used to find out whether
                            // a series id is in the results.
                            resultsRowIndexForSeriesId.put(thisRowSeriesId, cursor.getPosition());
                        }

                        // Add the requested number of items to the list, stop if the result list is fully populated or the
                        // list of series ids are out
                        for (int i = 0; showings.size() < _itemsCountToRetrieve && i < subsetOfSeriesIds.size(); i++)
                        {
                            String seriesIdWithoutQuotationMarks = subsetOfSeriesIds.get(i);
                            // The map holds raw cursor values, so the id without the quotes from
                            // sqlEscapeString is used for the lookup.
                            Integer indexOfSeriesIdInResultSet = resultsRowIndexForSeriesId.get(seriesIdWithoutQuotationMarks);
                            // !isNull also covers the series ID is in the results
                            if (indexOfSeriesIdInResultSet != null && cursor.moveToPosition(indexOfSeriesIdInResultSet))
                            {
                                Showing showing = new Showing();
                                showing.bind(cursor);
                                showings.add(showing);
                            }
                        }
                        cursor.close();
                    }
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }

            if (LogManager.isDebug())
            {
                Log.d(TAG, "Parsed recommendations size: " + showings.size());
            }

            // Recorded even when parsing failed. An empty list still forces a new request on the
            // next loadData.
            _mostPopularShowings = showings;
            _countryCodeLastRequest = _countryCode;
            _dayOfMonthLastRequest = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            Intent intent = new Intent("most_popular_updated");
            intent.putExtra("most_popular_country_code", _countryCode);
            BaseApplication.sendNotification(intent);

            return null;
        }

        /**
         * The loop compares i against this double. A count of 10 gives 12.0 and takes 12 ids per
         * batch; a count of 3 gives 3.6 and takes 4 ids (i = 0 to 3).
         */
        private double getNumOfSeriesIdPerRequest()
        {
            return 1.2 * _itemsCountToRetrieve;
        }
    }
}

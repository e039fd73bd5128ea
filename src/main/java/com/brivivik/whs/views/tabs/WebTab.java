/*
 * Shows one web page full-screen in a WebView with JavaScript enabled, and hides the activity's
 * action bar. The address must be set through setUrlToShow before the view is created, because
 * onCreateView loads it only once. Links followed inside the page load in the same WebView.
 */
package com.brivivik.whs.views.tabs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;

public class WebTab extends BaseFragment
{
    private static final String TAG = WebTab.class.getSimpleName();

    /**
     * Stays empty unless setUrlToShow is called before onCreateView.
     */
    private String _urlToShow = "";

    public String getUrlToShow()
    {
        return _urlToShow;
    }

    public void setUrlToShow( String _url )
    {
        this._urlToShow = _url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        View rootview = inflater.inflate(R.layout.fragment_web_tab, container, false);

        WebView mWebView = (WebView) rootview.findViewById(R.id.content_layout);
        mWebView.setWebViewClient( new CustomWebClient() );
        /*get the WebSettings first*/
        WebSettings webSettings = mWebView.getSettings();
        /*webSettings are modifiable*/
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl( _urlToShow );
        // Hides the action bar for the whole activity, not just this fragment.
        getActivity().getActionBar().hide();

        return rootview;
    }


    public class CustomWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}

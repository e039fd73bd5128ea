/*
 * A panel that switches between a progress layout and a completion layout with a label, inflated
 * from provider_first_item into this LinearLayout. Every constructor runs init, which leaves the
 * progress layout gone at first. setState chooses the progress display when inProgress is true;
 * otherwise it shows the completion display, whose label text depends on loaded.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;

public class ProviderFirstView extends LinearLayout {

    private static final String TAG = "ProviderFirstView";

    private TextView _swipeLabel;

    private ViewGroup _providerProgressLayout;
    private ViewGroup _providerCompleteLayout;

    public ProviderFirstView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ProviderFirstView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProviderFirstView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's views are added inside this view and inflate
        // returns this view, so the lookups below search its children.
        View v = inflater.inflate(R.layout.provider_first_item, this, true);

        _providerProgressLayout = (LinearLayout) v.findViewById(R.id.ll_provider_progress);
        // Only the progress layout is hidden here. The completion layout keeps the visibility
        // given in the layout file until setState is called.
        _providerProgressLayout.setVisibility(View.GONE);

        _providerCompleteLayout = (LinearLayout) v.findViewById(R.id.ll_provider_complete);
        _swipeLabel = (TextView) v.findViewById(R.id.text_swipe);
    }

    /**
     * inProgress takes precedence: setState(true, true) shows the progress layout and ignores
     * loaded.
     */
    public void setState(boolean inProgress, boolean loaded) {
        if (inProgress) {
            setInProgress();
        } else {
            setLoaded(loaded);
        }
    }

    private void setInProgress() {
        Log.d(TAG, "setInProgress");

        if (_providerProgressLayout != null) {
            _providerProgressLayout.setVisibility(View.VISIBLE);
        }

        if (_providerCompleteLayout != null) {
            _providerCompleteLayout.setVisibility(View.GONE);
        }
    }

    private void setLoaded(boolean result) {
        Log.d(TAG, "setLoaded " + result);

        if (_providerProgressLayout != null) {
            _providerProgressLayout.setVisibility(View.GONE);
        }

        if (_providerCompleteLayout != null) {
            _providerCompleteLayout.setVisibility(View.VISIBLE);
        }

        if (_swipeLabel != null) {
            // The completion layout is shown either way. Only the label changes: select_provider
            // when result is true, no_providers when it is false.
            if (result) {
                _swipeLabel.setText(R.string.select_provider);
            } else {
                _swipeLabel.setText(R.string.no_providers);
            }
        }
    }
}

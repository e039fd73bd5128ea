/*
 * Holds a mutable snapshot of an overlay's spinner filter and its HD, favorites and streaming
 * flags, so they can be restored when the overlay's view is rebuilt.
 */
package com.brivivik.whs.views.overlays;

import com.brivivik.whs.util.db.ShowingFilter;

public class FilterOptionsValue {

    /**
     * The filter stays null until set, and all three flags start false. FilterOptionsOverlay
     * copies the flags into boolean fields when restoring.
     */
    private ShowingFilter _filter           = null;
    private Boolean       _isHDOnly         = false;
    private Boolean       _isFavoritesOnly  = false;
    private boolean       _isStreamingOnly  = false;

    public FilterOptionsValue() {
    }

    public ShowingFilter get_filter() {
        return this._filter;
    }

    public void set_filter(ShowingFilter _filter) {
        this._filter = _filter;
    }

    public Boolean get_isHDOnly() {
        return this._isHDOnly;
    }

    public void set_isHDOnly(Boolean _isHDOnly) {
        this._isHDOnly = _isHDOnly;
    }

    public Boolean get_isFavoritesOnly() {
        return this._isFavoritesOnly;
    }

    public void set_isFavoritesOnly(Boolean _isFavoritesOnly) {
        this._isFavoritesOnly = _isFavoritesOnly;
    }

    public boolean get_isStreamingOnly() {
        return this._isStreamingOnly;
    }

    public void set_isStreamingOnly(Boolean _isStreamingOnly) {
        this._isStreamingOnly = _isStreamingOnly;
    }

}

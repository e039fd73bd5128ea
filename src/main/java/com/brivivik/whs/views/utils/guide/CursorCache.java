package com.brivivik.whs.views.utils.guide;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds all cursors that are constructed through runtime. Also
 * holds the position that they should be reopened to.
 */
public class CursorCache {
    /**
     * SparseArray keeps keys in ascending order, and clearDataAfter and clearDataBefore rely on
     * that to stop early. An entry can have a null cursor and still carry position, stale and
     * pending state.
     */
    private SparseArray<CursorData> _cursorMap = new SparseArray<>();

    public CursorCache() {
    }

    /**
     * For an existing key, the previous cursor is closed and replaced, and the stale flag is
     * cleared.
     */
    public void putCursor(int key, Cursor cursor) {
        CursorData data = _cursorMap.get(key);
        if (null == data) {
            // A null cursor for a new key is ignored.
            if (null != cursor) {
                // New entries start at position -1, not stale and pending.
                CursorData newData = new CursorData(key, -1, cursor);
                _cursorMap.put(key, newData);
            }
        } else {
            data.setCursor(cursor);
            data.setStale(false);
        }
    }

    /**
     * Returns null for unknown keys and for cursors that have been closed.
     */
    public Cursor getCursor(int key) {
        CursorData data = _cursorMap.get(key);
        if (data == null) {
            // Key does not exist
            return null;
        } else {
            return data.getCursor();
        }
    }

    /**
     * Also closes the cursor to be removed
     */
    public void clearData(int key) {
        int index = _cursorMap.indexOfKey(key);
        if (index >= 0) {
            CursorData data = _cursorMap.valueAt(index);
            // Close the cursor
            if (data != null) {
                data.setCursor(null);
            }
        }

        // Removing a missing key does nothing.
        _cursorMap.remove(key);
    }

    /**
     * If the list index does not have an existing object then
     * create a new one with a cursor of null
     */
    public void putCursorPosition(int key, int position) {
        CursorData data = _cursorMap.get(key);
        if (data == null) {
            // A position-only entry stays pending until setLoadPending or clearPending is called.
            CursorData newData = new CursorData(key, position, null);
            _cursorMap.put(key, newData);
        } else {
            data.setPosition(position);
        }
    }

    public int getCursorPosition(int key) {
        CursorData data = _cursorMap.get(key);
        if (data == null) {
            // -1 means no saved position, the same value entries created by putCursor start with.
            return -1;
        } else {
            return data.getPosition();
        }
    }

    public boolean isCursorStale(int key) {
        CursorData data = _cursorMap.get(key);
        if (data == null) {
            return false;
        } else {
            return data.isStale();
        }
    }

    public void setCursorStale(int key, boolean isStale) {
        CursorData data = _cursorMap.get(key);
        if (data == null) {
            // create a new index, but we probably shouldnt be doing this
            data = new CursorData(key, -1, null);
            _cursorMap.put(key, data);
        }
        data.setStale(isStale);
    }

    public boolean isLoadPending(int key) {
        CursorData data = _cursorMap.get(key);
        if (data == null) {
            return false;
        } else {
            return data.isPending();
        }
    }

    public void setLoadPending(int key, boolean isLoadPending) {
        CursorData data = _cursorMap.get(key);
        if (data == null) {
            // create a new index, but we probably shouldnt be doing this
            data = new CursorData(key, -1, null);
            _cursorMap.put(key, data);
        }
        data.setPending(isLoadPending);
    }

    public int getCount() {
        return _cursorMap.size();
    }

    public void clear() {
        for (int i = 0; i < _cursorMap.size(); i++) {
            CursorData data = _cursorMap.valueAt(i);
            if (data != null) {
                data.setCursor(null);
            }
        }
        // Cursors are closed before the map is emptied, so none are left open without a reference.
        _cursorMap.clear();
    }

    public void markCursorsStale() {
        for (int i = 0; i < _cursorMap.size(); i++) {
            CursorData data = _cursorMap.valueAt(i);
            if (data != null) {
                data.setStale(true);
            }
        }
    }

    public void clearPending() {
        for (int i = 0; i < _cursorMap.size(); i++) {
            CursorData data = _cursorMap.valueAt(i);
            if (data != null) {
                data.setPending(false);
            }
        }
    }

    public boolean hasCursors() {
        for (int i = 0; i < _cursorMap.size(); i++) {
            CursorData data = _cursorMap.valueAt(i);
            if (data != null && data.getCursor() != null) {
                return true;
            }
        }
        return false;
    }

    public void setCursorsNull() {
        for (int i = 0; i < _cursorMap.size(); i++) {
            CursorData data = _cursorMap.valueAt(i);
            if (data != null) {
                data.setCursor(null);
            }
        }
    }

    /**
     * Closes and removes every cursor except the one for the given key.
     *
     * @param notToRemove Key of cursor to preserve
     */
    public void clearDataOtherThan(int notToRemove) {
        // Walks from the end so that removals never shift entries that have not been visited yet.
        for (int i = _cursorMap.size() - 1; i >= 0; i--) {
            int key = _cursorMap.keyAt(i);
            if (key != notToRemove) {
                CursorData data = _cursorMap.get(key);
                if (data != null) {
                    data.setCursor(null);
                }
                _cursorMap.remove(key);
            }
        }
    }

    /**
     * Clear data and return the list of associated keys whose cursors were invalidated.
     *
     * @return List whose size may be zero
     */
    public List<Integer> clearDataAll() {
        List<Integer> affectedIndexes = new ArrayList<>();

        // Entries are kept with their positions. Keys are returned highest first.
        for (int i = _cursorMap.size() - 1; i >= 0; i--) {
            int key = _cursorMap.keyAt(i);
            CursorData data = _cursorMap.get(key);
            if (data != null) {
                data.setCursor(null);
                data.setStale(true);
                affectedIndexes.add(key);
            }
        }

        return affectedIndexes;
    }

    /**
     * Mark all keys greater than Id stale.
     *
     * @return Returns list of keys affected
     */
    public List<Integer> clearDataAfter(int currentId) {
        List<Integer> affectedIndexes = new ArrayList<>();

        for (int i = _cursorMap.size() - 1; i >= 0; i--) {
            int key = _cursorMap.keyAt(i);
            // Keys ascend, so the first key not above currentId ends the scan. For example, with
            // keys 1, 3, 5 and currentId 3, only 5 is affected.
            if (key > currentId) {
                CursorData data = _cursorMap.get(key);
                if (data != null) {
                    data.setCursor(null);
                    data.setStale(true);
                    affectedIndexes.add(key);
                }
            } else {
                break;
            }
        }
        return affectedIndexes;
    }

    /**
     * Mark all keys less than Id stale.
     *
     * Stops as soon as it encounters key 0 or a key not less than Id.
     *
     * @return Returns list of keys affected
     */
    public List<Integer> clearDataBefore(int currentId) {
        List<Integer> affectedIndexes = new ArrayList<>();

        for (int i = 0; i < _cursorMap.size(); i++) {
            int key = _cursorMap.keyAt(i);
            // Walks in ascending order, so the returned keys are lowest first. A key equal to
            // currentId is left untouched.
            if(key == 0 || key >= currentId) {
                break;
            } else {
                CursorData data = _cursorMap.get(key);
                if (data != null) {
                    data.setCursor(null);
                    data.setStale(true);
                    affectedIndexes.add(key);
                }
            }
        }

        return affectedIndexes;
    }

    /**
     * Per-key state: a cursor plus a saved position and stale and pending flags.
     */
    private static class CursorData {
        private Cursor _cursor;
        private int _position;
        private boolean _isStale = false;
        private boolean _isPending = true;

        private CursorData(int id, int position, Cursor c) {
            _position = position;
            _cursor = c;
        }

        public boolean isPending() {
            return _isPending;
        }

        public void setPending(boolean isPending) {
            _isPending = isPending;
        }

        public Cursor getCursor() {
            // A cursor closed elsewhere counts as absent, so getCursor and hasCursors skip it.
            if(_cursor != null && _cursor.isClosed()) {
                return null;
            }
            return _cursor;
        }

        /**
         * Passing null simply closes the current cursor. Close failures are ignored, so the new
         * cursor is always stored.
         */
        public void setCursor(Cursor cursor) {
            if (_cursor != null) {
                try {
                    _cursor.close();
                } catch (Exception ex) {}
            }
            _cursor = cursor;
        }

        public boolean isStale() {
            return _isStale;
        }

        public void setStale(boolean isStale) {
            _isStale = isStale;
        }

        public int getPosition() {
            return _position;
        }

        public void setPosition(int position) {
            _position = position;
        }
    }

}

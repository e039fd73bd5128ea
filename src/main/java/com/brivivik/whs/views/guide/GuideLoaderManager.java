package com.brivivik.whs.views.guide;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.brivivik.whs.views.utils.guide.CursorCache;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Process-wide LoaderManager of the guide. Loaders, and the CursorCaches of the guide handlers,
 * outlive the guide fragment; a re-created fragment binds its new callbacks through initLoader.
 * Results reach the callbacks on the main thread while started (doStart until doRetain); results
 * that arrive in between are delivered on the next doStart. The broadcasts caught by
 * GuideLoaderManagerReceiver are passed on to the IGuideEventListener.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class GuideLoaderManager extends LoaderManager {
    private static GuideLoaderManager s_instance;

    private final SparseArray<LoaderInfo> _loaders = new SparseArray<>();
    private final SparseArray<CursorCache> _cursorCaches = new SparseArray<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private IGuideEventListener _listener;
    private boolean _isStarted = false;

    public static synchronized GuideLoaderManager getInstance() {
        if (s_instance == null) {
            s_instance = new GuideLoaderManager();
        }
        return s_instance;
    }

    private GuideLoaderManager() {
        // The receiver registers itself and calls the handle* methods below.
        new GuideLoaderManagerReceiver();
    }

    /**
     * One loader with its callbacks and its latest result. A loader replaced by restartLoader is
     * kept as _previous until the new one has delivered, because the callbacks still show its data.
     */
    private class LoaderInfo implements Loader.OnLoadCompleteListener, Runnable {
        final Loader _loader;
        LoaderCallbacks _callbacks;
        LoaderInfo _previous;
        Object _data;
        boolean _hasData;
        boolean _isDelivered;

        LoaderInfo(Loader loader, LoaderCallbacks callbacks) {
            _loader = loader;
            _callbacks = callbacks;
        }

        @Override
        public void onLoadComplete(Loader loader, Object data) {
            _data = data;
            _hasData = true;
            _isDelivered = false;
            // Delivered at once, because a CursorLoader closes its older cursor right after this.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                run();
            } else {
                _handler.post(this);
            }
        }

        /**
         * Delivers the latest result once, if this loader is still the current one for its id.
         */
        @Override
        public void run() {
            if (!_isStarted || !_hasData || _isDelivered || _loaders.get(_loader.getId()) != this) {
                return;
            }
            _isDelivered = true;
            _callbacks.onLoadFinished(_loader, _data);
            if (_previous != null) {
                _previous.destroy();
                _previous = null;
            }
        }

        void destroy() {
            _loader.unregisterListener(this);
            _loader.reset();
        }
    }

    @Override
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        LoaderInfo info = _loaders.get(id);
        if (info == null) {
            return startLoader(id, args, callback, null);
        }
        // An existing loader is bound to the new callbacks, which get its data again (posted, so
        // not before the caller has returned).
        info._callbacks = callback;
        info._isDelivered = false;
        _handler.post(info);
        return info._loader;
    }

    @Override
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        LoaderInfo old = _loaders.get(id);
        LoaderInfo previous = null;
        if (old != null) {
            // The newest loader with data is kept until the new one delivers; the other is dropped.
            if (old._hasData) {
                previous = old;
                if (old._previous != null) {
                    old._previous.destroy();
                    old._previous = null;
                }
            } else {
                previous = old._previous;
                old.destroy();
            }
        }
        return startLoader(id, args, callback, previous);
    }

    private Loader startLoader(int id, Bundle args, LoaderCallbacks callback, LoaderInfo previous) {
        LoaderInfo info = new LoaderInfo(callback.onCreateLoader(id, args), callback);
        info._previous = previous;
        _loaders.put(id, info);
        info._loader.registerListener(id, info);
        info._loader.startLoading();
        return info._loader;
    }

    /**
     * As in the platform, onLoaderReset is called only when the callbacks show a loader's data.
     * The stacked onLoaderReset removes from the handlers' set of active ids, so their stopLoaders
     * iterates a copy of that set while destroying them.
     */
    @Override
    public void destroyLoader(int id) {
        LoaderInfo info = _loaders.get(id);
        if (info == null) {
            return;
        }
        _loaders.remove(id);
        if (info._isDelivered) {
            info._callbacks.onLoaderReset(info._loader);
        } else if (info._previous != null && info._previous._isDelivered) {
            info._callbacks.onLoaderReset(info._previous._loader);
        }
        if (info._previous != null) {
            info._previous.destroy();
        }
        info.destroy();
    }

    @Override
    public <D> Loader<D> getLoader(int id) {
        LoaderInfo info = _loaders.get(id);
        return info == null ? null : info._loader;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        for (int i = 0; i < _loaders.size(); i++) {
            LoaderInfo info = _loaders.valueAt(i);
            writer.println(prefix + "#" + _loaders.keyAt(i) + " hasData=" + info._hasData + " delivered=" + info._isDelivered);
            info._loader.dump(prefix + "  ", fd, writer, args);
        }
    }

    public void doStart() {
        _isStarted = true;
        for (int i = 0; i < _loaders.size(); i++) {
            _handler.post(_loaders.valueAt(i));
        }
    }

    /**
     * Loaders keep running while the guide is stopped; their results are held back.
     */
    public void doRetain() {
        _isStarted = false;
    }

    public CursorCache getCursorCache(int id) {
        return _cursorCaches.get(id);
    }

    public void putCursorCache(int id, CursorCache cursorCache) {
        _cursorCaches.put(id, cursorCache);
    }

    public void setGuideEventListener(IGuideEventListener listener) {
        _listener = listener;
    }

    public void handleLoadComplete() {
        if (_listener != null) {
            _listener.guideReloadAll(true);
        }
    }

    public void handleMoxiLinupUpdate() {
        if (_listener != null) {
            _listener.guideReloadChannelList();
        }
    }

    public void handleDvrUpdate() {
        if (_listener != null) {
            _listener.guideReloadChannels();
        }
    }

    public void handleParentalControlsStatus() {
        if (_listener != null) {
            _listener.guideReloadChannels();
        }
    }

    public void handleAccountActivate() {
        if (_listener != null) {
            _listener.guideActivate();
        }
    }

    /**
     * The EPG data goes away with the account: every loader is destroyed and every cached cursor
     * closed.
     */
    public void handleAccountDeautorize() {
        while (_loaders.size() > 0) {
            destroyLoader(_loaders.keyAt(0));
        }
        for (int i = 0; i < _cursorCaches.size(); i++) {
            _cursorCaches.valueAt(i).clear();
        }
    }
}

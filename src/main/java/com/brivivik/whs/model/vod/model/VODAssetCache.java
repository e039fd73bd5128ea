package com.brivivik.whs.model.vod.model;

import android.util.LruCache;

/**
 * Manages an LRU cache of In memory VOD Assets.
 *
 */
public class VODAssetCache extends LruCache<String, VODAsset> {
	
	/**
	 * maxSize counts entries, because sizeOf is not overridden.
	 */
	public VODAssetCache(int maxSize) {
		super(maxSize);
	}
	
	@Override
	protected void entryRemoved(boolean evicted, String key, VODAsset oldValue,
			VODAsset newValue) {
		// This also runs when put replaces an entry or remove drops one, so every asset that
		// leaves the cache is closed.
		if (oldValue != null) {
			/*
			 * The LRU cache will remove old assets when the maxSize is reached
			 * Calling this will force a close on the asset, invalidating the object
			 * removing cursors and closing databases
			 */
			oldValue.close();
		}
		
		super.entryRemoved(evicted, key, oldValue, newValue);
	}
}

/*
 * Category node of the VOD catalog, filled either from a cursor row or from just a name. The
 * parent link is stored as an id and resolved lazily through VODManager, child lists are built by
 * addChildCategory and kept in ordinal order, and find walks the tree depth-first by identity. The
 * first getAssets call queries the category and remembers the returned identities, so later calls
 * fetch by those ids instead.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.model.vod.VODManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class VODCategory implements IVODCategory {

	public static final String DB_ALIAS_CATEGORY_ID = "cat_id";
	public static final String DB_ALIAS_CATEGORY_NAME = "cat_name";
	public static final String DB_ALIAS_CATEGORY_IS_LEAF = "cat_is_leaf";
	public static final String DB_ALIAS_CATEGORY_SERVICE_ID = "cat_service_id";
	public static final String DB_ALIAS_CATEGORY_CHANNEL_NUMBER = "cat_channel_number";
	public static final String DB_ALIAS_CATEGORY_PARENT_ID = "cat_parent_id";
	public static final String DB_ALIAS_CATEGORY_ICON_SMALL = "cat_icon_small";
	public static final String DB_ALIAS_CATEGORY_ICON_MEDIUM = "cat_icon_medium";
	public static final String DB_ALIAS_CATEGORY_FULL_PATH = "cat_full_path";
	public static final String DB_ALIAS_CATEGORY_TYPE = "cat_type";
	public static final String DB_ALIAS_CATEGORY_QUERY = "cat_query";
	public static final String DB_ALIAS_CATEGORY_NUM_ASSETS = "cat_number_assets";
	public static final String DB_ALIAS_CATEGORY_NUM_CATEGORIES = "cat_number_categories";
	public static final String DB_ALIAS_CATEGORY_SEACHANGE_CONTEXT_ID = "cat_seachange_context_id";
	public static final String DB_ALIAS_CATEGORY_SERVICE_TYPE = "cat_service_type";
	public static final String DB_ALIAS_CATEGORY_ORDINAL = "cat_ordinal";
	public static final String DB_ALIAS_CATEGORY_PROMOTION = "cat_promotion";

	public static final String CATEGORY_TYPE_MCAT = "mcat";
	public static final String CATEGORY_TYPE_VCAT = "vcat";
	public static final String CATEGORY_TYPE_RAW = "raw";
	
	/**
	 * Ascending by ordinal through subtraction: ordinals 3 and 1 compare as 2, which puts the
	 * ordinal-1 category first.
	 */
	public static Comparator<IVODCategory> OrdinalSort = new Comparator<IVODCategory>() {
		@Override
		public int compare(IVODCategory category1, IVODCategory category2) {
			return category1.getOrdinal() - category2.getOrdinal();
		}
	};

	protected String _identity;
	
	protected String _name;
	
	protected  boolean _isLeaf;
	
	protected String _serviceId;
	
	protected IVODService _service;
	
	protected int _channelNumber;
	
	protected String _parentCategoryId;
	
	protected IVODCategory _parentCategory;
	
	protected String _iconSmall;
	
	protected String _iconMedium;
	
	protected String _fullPath;
	
	protected String _type;
	
	protected String _query;
	
	protected int _numberAssets;
	
	protected int _numberCategories;
	
	protected int _contextId;
	
	protected IVODService.EVODServiceType _serviceType;
	
	/**
	 * Identities of the assets from the last category query; null means nothing is cached yet and
	 * getAssets must query the category.
	 */
	protected List<String> _assetIds;
	
	/**
	 * Stays null until the first addChildCategory, so getChildCategories returns null rather than
	 * an empty list for a category with no children.
	 */
	protected List<IVODCategory> _childCategories;
	
	protected int _ordinal;
	
	protected boolean _promotion;
	
	/**
	 * Builds a category in code as a leaf with no assets and no identity, so find can only ever
	 * return one of its children; its parent, service and ids stay null.
	 */
	public VODCategory(String name) {
		_name = name;
		_isLeaf = true;
		_numberAssets = 0;
	}
	
	public VODCategory(Cursor cursor) {
		bind(cursor);
	}
	
	@Override
	public void bind(Cursor cursor) {
		_identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ID));
		_name = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_NAME));
		// Any non-zero value means true; the promotion flag below follows the same rule.
		_isLeaf = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_IS_LEAF)) == 0 ? false : true;
		_channelNumber = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_CHANNEL_NUMBER));
		_parentCategoryId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_PARENT_ID));
		_iconSmall = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ICON_SMALL));
		_iconMedium = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ICON_MEDIUM));
		_fullPath = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_FULL_PATH));
		_type = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_TYPE));
		_query = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_QUERY));
		_numberAssets = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_NUM_ASSETS));
		_numberCategories = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_NUM_CATEGORIES));
		_contextId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_SEACHANGE_CONTEXT_ID));
		// Unknown service type codes fall back to TVOD through EVODServiceType.get.
		_serviceType = IVODService.EVODServiceType.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_SERVICE_TYPE)));
		_serviceId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_SERVICE_ID));
		_ordinal = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ORDINAL));
		_promotion = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_PROMOTION)) == 0 ? false : true;
		// Links and cached asset ids are cleared on every bind, so a rebound object keeps nothing
		// from its previous row; they are restored lazily or by the caller.
		_parentCategory = null;
		_service = null;
		_childCategories = null;
		_assetIds = null;
	}

	@Override
	public String getIdentity() {
		return _identity;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean isLeaf() {
		return _isLeaf;
	}

	@Override
	public String getServiceId() {
		return _serviceId;
	}

	@Override
	public IVODService getService() {
		return _service;
	}
	
	@Override
	public void setService(IVODService service) {
		_service = service;
	}

	@Override
	public int getChannelNumber() {
		return _channelNumber;
	}

	@Override
	public String getParentCategoryId() {
		return _parentCategoryId;
	}

	@Override
	public void setParentCategory(IVODCategory category) {
		// Sets the id together with the object so that getParentCategory and getParentCategoryId
		// agree; null clears both.
		_parentCategory = category;
		if (category == null) {
			_parentCategoryId = null;
		} else {
			_parentCategoryId = category.getIdentity();
		}
	}
	
	@Override
	public IVODCategory getParentCategory() {
		// Resolved through VODManager and cached; if the lookup returns null, the field stays null
		// and the next call tries again.
		if (_parentCategory == null && _parentCategoryId != null) {
			_parentCategory = VODManager.getInstance().getCategory(_parentCategoryId);
		}
		return _parentCategory;
	}

	@Override
	public String getIconSmall() {
		return _iconSmall;
	}

	@Override
	public String getIconMedium() {
		return _iconMedium;
	}

	@Override
	public String getFullPath() {
		return _fullPath;
	}

	@Override
	public String getType() {
		return _type;
	}

	@Override
	public String getQuery() {
		return _query;
	}

	@Override
	public int getNumberAssets() {
		return _numberAssets;
	}

	@Override
	public int getNumberCategories() {
		return _numberCategories;
	}
	
	@Override
	public int getContextId() {
		return _contextId;
	}

	@Override
	public IVODService.EVODServiceType getServiceType() {
		return _serviceType;
	}

	@Override
	public int getOrdinal() {
		return _ordinal;
	}
	
	@Override
	public boolean getPromotion() {
		return _promotion;
	}

	@Override
	public void addChildCategory(IVODCategory category) {
		// Created lazily, and the whole list is re-sorted after every add so it stays in ordinal
		// order: adding ordinal 2 to [1, 3] gives [1, 2, 3]. Equal ordinals keep their insertion
		// order because the sort is stable.
		if (_childCategories == null) {
			_childCategories = new ArrayList<IVODCategory>(1);
		}
		_childCategories.add(category);
		Collections.sort(_childCategories, OrdinalSort);
	}
	
	@Override
	public List<IVODAsset> getAssets() {
		List<IVODAsset> assets = null;
		if (_assetIds != null) {
			// Both paths pass the current time from GregorianCalendar.getInstance. Once ids are
			// cached, later calls fetch by those ids and do not run the category query again.
			assets =  VODManager.getInstance().getCategoryAssetsForIds(_assetIds, GregorianCalendar.getInstance());
		} else {
			assets =  VODManager.getInstance().getCategoryAssets(this, GregorianCalendar.getInstance());
			// Records the returned identities for the next call; a null result leaves _assetIds
			// null, so the category query runs again next time.
			assetIdsFromAssets(assets);
		}
		
		return assets;
	}

	@Override
	public List<IVODCategory> getChildCategories() {	
		return _childCategories;
	}
	
	@Override
	public IVODCategory find(IVODCategory category) {
		// Checks this node first, then searches the children depth-first and returns the first
		// match. The argument's identity must be non-null, or contentEquals throws.
		if (_identity != null && category.getIdentity().contentEquals(_identity)) {
			return this;
		}
		if (_childCategories != null) {
			for (IVODCategory child : _childCategories) {
				IVODCategory found = child.find(category);
				if (found != null) {
					return found;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Rebuilds the id list from scratch in the same order as the assets; a null list clears the
	 * cache.
	 */
	public void assetIdsFromAssets(List<IVODAsset> assets) {
		if (assets == null) {
			_assetIds = null;
		} else {
			_assetIds = new ArrayList<String>(assets.size());
			for (IVODAsset asset : assets) {
				_assetIds.add(asset.getIdentity());
			}
		}
	}

	/**
	 * Nothing to release here, unlike assets, which hold cursors.
	 */
	@Override
	public void close() {
		// categories should not need to close
	}
}

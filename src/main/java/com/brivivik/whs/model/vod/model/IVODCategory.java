/*
 * Contract for a node in a VOD category tree bound from a database row. Parent and child links are
 * attached after binding through setParentCategory and addChildCategory, and find searches the
 * subtree by identity. Assets are loaded on demand through getAssets, and the service object is
 * attached separately from the service id through setService.
 */
package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.IBindable;

import java.util.List;

/**
 * This is a high level class representing a VOD category offered by a service.
 * This may be bound directly to the database
 * 
 *
 */
public interface IVODCategory extends IBindable {

	public String getIdentity();
	
	public String getName();
	
	public boolean isLeaf();
	
	public String getServiceId();
	
	public IVODService getService();
	
	public void setService(IVODService service);
	
	public int getChannelNumber();
	
	public String getParentCategoryId();
	
	public void setParentCategory(IVODCategory category);
	public IVODCategory getParentCategory();
	
	public void addChildCategory(IVODCategory category);
	
	public String getIconSmall();
	
	public String getIconMedium();
	
	public String getFullPath();
	
	public String getType();
	
	public String getQuery();
	
	public int getNumberAssets();
		
	public int getNumberCategories();
	
	public int getContextId();
	
	public IVODService.EVODServiceType getServiceType();
	
	public int getOrdinal();
	
	public boolean getPromotion();
	
	public List<IVODAsset> getAssets();
	
	public List<IVODCategory> getChildCategories();
	
	public IVODCategory find(IVODCategory category);
	
	public void close();
}

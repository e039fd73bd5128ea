/*
 * Describes a category tree in which each category has a label, an optional parent, child
 * categories and an image, and the container gives flat, by-identity, sorted and root-only views.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.graphics.Bitmap;

import com.brivivik.whs.model.guide.protocols.IBindable;

import java.util.List;
import java.util.Map;

public interface IGuideCategories {

    /** \interface IGuideCategory
     * \brief category API
     */
    interface IGuideCategory extends IBindable {
        String getLabel();
        IGuideCategory getParentCategory();
        /**
         * Setting a parent and adding a child are separate calls, so building a link needs both,
         * as GuideCategories does when it loads.
         */
        void setParentCategory( IGuideCategory parent );

        List<IGuideCategory> getCategories();
        void addCategory( IGuideCategory category );

        String getDescription( String indentation );
        Bitmap getImage();
        void setImage( Bitmap image );

    }
    List<IGuideCategory> getCategories();
    Map<String, IGuideCategory> getCategoriesByIdentity();
    /** \brief
     *
     * \return sorted list of categories
     */
    List<IGuideCategory> getSortedCategories();
    List<IGuideCategory> getRootCategories();

}

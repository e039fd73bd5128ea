package com.brivivik.whs.model.guide;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

/** \interface guide label and image factory
 * \ingroup GuideDisplay
 * \note the image keys are keyed off of the image filename
 */
public interface IGuideLabels {


    /** access type value system list
     *
     * @return access type list
     */
    List<List<String>> getAccessTypes();

	/** \enum GuideValueSystems
     * \brief the value systems supported by the guide
	 */
	enum GuideValueSystems {
		/**
		 * Constants are reached by ordinal as well as by name, so adding one in the middle shifts
		 * the ordinal of every constant after it.
		 */
		GUIDE_VALUE_TV_RATING,		//!< television ratings
		GUIDE_VALUE_MPAA_RATING,	//!< movie ratings (motion picture association of america)
		/**
		 * Colour value system. This is the only constant here with no description of its own.
		 */
		GUIDE_VALUE_COLOR,
		GUIDE_VALUE_ROLE,			//!< cast roles (Actor, Director, etc)
        GUIDE_VALUE_PREMIERE        //!< Premiere types
    }

    /** \brief category label images
     *
     * @return the category labels by name
     */
    Map<String, Bitmap> getCategoryLabels();

    /** \brief category images
     *
     * @return the category images by name
     */
    Map<String, Bitmap> getCategoryImageFiles();

	// top level accessors
    /** \brief the default category image
     * \return the default category image
     */
    Bitmap getDefaultCategoryImage();
    /** \brief category image by name
     *
     * \param categoryName the category name
     * \return the category image
     */
    Bitmap categoryImage(String categoryName);
	/** \brief star rating image by number
	 *
	 * \param starRating the star rating value
	 * \return the star rating image
	 */
    Bitmap starImage(int starRating);
    /** \brief the star rating images
     * \return order dependent list of star rating images
     */
    List<Bitmap> getStarRatingImages();
    /** \brief
     *
     * \return the live title
     */
    String getLiveTitle();
    /** \brief
     *
     * \return the first airing title
     */
    String getFirstAiringTitle();

}

/*
 * Genre lookup in which each genre binds from a cursor and has a label; the container lists the
 * genres or maps them by identity.
 */
package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.guide.protocols.IBindable;

import java.util.List;
import java.util.Map;

public interface IGuideGenres {

    /** \interface IGuideGenre
     * \brief guide genre API
     */
    interface IGuideGenre extends IBindable {
        String getLabel();
    }

    List<IGuideGenre> getGenres();
    Map<String, IGuideGenre> getGenresByIdentity();
}

/*
 * Declares the metadata a DVR program carries on top of the guide program base and the DVR root
 * identity. This covers programming type, title and episode number, integer MPAA and star ratings,
 * series ID and cast and crew. Titles and the description also come in separate sortable and
 * searchable forms. Each property is a getter and setter pair.
 */
package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;

public interface IDVRProgram extends IProgramBase, IDVRRoot {

    EProgrammingType getType();
    void setType(EProgrammingType type);

    String getTitle();
    void setTitle(String title);

    String getEpisodeNumber();
    void setEpisodeNumber(String episodeNumber);

    int getMpaaRating();
    void setMpaaRating(int mpaaRating);

    int getStarRating();
    void setStarRating(int starRating);

    String getSortableTitle();
    void setSortableTitle(String sortableTitle);

    String getSearchableTitle();
    void setSearchableTitle(String searchableTitle);

    String getSortableEpisodeTitle();
    void setSortableEpisodeTitle(String sortableEpisodeTitle);

    String getSearchableEpisodeTitle();
    void setSearchableEpisodeTitle(String searchableEpisodeTitle);

    String getSearchableDescription();
    void setSearchableDescription(String searchableDescription);

    String getSeriesID();
    void setSeriesID(String seriesID);

    ICastCrewBase getCastCrew();
    void setCastCrew(ICastCrewBase castCrew);
}

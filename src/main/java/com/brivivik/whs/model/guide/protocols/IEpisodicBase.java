/*
 * Exposes a title and an episode title in display, searchable and sortable forms, along with the
 * showings that air this item.
 */
package com.brivivik.whs.model.guide.protocols;

import java.util.List;

public interface IEpisodicBase extends IBindable {
	List<? extends IShowingBase> getShowings();
	String getEpisodeTitle();
	String getSearchableTitle();
	String getSortableEpisodeTitle();
	String getSearchableEpisodeTitle();
	int getShowingsCount();
	String getSortableTitle();
	String getTitle();
}

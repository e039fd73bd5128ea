package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.guide.protocols.IEpisodicBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;
import java.util.Map;

/**
 * A collection of programs held in a map keyed by string. count() reports the current number of
 * programs.
 */
public interface IProgramSet extends IEpisodicBase {
	/** \interface IProgramSet
	 * \brief A collection of program objects
	 */
	
	/** \brief add the program to the collection
	 * 
	 * \param the program to add
	 */
	void addProgram( IProgramBase program );
	
	/** \brief get the programs in the collection
	 * 
	 * \return the programs
	 */
	Map<String, IProgramBase> getPrograms();	
	/** \brief the current count
	 * \return current count
	 */
	int count();

    /**
     * Showings for the set, as base showing types rather than IShowing.
     */
    List<IShowingBase> getShowings();
}

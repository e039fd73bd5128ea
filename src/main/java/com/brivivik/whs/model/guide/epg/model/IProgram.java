package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.List;
import java.util.Set;

/**
 * A program with its showings, airing stations, advisories and series.
 */
public interface IProgram extends IProgramBase {
	/** \interface IProgram
	 * \brief Program API
	 */
		
	/** \struct SAdvisoryFlags
	 * \brief the advisory flags for selected fields
	 */
    class SAdvisoryFlags {
        /**
         * Raw advisory value passed to the constructor. The public fields below are separate from
         * it, so changing them never alters getValue.
         */
        private int _value;						//!< value
        /**
         * Every flag field starts at 1 and none is computed from the constructor value.
         */
        public int publicoGeneral = 1;			//!< publicoGeneral
        public int adults = 1;					//!< adults
        public int mildViolence = 1;			//!< mildViolence
        public int violence = 1;				//!< violence
        public int nudity = 1;					//!< nudity
        public int briefNudity = 1;			//!< briefNudity
        public int graphicNudity = 1;			//!< graphicNudity
        public int language = 1;				//!< language
        public int adultSituations = 1;			//!< adultSituations
        public int strongSexualContent = 1;	//!< strongSexualContent
        public int adultSituationsSp = 1;		//!< adultSituationsSp
        public int graphicViolence = 1;		//!< graphicViolence
        public int rape = 1;					//!< rape
        public int graphicLanguage = 1;		//!< graphicLanguage
        /**
         * The only field that defaults to 2.
         */
        public int reserved = 2;


        public SAdvisoryFlags(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

    }
	
	/** \fn getShowings
	 * \brief the showings
	 * \return the list of showings
	 */
	List<IShowing> getShowings();
	/** \fn getVisibleStations
	 * \brief the collection of visible stations
	 * \return station list
	 */
	List<IStationChannel> getVisibleStations();
	/** \fn getStations
	 * \brief the collection of all airing stations
	 * \return station list
	 */
	List<IStationChannel> getStations();
	/** \fn onAnyStation
	 * \brief is the program in the set of stations
	 * \param the stations
	 * \return disposition
	 */
	boolean onAnyStation( Set<IStationBase>stations );
	/** \fn getAdvisories
	 * \brief the program advisories
	 * \return the advisories
	 */
	SAdvisoryFlags getAdvisories();
	/** \fn getSeries
	 * \brief get the program series
	 * \return Series
	 */
	ISeries getSeries();
	/** \brief is the program final version or pre-release?
	 *
	 * \return whether this is the final version
	 */
	boolean isFinalVersion();

	void setFinalVersion(boolean setFinalVersion);

	/**
	 * Run time is returned as a string, not a number.
	 */
	String getRunTime();

	String getAltEpisodeNumber();

}

package com.brivivik.whs.model.guide.epg.model;

/**
 * Adds nothing beyond a program set. It is the type that seriesForProgram returns.
 */
public interface ISeries extends IProgramSet {
	/** \interface ISeries
	 * \brief the series object API
	 */
}

package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.IBindable;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;

/**
 * Vod cast/crew can be bound directly to the
 * database cursor.
 * 
 *
 */
public interface IVODCastCrew extends IBindable, ICastCrewBase {


}

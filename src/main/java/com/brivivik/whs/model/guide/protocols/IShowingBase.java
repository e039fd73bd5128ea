/*
 * Describes one scheduled airing of a program on a station, with its times, flags, ratings, cost
 * and recording state. It also offers comparisons for sorting and a call that writes the showing
 * to a SQLite-backed store. Each nested flag class wraps a raw int and decodes fields from it with
 * shifts and masks on every call, so that int is the only state it keeps.
 */
package com.brivivik.whs.model.guide.protocols;

import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.Calendar;
import java.util.List;

public interface IShowingBase extends IBindable, IStreamable {

	public enum DVRState {
		DEFAULT,
		PROTECTED,
		RECORDED,
		RECORDING,
		SCHEDULED
	}

	static class ECaptionFlags {
		private int _value;
		
		/**
		 * Bit 0 is closed captioning, bit 1 is subtitles and bits 2-7 are reserved. For example,
		 * 13 has captions, no subtitles and a reserved value of 3.
		 */
		public ECaptionFlags(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		public boolean hasClosedCaptioning() {
			return (((_value >>> 0) & 1) == 1);
		}
		
		public boolean hasSubtitles() {
			return (((_value >>> 1) & 1) == 1);
		}
		
		public int getReserved() {
			return (_value >>> 2) & 0x3F; 
		}
	}
	
	/**
	 * These are consecutive codes rather than bit flags, so combining two with OR collides with
	 * another code. For example, 1|2 equals 3, the season finale code.
	 */
	static class EPremiereFinale {
		public static final int PREMIEREFINALE_UNKNOWN = 0;
		public static final int PREMIEREFINALE_PREMIERE = 1;
		public static final int PREMIEREFINALE_SEASON_PREMIERE = 2;
		public static final int PREMIEREFINALE_SEASON_FINALE = 3;
		public static final int PREMIEREFINALE_SERIES_PREMIERE = 4;
		public static final int PREMIEREFINALE_SERIES_FINALE = 5;
	}
	
	static class ESuitabilityFlags {
		private int _value;
		
		/**
		 * Bits 0 and 1 are the sex and violence flags. Then come six-bit fields for language (bits
		 * 2-7), dialog (8-13) and fantasy violence (14-19), and a three-bit reserved field
		 * (20-22). For example, 261 (0x105) sets the sex flag, with language 1 and dialog 1.
		 */
		public ESuitabilityFlags(int value) {
			_value = value;
		}
		
		public int getValue() {
			return _value;
		}
		
		public boolean hasSexRating() {
			return (((_value >>> 0) & 1) == 1);
		}
		
		public boolean hasViolenceRating() {
			return (((_value >>> 1) & 1) == 1);
		}
		
		public int getLanguageRating() {
			return (_value >>> 2) & 0x3F; 
		}
		
		public int getDialogRating() {
			return (_value >>> 8) & 0x3F; 
		}
		
		public int getFantasyViolenceRating() {
			return (_value >>> 14) & 0x3F;
		}
		
		public int getReservedRating() {
			return (_value >>> 20) & 0x7;
		}
		
	}
	
	static class EScheduleFlags {
		/**
		 * HD_MASK is static and read on every isHDTV call, so setHdMask changes the HD test for
		 * all existing and future instances at once.
		 */
		private static int HD_MASK = 0x100;
		
		private int _value;
		
		/**
		 * Each bit is one flag. For example, 0x903 is stereo, repeat and new, and with the default
		 * HD_MASK of 0x100 it is also HD.
		 */
		public EScheduleFlags(int value) {
			_value = value;
		}
	
		public int getValue() {
			return _value;
		}
		
		public boolean isStereo() {
	        return ((_value & 0x1) > 0);
	    }

	    public boolean isRepeat() {
	        return ((_value & 0x2) > 0);
	    }

	    public boolean isInProgress() {
	        return ((_value & 0x4) > 0);
	    }

	    public boolean isClassroom() {
	        return ((_value & 0x8) > 0);
	    }

	    public boolean isSAP() {
	        return ((_value & 0x10) > 0);
	    }

	    public boolean isEnhanced() {
	        return ((_value & 0x20) > 0);
	    }

	    public boolean is3D() {
	        return ((_value & 0x40) > 0);
	    }

	    public boolean isLetterbox() {
	        return ((_value & 0x80) > 0);
	    }

	    public boolean isHDTV() {
	        return ((_value & HD_MASK) > 0);
	    }
	    
	    public boolean isDolby() {
	        return ((_value & 0x200) > 0);
	    }
	    
	    public boolean isDvs() {
	        return ((_value & 0x400) > 0);
	    }
	    
	    public boolean isNew() {
	        return ((_value & 0x800) > 0);
	    }
	    
	    public boolean isRecordable() {
	        return ((_value & 0x1000) > 0);
	    }
	    
	    public static void setHdMask(int hdMask) {
	    	HD_MASK = hdMask;
	    }
	    
	}
	
	static enum EShowingLiveTape {
		LIVETAPE_UNKNOWN,
		LIVETAPE_DELAY,
		LIVETAPE_LIVE,
		LIVETAPE_TAPE
	}
	
	int compare(IShowingBase showingToCompare);
	int compareStationChannel(IShowingBase showingToCompare);
	int compareStationChannelByName(IShowingBase showingToCompare);
	int compareTime(IShowingBase showingToCompare);

	@Override
	String getIdentity();
	int getCost() ;
	Calendar getEndDate();
	long getEndTimeInterval();
	ParentalControls.EPCLockType getLockType();
	int getPpvBlock();
	int getPremiere();
	IProgramBase getProgram();
	Calendar getPurchaseCutoff();
	List<? extends IShowingBase> getShowingsInBlock();
	String getSortableEpisodeTitle();
	String getSortableTitle();
	Calendar getStartDate();
	long getStartTimeInterval();
	IStationBase getStation();
	String getTitle();
	int getTvRating();
	IProgramBase.EProgrammingType getType();
	
	boolean hasRecordings();
	boolean isEpisode();
	boolean isHD();
	boolean isImpulse();
	boolean isLive();
	boolean isPPV();
	boolean isRecordable();
	boolean isRepeat();
	boolean isSeriesTemplate();
	
	int onAirAt(Calendar time, IDVRRecordingOptions dvrRecordingOptions);
	boolean onAirBetween(Calendar startTime, Calendar endTime);
	
	void setEndDate(Calendar endDate);
	void setPremiere(int premiere);
	void setProgram(IProgramBase program);
	void setStartDate(Calendar startDate);
	void setStation(IStationBase station);
	void setTvRating(int tvRating);
	
	String upsertDB(ISQLiteManager manager);

}

/*
 * SQL text for the per-station flag rows in station_major_attribute. It seeds one row per
 * station_channel entry with every flag at 0, then sets a single flag for one channel or one flag
 * for all rows. INSERT OR IGNORE leaves existing rows, and their flags, untouched wherever the
 * insert hits a conflict.
 */
package com.brivivik.whs.util.db.query;

public class LocalQuery
{
   /**
    * Copies every station_channel row, whatever the table currently holds.
    */
   public final static String DB_INSERT_FROM_EPG =
         "INSERT OR IGNORE INTO station_major_attribute " +
         "( station_id, major_channel, hidden, user_hidden, favorite, " +
         "blocked, suspended, visible, tunable ) " +
         "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 " +
         "FROM station_channel ";

	/**
	 * The EXISTS test does not depend on the outer row, so on an empty station_major_attribute
	 * nothing is inserted. Once the table has at least one row, every channel is copied.
	 */
	public final static String DB_INSERT_FROM =
	      "INSERT OR IGNORE INTO station_major_attribute " +
	      "( station_id, major_channel, hidden, user_hidden, favorite, " +
	      "blocked, suspended, visible, tunable ) " +
	      "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 " +
	      "FROM station_channel  " +
	      "WHERE EXISTS (SELECT * FROM station_major_attribute)";

	/**
	 * Seeds a single channel. Its one parameter is the station_channel_id.
	 */
	public final static String DB_INSERT =
	      "INSERT OR IGNORE INTO LocalDB.station_major_attribute " +
	      "( station_id, major_channel, hidden, user_hidden, favorite, " +
	      "blocked, suspended, visible, tunable ) " +
	      "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 " +
	      "FROM station_channel " +
	      "WHERE station_channel.station_channel_id = ?";

	/**
	 * The first parameter is the new flag value and the second is a station_channel_id. That id is
	 * turned into its station_id and major_channel pair to pick the attribute row.
	 */
	public final static String DB_UPDATE_FAVORITE =
	      "UPDATE LocalDB.station_major_attribute " +
	      "SET FAVORITE = ? " +
	      "WHERE EXISTS (SELECT station_channel.* FROM station_channel  " +
	         "WHERE station_channel.station_channel_id = ? " +
			 "AND station_channel.station_id = LocalDB.station_major_attribute.station_id  " + 
	         "AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)";
	
   /**
    * Uses the same parameter order and row matching as DB_UPDATE_FAVORITE.
    */
   public final static String DB_UPDATE_HIDDEN =
         "UPDATE LocalDB.station_major_attribute " +
         "SET HIDDEN = ? " +
         "WHERE EXISTS (SELECT station_channel.* FROM station_channel  " +
            "WHERE station_channel.station_channel_id = ? " +
            "AND station_channel.station_id = LocalDB.station_major_attribute.station_id  " + 
            "AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)";

   /**
    * Uses the same parameter order and row matching as DB_UPDATE_FAVORITE.
    */
   public final static String DB_UPDATE_USER_HIDDEN =
         "UPDATE LocalDB.station_major_attribute " +
         "SET USER_HIDDEN = ?" +
         "WHERE EXISTS (SELECT station_channel.* FROM station_channel  " +
            "WHERE station_channel.station_channel_id = ? " +
            "AND station_channel.station_id = LocalDB.station_major_attribute.station_id  " + 
            "AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)";

   /**
    * There is no WHERE clause, so the one parameter is written to every row in the table.
    */
   public final static String DB_UPDATE_ALL_USER_STATIONS_FAVORITE =
         "UPDATE LocalDB.station_major_attribute " +
         "SET favorite = ?";

   /**
    * Sets tunable to the one parameter on every row.
    */
   public final static String DB_UPDATE_ALL_USER_STATIONS_TUNABLE =
         "UPDATE LocalDB.station_major_attribute " +
         "SET tunable = ?";

   /**
    * The blocked column stands for the locked state and is set to the one parameter on every row.
    */
   public final static String DB_UPDATE_ALL_USER_STATIONS_LOCKED =
         "UPDATE LocalDB.station_major_attribute " +
         "SET blocked = ?";
}

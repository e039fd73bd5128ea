/*
 * Holds the string identifiers of the sort orders for stations, programs, showings, series and
 * search results. Each constant name lists its sort keys in priority order, and its value spells
 * out the same keys separated by dots.
 */
package com.brivivik.whs.app;

public interface IMoxiDefaults {
  /**
   * Three station orders: one default order and two single-key orders, by number or by name.
   */
  public static final String DefaultsSortStationsLikeMoxi = "sort.stations.like.moxi";
  public static final String DefaultsSortStationsByNumber = "sort.stations.by.number";
  public static final String DefaultsSortStationsByName = "sort.stations.by.name";

  //programs
  public static final String DefaultsSortProgramsByTitleEpisode = "sort.programs.by.title.episode";

  //showings
  public static final String DefaultsSortShowingsByEpisodeStationLatest = "sort.showings.by.episode.station.latest";
  /**
   * Together with the latest-based constant above, this group covers all six orderings of episode,
   * station and time, plus a second order that starts from the latest showing.
   */
  public static final String DefaultsSortShowingsByEpisodeStationTime = "sort.showings.by.episode.station.time";
  public static final String DefaultsSortShowingsByEpisodeTimeStation = "sort.showings.by.episode.time.station";
  public static final String DefaultsSortShowingsByTimeEpisodeStation = "sort.showings.by.time.episode.station";
  public static final String DefaultsSortShowingsByStationEpisodeTime = "sort.showings.by.station.episode.time";
  public static final String DefaultsSortShowingsByLatestStationEpisode = "sort.showings.by.latest.station.episode";
  public static final String DefaultsSortShowingsByStationTimeEpisode = "sort.showings.by.station.time.episode";
  public static final String DefaultsSortShowingsByTimeStationEpisode = "sort.showings.by.time.station.episode";

  /**
   * Showing orders led by program or station; two variants name which station field is compared,
   * number or name.
   */
  public static final String DefaultsSortShowingsByProgramStationTime = "sort.showings.by.program.station.time";
  public static final String DefaultsSortShowingsByStationProgramTime = "sort.showings.by.station.program.time";
  public static final String DefaultsSortShowingsByStationNumberTimeProgram = "sort.showings.by.stationnumber.time.program";
  public static final String DefaultsSortShowingsByStationNameTimeProgram = "sort.showings.by.stationname.time.program";
  public static final String DefaultsSortShowingsByStationTimeProgram = "sort.showings.by.station.time.program";

  /**
   * The remaining program-based showing orders, two of which sort by time first.
   */
  public static final String DefaultsSortShowingsByProgramTimeStation = "sort.showings.by.program.time.station";
  public static final String DefaultsSortShowingsByTimeProgramStation = "sort.showings.by.time.program.station";
  public static final String DefaultsSortShowingsByTimeStationProgram = "sort.showings.by.time.station.program";

  //series
  public static final String DefaultsSortSeriesPriority = "sort.series.priority";
  /**
   * Search results sort either by time first or by title and episode first.
   */
  public static final String DefaultsSortSearchByTimeTitleEpisode = "sort.search.by.time.title.episode";
  public static final String DefaultsSortSearchByTitleEpisodeTime = "sort.search.by.title.episode.time";

}

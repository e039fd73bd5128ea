/*
 * Describes a series recording built on the base recording type: station ID, cancel and delete
 * flags, series options, and scheduled or all episodes held in String-keyed maps, with single and
 * list add and remove methods.
 */
package com.brivivik.whs.model.dvr.recordings;

import java.util.List;
import java.util.Map;

public interface IDVRSeriesRecording extends IDVRRecording
{
    String getSeriesStationID();
    boolean isCancelable();
    boolean isDeletable();
    List<IDVRShowRecording> getUpdateEpisodes();
    IDVRShowRecording getRecentEpisode();
    Map<String, IDVRShowRecording> getScheduledEpisodes();
    Map<String, IDVRShowRecording> getAllEpisodes();
    void addScheduledEpisode(IDVRShowRecording showRecording);
    void removeScheduledEpisode(IDVRShowRecording showRecording);
    void removeAllScheduledEpisodes(boolean all);
    void addScheduledEpisodes(List<IDVRShowRecording> episodes);
    IDVRSeriesOptions getSeriesOptions();
}

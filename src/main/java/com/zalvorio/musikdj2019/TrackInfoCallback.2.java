/*
 * Handles the arrival of track info: it closes dialog 3, fills the activity's track-info fields
 * from the item and the result, and opens dialog 2.
 */
package com.zalvorio.musikdj2019;

final class TrackInfoCallback2
    implements InfoCallback
{
    final Audio487777 activity;
    final AudioItem item;

    TrackInfoCallback2(Audio487777 audio487777, AudioItem audioitem)
    {
        activity = audio487777;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio487777.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, but title and description always come
        // from the item, and the shoutcast field is always cleared.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio487777.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio487777.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}

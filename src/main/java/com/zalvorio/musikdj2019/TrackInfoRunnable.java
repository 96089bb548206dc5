package com.zalvorio.musikdj2019;

final class TrackInfoRunnable
    implements Runnable
{
    final Audio487777 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio487777 audio487777, AudioItem audioitem)
    {
        activity = audio487777;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio487777.resetTrackInfo(activity);
        // Here the dialog is prepared before the fields are set; only the title and description
        // come from the item.
        Audio487777.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio487777.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Shows the track-info dialog with only the item's own title and description, after dropping the
 * activity's references to the pending task and item.
 */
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
        // Both references are cleared before the dialog opens.
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        // Only the title and description come from the item.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The saved scroll position is reset to zero along with the cleared fields.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Runnable that ends a wait for track info on an Audio487767. It closes dialog 3, clears the
 * pending-task fields, fills the info fields from the item's title and description only, blanks
 * artist, album, year and shoutcast, resets the scroll, and opens dialog 2.
 */
package com.zalvorio.musikdj2019;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(Audio487767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio487767 owner;
    final AudioItem item;
}

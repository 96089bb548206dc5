/*
 * Callback that ends a track-info lookup for an Audio487767. It closes dialog 3, clears the
 * pending task and item, and sets the title and description from the item. Artist, album and year
 * come from trackInfo, or are blanked when it is null, so earlier values are never left behind. It
 * then resets the scroll and opens dialog 2.
 */
package com.zalvorio.musikdj2019;

final class TrackMetadataCallback
    implements InfoCallback
{

    TrackMetadataCallback(Audio487767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio487767 owner;
    final AudioItem item;
}

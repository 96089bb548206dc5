/*
 * Takes the track info returned for one audio item and loads it into the owner. It clears the
 * owner's pending lookup, copies the title and description from the item and the artist, album and
 * year from the result, then removes dialog 3 and shows dialog 2.
 */
package com.zalvorio.musikdj2019;

final class TrackInfoCallback implements InfoCallback {
  final Audio487773 owner;
  
  final AudioItem item;
  
  TrackInfoCallback(Audio487773 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }
  
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows dialog 2, with empty strings in place of artist, album and
        // year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

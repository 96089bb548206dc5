/*
 * Shows dialog 2 for one item without any downloaded details. It clears the owner's pending
 * lookup, takes the title and description from the item, and sets artist, album, year and
 * shoutcast to empty strings.
 */
package com.zalvorio.musikdj2019;

final class TrackInfoFallback implements Runnable {
  final Audio487773 owner;
  
  final AudioItem item;
  
  TrackInfoFallback(Audio487773 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }
  
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // This leaves the owner in the same state as TrackInfoCallback given a null result.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

package com.zalvorio.musikdj2019;

/**
 * Fills the owner's track-info fields for one item, closes dialog 3 and shows dialog 2.
 */
final class Audio487749$17 implements InfoCallback {
    final Audio487749 owner;
    final AudioItem item;

    Audio487749$17(Audio487749 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio487749.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio487749.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio487749.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}

package com.zalvorio.musikdj2019;

final class Audio487771$17 implements InfoCallback {
    final AudioItem item;
    final Audio487771 owner;
    Audio487771$17(Audio487771 activity, AudioItem item) {
        super();
        this.owner = activity;
        this.item = item;
    }

    /**
     * Shows the track info dialog, with empty fields if no info was obtained.
     *
     * @param trackInfo information about the track, or {@code null} if it
     *                  could not be obtained
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Title and description always come from the item. Only artist, album and year depend on
        // the lookup.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Always cleared here, even when trackInfo is present.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Every field is set before this call, so the dialog shows this lookup's values and not
        // those left from an earlier one.
        this.owner.showDialog(2);
    }
}

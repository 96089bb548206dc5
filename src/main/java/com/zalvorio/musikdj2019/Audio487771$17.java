package com.zalvorio.musikdj2019;

final class Audio487771$17 implements InfoCallback {
    final AudioItem val$item;
    final Audio487771 this$0;
    Audio487771$17(Audio487771 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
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
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;

        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // Always cleared here, even when trackInfo is present.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // Every field is set before this call, so the dialog shows this lookup's values and not
        // those left from an earlier one.
        this.this$0.showDialog(2);
    }
}

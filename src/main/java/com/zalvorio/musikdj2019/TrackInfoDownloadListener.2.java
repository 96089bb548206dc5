/*
 * Receives download events for one item, passes the result with that item to
 * Audio487777.onTrackDataDownloaded, and keeps certain messages on the activity.
 */
package com.zalvorio.musikdj2019;

final class TrackInfoDownloadListener2
        implements Downloader.DownloadListener
{
    final Audio487777 activity;
    final AudioItem item;

    TrackInfoDownloadListener2(Audio487777 audio487777, AudioItem aitem)
    {
        activity = audio487777;
        item = aitem;
    }

    @Override
    public final void onDownloaded(DownloadResult dresult)
    {
        Audio487777.onTrackDataDownloaded(activity, item, dresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only the messages of codes -3 and -1 are kept
        if (i == -3 || i == -1)
        {
            // A later message with a kept code overwrites an earlier one; messages with other
            // codes have no effect.
            activity.downloadErrorMessage = s;
        }
    }
}

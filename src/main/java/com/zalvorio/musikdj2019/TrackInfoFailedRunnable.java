/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{
    final Audio487777 activity;

    TrackInfoFailedRunnable(Audio487777 audio487777)
    {
        activity = audio487777;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast, leaving the
 * pending-task fields as they are.
 */
package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{

    UnableToGetInfoRunnable(Audio487767 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio487767 owner;
}

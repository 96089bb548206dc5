package com.zalvorio.musikdj2019;

import android.widget.Toast;

final class Audio487771$19 implements Runnable {
    final Audio487771 this$0;
    Audio487771$19(Audio487771 activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

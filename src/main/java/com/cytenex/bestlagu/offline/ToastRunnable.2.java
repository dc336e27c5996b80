package com.cytenex.bestlagu.offline;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final AudioplayerActivity player;

    ToastRunnable(AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message appears.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}

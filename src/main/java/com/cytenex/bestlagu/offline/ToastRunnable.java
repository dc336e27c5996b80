package com.cytenex.bestlagu.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info was unavailable.
 */
final class ToastRunnable implements Runnable {
    final AudioplayerActivity activity;

    ToastRunnable(AudioplayerActivity audioplayerActivity){
        this.activity = audioplayerActivity;
    }

    @Override
    public final void run(){
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}// ToastRunnable

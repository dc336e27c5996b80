/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.cytenex.bestlagu.offline;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final AudioplayerActivity activity;

    ToastRunnable(AudioplayerActivity audioplayerActivity){
        this.activity = audioplayerActivity;
    }

    @Override
    public final void run(){
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}// ToastRunnable

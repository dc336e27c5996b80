/*
 * Hands a download's outcome for one audio item to the activity. Status messages are passed on
 * only for codes -1 and -3, where they become the activity's statusMessage; any other code is
 * ignored.
 */
package com.cytenex.bestlagu.offline;

final class AudioItemLoadCallback implements Downloader.DownloadListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioItemLoadCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem){
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult audioResult){
        this.activity.onDownloadResult(this.item, audioResult);
    }

    @Override
    public final void onStatus(String message, int code){
        if((code == -3) || (code == -1)){
            this.activity.statusMessage = message;
        }
    }
}// AudioItemLoadCallback

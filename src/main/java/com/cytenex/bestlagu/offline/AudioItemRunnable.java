package com.cytenex.bestlagu.offline;

/**
 * Opens dialog 2 using only the item's own title and description.
 */
final class AudioItemRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioItemRunnable(AudioplayerActivity audioplayerActivity, AudioItem audioItem){
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run(){
        this.activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoLookup(this.activity);
        AudioplayerActivity.refreshControls(this.activity);
        this.activity.trackTitle = this.item.title;
        // Blanked so nothing from an earlier lookup stays on screen.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}// AudioItemRunnable

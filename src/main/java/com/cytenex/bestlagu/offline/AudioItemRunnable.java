/*
 * Shows the track info dialog for an item when there is no metadata. It closes dialog 3, ends the
 * pending request, fills the title and path from the item, blanks the other fields, then shows
 * dialog 2.
 */
package com.cytenex.bestlagu.offline;

/**
 * Opens dialog 2 using only the item's own title and path.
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
        this.activity.finishTrackInfoRequest();
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        // These are cleared rather than left alone, so values from an earlier track cannot show up
        // in the dialog.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}// AudioItemRunnable

/*
 * Takes the track info for one item and fills the activity's info fields from it, with the title
 * and path always coming from the item. It then closes dialog 3, ends the request and shows dialog
 * 2.
 */
package com.cytenex.bestlagu.offline;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem){
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if(trackInfo != null){
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment field is always blank here; nothing from TrackInfo is used for it.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog so the controls see it; the dialog opens last, once every
        // field is filled.
        this.activity.trackInfoShown = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}// TrackInfoCallback

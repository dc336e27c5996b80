package com.cytenex.bestlagu.offline;

/**
 * Fills the activity's track fields from a finished lookup and opens dialog 2.
 */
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
        AudioplayerActivity.stopTrackInfoLookup(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result blanks artist, album and genre so values from an earlier track are not
        // shown.
        if(trackInfo != null){
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.activity);
        // Set before refreshControls so the controls see it; the dialog opens last, once every
        // field is filled.
        this.activity.trackInfoShown = true;
        AudioplayerActivity.refreshControls(this.activity);
        this.activity.showDialog(2);
    }
}// TrackInfoCallback

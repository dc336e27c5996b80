/*
 * Receives fetched metadata for an item and shows it in the player's track-info dialog. Dialog 3
 * is removed and the request ended, then the info fields are filled from the metadata and the
 * item, the views refresh and dialog 2 opens.
 */
package com.cytenex.bestlagu.offline;

final class TrackInfoHandler implements TrackInfoListener {
    final AudioplayerActivity player;

    final AudioItem item;

    TrackInfoHandler(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.finishTrackInfoRequest();
        this.player.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (info != null) {
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
            this.player.infoGenre = info.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoPath = this.item.path;
        this.player.updateTrackInfoViews();
        this.player.trackInfoShown = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}

/*
 * Shows the player's track-info dialog for an item using only its title and path. It first closes
 * dialog 3 and ends the pending info request, then fills the player's fields, refreshes the views
 * and opens dialog 2.
 */
package com.cytenex.bestlagu.offline;

final class DialogRunnable implements Runnable {
    final AudioplayerActivity player;

    final AudioItem item;

    DialogRunnable(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.finishTrackInfoRequest();
        this.player.prepareTrackInfoDialog();
        this.player.infoTitle = this.item.title;
        // Blank strings replace any artist, album, genre or comment left from a previously shown
        // track.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoPath = this.item.path;
        this.player.updateTrackInfoViews();
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}

/*
 * Passes a download's final result to the player together with the item this listener was built
 * for, so the player knows which track finished, and records some status messages on the player.
 */
package com.cytenex.bestlagu.offline;

final class ResultListener implements Downloader.DownloadListener {
    final AudioplayerActivity player;

    final AudioItem item;

    ResultListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.player.onDownloadResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message
        if (code == -3 || code == -1)
            this.player.statusMessage = message;

    }
}

/*
 * A plain immutable pair; a null path marks a download that did not succeed.
 */
package com.cytenex.bestlagu.offline;

/**
 * The outcome of a download: the track's URI and, when it succeeded, the local file's path, else
 * null.
 */
final class LoadResult {
    final String uri;
    final String path;

    LoadResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}

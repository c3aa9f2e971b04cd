/*
 * Stand-in for the PlayerHater audio library, which no registry here serves: only the members
 * this app calls, written from its callers.
 */
package org.prx.playerhater;

import android.net.Uri;
import android.os.Bundle;

/**
 * Something the player can play: where its audio is and how to show it.
 */
public interface Song {
    String getTitle();

    String getArtist();

    String getAlbumTitle();

    Uri getAlbumArt();

    Uri getUri();

    Bundle getExtra();
}

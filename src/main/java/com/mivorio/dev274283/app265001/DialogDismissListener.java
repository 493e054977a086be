/*
 * Dialog button handler that clears the podcast's showingTrackInfo flag whatever button was
 * pressed, since which is ignored.
 */
package com.mivorio.dev274283.app265001;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
	final Podcast5295 podcast;
	
	DialogDismissListener(Podcast5295 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
	}

}

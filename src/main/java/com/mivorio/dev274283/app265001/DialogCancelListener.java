/*
 * Dialog cancel handler that clears the podcast's showingTrackInfo flag, so track info is no
 * longer marked as showing.
 */
package com.mivorio.dev274283.app265001;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Podcast5295 podcast;
	
	DialogCancelListener(Podcast5295 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		podcast.showingTrackInfo = false;
	}

}

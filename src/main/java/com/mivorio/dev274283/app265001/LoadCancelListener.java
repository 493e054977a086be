/*
 * On dialog cancel, interrupts the podcast's background load task and resets its info and loading
 * dialogs.
 */
package com.mivorio.dev274283.app265001;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {
	final Podcast5295 podcast;
	
	LoadCancelListener(Podcast5295 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel track background task and dismiss dialogs
		if(podcast.loadTask != null) {
			// When no load task was ever set, cancelling changes nothing.
			podcast.loadTask.cancel(true);
			podcast.resetInfo();
			podcast.dismissLoading();
			podcast.removeDialog(3);
		}
	}

}

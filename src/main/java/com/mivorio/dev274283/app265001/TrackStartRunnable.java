/*
 * Closes the loading dialogs and shows the info dialog for an item using only its title and
 * description, with artist, album, year and stream fields blank.
 */
package com.mivorio.dev274283.app265001;

final class TrackStartRunnable implements Runnable {
	final Podcast5295 podcast;
	final AudioItem item;
	
	TrackStartRunnable(Podcast5295 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);
		podcast.dismissLoading();
		podcast.resetInfo();
		
		// Fill in the info dialog without track info
		podcast.trackInfoTitle = item.getTitle();
		// No track info is available on this path.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.refreshInfo();
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}

package com.mivorio.dev274283.app265001;

final class TrackStartRunnable implements Runnable {
	final Podcast5295 podcast;
	final AudioItem item;
	
	TrackStartRunnable(Podcast5295 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Opens the info dialog with only title and description. Unlike PodcastTrackInfoCallback,
	 * resetInfo runs before the fields are filled.
	 */
	@Override
	public void run() {
		podcast.removeDialog(3);
		Podcast5295.dismissLoading(podcast);
		Podcast5295.resetInfo(podcast);
		
		// Fill in the info dialog without track info
		podcast.infoTitle = item.getTitle();
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoGenre = "";
		podcast.infoExtra = "";
		podcast.infoDescription = item.getDescription();
		Podcast5295.refreshInfo(podcast);
		
		podcast.infoVisible = true;
		podcast.showDialog(2);
	}
}

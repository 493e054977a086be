/*
 * Periodic task that copies the audio service's position into the episode's seek bar and time
 * text, rescheduling itself every second while playing.
 */
package com.mivorio.dev274283.app265001;

final class ProgressUpdateRunnable implements Runnable {
	final Podcast5295_Episode episode;
	
	ProgressUpdateRunnable(Podcast5295_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (episode.seekBar != null && episode.audioService != null
				&& (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
			// Make sure it's the same playlist and track index
			boolean active = false;
			if (episode.playlist != null) {
				active = episode.playlist.hasSameId(episode.audioService
						.getPlaylist())
						&& episode.audioService.getTrackIndex() == episode.trackIndex;
			}
			if (active) {
				int current = episode.audioService.getPosition();

				// Show the current position
				if (current > 0) {
					episode.seekBar.setProgress(current);
					episode.setCurrentTime(TimeFormat.formatMillis(current));
				} else {
					// A zero or negative position is shown as the start.
					episode.seekBar.setProgress(0);
					episode.setCurrentTime("0:00");
				}
			}

			// If playing, schedule another increment
			if (episode.audioService.isPlaying()) {
				// Once paused, no further post is made, so the loop ends until the runnable is
				// posted again; the repost uses episode.progressRunnable, not necessarily this
				// instance.
				episode.seekBar.postDelayed(episode.progressRunnable, 1000);
			}
		}
	}

}

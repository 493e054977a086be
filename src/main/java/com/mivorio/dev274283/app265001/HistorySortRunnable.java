package com.mivorio.dev274283.app265001;

/**
 * Re-sorts a chooser's activities on the main thread once its history has been read.
 */
final class HistorySortRunnable implements Runnable
{
	final ActivityHistoryChooser chooser;

	HistorySortRunnable(ActivityHistoryChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public void run() {
		chooser.sortActivities();
	}
}

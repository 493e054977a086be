package com.mivorio.dev274283.app265001;

import java.util.List;

/**
 * Orders the activities of an ActivityHistoryChooser by its history.
 */
interface ActivitySorter
{
	/**
	 * @param activities
	 *            ActivityRecords, sorted in place.
	 * @param historicalRecords
	 *            HistoricalRecords, oldest first.
	 */
	void sort(List activities, List historicalRecords);
}

package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranks activities by the summed weight of their historical records. Each record counts 0.95
 * times as much as the next newer one, so recent choices count most.
 */
final class DefaultActivitySorter implements ActivitySorter
{
	private static final float WEIGHT_DECAY = 0.95F;

	@Override
	public void sort(List activities, List historicalRecords) {
		Map byName = new HashMap();
		for (int i = 0; i < activities.size(); i++) {
			ActivityRecord record = (ActivityRecord) activities.get(i);
			record.weight = 0;
			ActivityInfo info = record.resolveInfo.activityInfo;
			byName.put(new ComponentName(info.packageName, info.name), record);
		}

		// Newest first, so the decay applies to older records
		float factor = 1;
		for (int i = historicalRecords.size() - 1; i >= 0; i--) {
			HistoricalRecord historical = (HistoricalRecord) historicalRecords.get(i);
			ActivityRecord record = (ActivityRecord) byName.get(historical.activity);
			if (record != null) {
				record.weight += historical.weight * factor;
				factor *= WEIGHT_DECAY;
			}
		}

		// A stable sort keeps the resolver's order among equal weights.
		Collections.sort(activities);
	}
}

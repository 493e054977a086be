package com.mivorio.dev274283.app265001;

import android.content.ComponentName;

/**
 * One choice of an activity: which, when, and how much it counts.
 */
final class HistoricalRecord
{
	final ComponentName activity;
	final long time;
	final float weight;

	HistoricalRecord(ComponentName activity, long time, float weight) {
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}
}

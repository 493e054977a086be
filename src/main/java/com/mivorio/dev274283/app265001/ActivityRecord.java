package com.mivorio.dev274283.app265001;

import android.content.pm.ResolveInfo;

/**
 * An activity that can handle the chooser's intent, with the weight its history gives it.
 * Sorts heaviest first.
 */
final class ActivityRecord implements Comparable
{
	final ResolveInfo resolveInfo;
	float weight;

	ActivityRecord(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo(Object another) {
		return Float.compare(((ActivityRecord) another).weight, weight);
	}
}

package com.mivorio.dev274283.app265001;

/**
 * Told when an activity is chosen in an ActivityHistoryChooser.
 */
interface OnChooseActivityListener
{
	/**
	 * @return true when the listener handles the choice itself, so no intent is returned and
	 *         nothing is recorded.
	 */
	boolean onChooseActivity();
}

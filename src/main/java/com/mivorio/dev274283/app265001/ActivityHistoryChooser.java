package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps the activities that can handle an intent, ranked by a history of
 * chosen activities. The history is read and written in the background.
 */
class ActivityHistoryChooser extends DataSetObservable
{
	static final String TAG = ActivityHistoryChooser.class.getSimpleName();

	private static final Object CACHE_LOCK = new Object();

	/**
	 * One registry per file name, shared by every caller and guarded by CACHE_LOCK.
	 */
	private static final Map sRegistries = new HashMap();

	final Object mLock = new Object();
	private final List mActivities = new ArrayList();
	final List mHistory = new ArrayList();

	private ActivitySorter mSorter = new DefaultActivitySorter();
	/**
	 * Upper bound on kept history records; trimHistory drops the oldest records beyond 50.
	 */
	private int mHistorySize = 50;

	private OnChooseActivityListener mListener;

	private Intent mBaseIntent;

	final Context mContext;

	final String mFileName;

	private boolean mCanReadHistory = true;
	private boolean mHistoricalDataRead = false;

	/**
	 * Starts true so the first getInstance call queues a history read.
	 */
	boolean mHistoryChanged = true;

	final Handler mHandler = new Handler();

	/**
	 * One thread shared by all registries, so history reads and writes run one at a time in the
	 * order they were queued.
	 */
	private static final Executor sExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Gets the registry for the given file name, creating it if needed, and
	 * starts reading its history.
	 * 
	 * @param context
	 *            Context for accessing components.
	 * @param fileName
	 *            The historical record filename.
	 * 
	 * @return The registry.
	 */
	public static ActivityHistoryChooser 
			getInstance(Context context, String fileName) {
		// A read is queued only when reading is allowed and history is marked changed. Clearing
		// mCanReadHistory blocks further reads until a write sets it again. An empty file name
		// keeps the history in memory only.
		synchronized (CACHE_LOCK) {
			ActivityHistoryChooser registry = (ActivityHistoryChooser) 
					sRegistries.get(fileName);
			if (registry == null) {
				registry = new ActivityHistoryChooser(context, fileName);
				sRegistries.put(fileName, registry);
			}
			// Make sure the current contents are synced and started
			synchronized (registry.mLock) {
				if (registry.mCanReadHistory && registry.mHistoryChanged) {
					registry.mCanReadHistory = false;
					registry.mHistoricalDataRead = true;
					// Make sure not null or empty filename
					if(!TextUtils.isEmpty(registry.mFileName))
						sExecutor.execute(new HistoryReadRunnable(registry));
				}
			}
			return registry;
		}
	}

	/**
	 * Uses the application context because the registry stays in a static map. Example: "history"
	 * becomes "history.xml"; null, empty and ".xml" names are kept as given.
	 */
	private ActivityHistoryChooser(Context context, String fileName) {
		mContext = context.getApplicationContext();
		// Make sure a non-empty filename has the .xml extension
		if(TextUtils.isEmpty(fileName) || fileName.endsWith(".xml"))
			mFileName = fileName;
		else
			mFileName = fileName + ".xml";
	}

	/**
	 * Sets the intent for which activities would resolve.
	 * 
	 * @param intent
	 *            The intent for which to choose a activity.
	 */
	public void setIntent(Intent intent) {
		synchronized (mLock) {
			// Compared by reference, so an equal but different Intent object still reloads the
			// list.
			if (mBaseIntent == intent) {
				return;
			}
			mBaseIntent = intent;
			mActivities.clear();
			// A null intent leaves the list empty and only notifies observers.
			if (mBaseIntent != null) {
				// Get all activities that can handle the intent
				final PackageManager packageManager = mContext
						.getPackageManager();
				final List resolveInfos = packageManager
						.queryIntentActivities(mBaseIntent, 0);
				final int resolveInfoCount = resolveInfos.size();
				for (int i = 0; i < resolveInfoCount; i++) {
					final ResolveInfo resolveInfo = (ResolveInfo) resolveInfos
							.get(i);
					mActivities
							.add(new ActivityRecord(resolveInfo));
				}
				// sortActivities notifies observers itself, and only when the list is not empty.
				sortActivities();
			} else {
				notifyChanged();
			}
		}
	}

	/**
	 * Gets the number of activities that can handle the intent.
	 * 
	 * @return The number of activities that can handle the intent.
	 * 
	 * @see #setIntent(Intent)
	 */
	public final int getActivityCount() {
		synchronized (mLock) {
			return mActivities.size();
		}
	}

	/**
	 * Which activity in the activity chooser is at a specified index.
	 * 
	 * @param index
	 *            The index.
	 * 
	 * @return The activity.
	 * 
	 * @see #getActivityCount()
	 */
	public final ResolveInfo getActivity(int index) {
		synchronized (mLock) {
			return ((ActivityRecord) mActivities.get(index)).resolveInfo;
		}
	}

	/**
	 * Gets the index of a given activity.
	 * 
	 * @param activity
	 *            A activity that will be queried.
	 * @return The index, or -1 if not found.
	 */
	public final int getActivityIndex(ResolveInfo activity) {
		// Matches by reference, so only ResolveInfo objects returned by getActivity are found.
		final List activities = mActivities;
		final int activityCount = activities.size();
		for (int i = 0; i < activityCount; i++) {
			ActivityRecord currentActivity = (ActivityRecord) activities.get(i);
			if (currentActivity.resolveInfo == activity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Choose an activity which to handle the intent.
	 * 
	 * @param index
	 *            The preferred index in choosing a activity.
	 * 
	 * @return An Intent to start, or {@code null} if the listener handled it.
	 * 
	 * @see #setIntent(Intent)
	 * @see #getActivityIndex(ResolveInfo)
	 * @see #getActivity(int)
	 */
	public Intent chooseActivity(int index) {
		// The choice is recorded with weight 1 only when there is no listener or the listener
		// returns false. A true return yields null and records nothing.
		ActivityRecord chosenActivity = (ActivityRecord) mActivities
				.get(index);
		
		ComponentName chosenName = new ComponentName(
				chosenActivity.resolveInfo.activityInfo.packageName,
				chosenActivity.resolveInfo.activityInfo.name);

		// Create intent from base intent and activity name
		Intent choiceIntent = new Intent(mBaseIntent);
		choiceIntent.setComponent(chosenName);

		// Allow listener to override
		if (mListener != null) {
			if (mListener.onChooseActivity()) {
				return null;
			}
		}

		// Add record and notify
		addHistoricalRecord(new HistoricalRecord(chosenName,
				System.currentTimeMillis(),
				1.0F));
		
		return choiceIntent;
	}

	/**
	 * Set the listener that will be notified when a activity is chosen.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public void setOnChooseActivityListener(
			OnChooseActivityListener listener) {
		mListener = listener;
	}

	/**
	 * Gets the default activity for the set intent, which is the activity at
	 * index {@code 0}.
	 * 
	 * @return The default activity, {@code null} if not available.
	 */
	public final ResolveInfo getDefaultActivity() {
		synchronized (mLock) {
			if (!mActivities.isEmpty()) {
				return ((ActivityRecord) mActivities.get(0)).resolveInfo;
			}
		}
		return null;
	}

	/**
	 * Sets the default activity for the intent by adding a historical record
	 * with enough weight to rank it first.
	 * 
	 * @param index
	 *            The index of the activity to set as default.
	 */
	public final void setDefaultActivity(int index) {
		// The new record's weight is the gap to the current first entry plus 5. Example: first
		// weight 3.0, chosen weight 1.0 gives 3 - 1 + 5 = 7.
		ActivityRecord newDefaultActivity = (ActivityRecord) mActivities
				.get(index);
		
		float weight = 1; // Default weight of 1
		ActivityRecord oldDefaultActivity = (ActivityRecord) mActivities
				.get(0);
		if (oldDefaultActivity != null) {
			// Add 5 to generate more weight
			// than the currently active default
			weight = oldDefaultActivity.weight
					- newDefaultActivity.weight + 5;

		}
		
		ComponentName chosenName = new ComponentName(
				newDefaultActivity.resolveInfo.activityInfo.packageName,
				newDefaultActivity.resolveInfo.activityInfo.name);
		addHistoricalRecord(new HistoricalRecord(chosenName,
				System.currentTimeMillis(), weight));
	}

	/**
	 * Every added record marks history changed, trims it to the size limit, queues a write and
	 * re-sorts. The mHistoricalDataRead check throws if getInstance never started a read.
	 */
	private boolean addHistoricalRecord(HistoricalRecord historicalRecord) {
		synchronized (mLock) {
			final boolean added = mHistory.add(historicalRecord);
			if (added) {
				mHistoryChanged = true;
				trimHistory();
				// Write the changed history in the background
				synchronized (mLock) {
					if (!mHistoricalDataRead) {
						throw new IllegalStateException(
								"No preceding call to #readHistoricalData");
					}
					if (mHistoryChanged) {
						mHistoryChanged = false;
						mCanReadHistory = true;
						// A write is queued only for a non-empty file name; the flags are updated
						// either way.
						if(!TextUtils.isEmpty(mFileName))
							sExecutor.execute(new HistoryWriteRunnable(this));
					}
				}
				sortActivities();
			}
			return added;
		}
	}

	/**
	 * Sorts the activity list in place against a read-only view of the history. Does nothing, and
	 * notifies no one, when there are no activities.
	 */
	final void sortActivities() {
		synchronized (mLock) {
			if (mSorter != null && !mActivities.isEmpty()) {
				mSorter.sort(
						mActivities,
						Collections.unmodifiableList(mHistory));
				notifyChanged();
			}
		}
	}

	/**
	 * Remove old history records.
	 */
	final void trimHistory() {
		// Called with mLock held. Drops the oldest records first. Example: 53 records with a limit
		// of 50 removes the first 3.
		final int historySize = mHistory.size();
		final int more = historySize - mHistorySize;
		if (more <= 0) {
			return;
		}
		mHistoryChanged = true;
		for (int i = 0; i < more; i++) {
			mHistory.remove(0);
		}
	}
}

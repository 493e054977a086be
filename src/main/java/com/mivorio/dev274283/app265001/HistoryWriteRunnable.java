/*
 * Writes the chooser's history as XML to a private file in the app's files, using the tag and
 * attribute names HistoryReadRunnable parses, so that a written file reads back. The records are
 * copied under the chooser's lock, so the file write runs without holding it. Changes made to
 * mHistory during the write don't affect this run. Write failures are logged and not thrown.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a chooser's history to its file in the app's files:
 * &lt;historical-records&gt;&lt;historical-record activity="pkg/.Cls" time="ms" weight="1.0"/&gt;...
 */
final class HistoryWriteRunnable implements Runnable
{
	final ActivityHistoryChooser chooser;

	HistoryWriteRunnable(ActivityHistoryChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public void run() {
		List records;
		synchronized (chooser.mLock) {
			// This snapshot keeps the record order, which the reader restores with addAll(0,
			// records).
			records = new ArrayList(chooser.mHistory);
		}

		FileOutputStream out = null;
		try {
			// With MODE_PRIVATE, openFileOutput replaces the whole file instead of appending to
			// it.
			out = chooser.mContext.openFileOutput(chooser.mFileName, Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, HistoryReadRunnable.TAG_RECORDS);
			for (int i = 0; i < records.size(); i++) {
				HistoricalRecord record = (HistoricalRecord) records.get(i);
				serializer.startTag(null, HistoryReadRunnable.TAG_RECORD);
				// flattenToString gives the form that ComponentName.unflattenFromString parses
				// when the file is read back.
				serializer.attribute(null, HistoryReadRunnable.ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
				serializer.attribute(null, HistoryReadRunnable.ATTRIBUTE_TIME, String.valueOf(record.time));
				serializer.attribute(null, HistoryReadRunnable.ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
				serializer.endTag(null, HistoryReadRunnable.TAG_RECORD);
			}
			serializer.endTag(null, HistoryReadRunnable.TAG_RECORDS);
			serializer.endDocument();
		} catch (IOException e) {
			Log.e(ActivityHistoryChooser.TAG, "Error writing history file " + chooser.mFileName, e);
		} finally {
			// out stays null when openFileOutput itself threw, so there is nothing to close.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Nothing more to do
				}
			}
		}
	}
}

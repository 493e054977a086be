package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a chooser's history file (as HistoryWriteRunnable writes it). The records read go before
 * the ones chosen meanwhile, the history is trimmed, and the activities are re-sorted on the main
 * thread. A missing file leaves the history as it is.
 */
final class HistoryReadRunnable implements Runnable
{
	static final String TAG_RECORDS = "historical-records";
	static final String TAG_RECORD = "historical-record";
	static final String ATTRIBUTE_ACTIVITY = "activity";
	static final String ATTRIBUTE_TIME = "time";
	static final String ATTRIBUTE_WEIGHT = "weight";

	final ActivityHistoryChooser chooser;

	HistoryReadRunnable(ActivityHistoryChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public void run() {
		FileInputStream in;
		try {
			in = chooser.mContext.openFileInput(chooser.mFileName);
		} catch (FileNotFoundException e) {
			return;
		}

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			List records = new ArrayList();
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && TAG_RECORD.equals(parser.getName())) {
					records.add(new HistoricalRecord(
							ComponentName.unflattenFromString(parser.getAttributeValue(null, ATTRIBUTE_ACTIVITY)),
							Long.parseLong(parser.getAttributeValue(null, ATTRIBUTE_TIME)),
							Float.parseFloat(parser.getAttributeValue(null, ATTRIBUTE_WEIGHT))));
				}
			}

			synchronized (chooser.mLock) {
				chooser.mHistory.addAll(0, records);
				chooser.trimHistory();
			}
			chooser.mHandler.post(new HistorySortRunnable(chooser));
		} catch (XmlPullParserException | IOException e) {
			Log.e(ActivityHistoryChooser.TAG, "Error reading history file " + chooser.mFileName, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// Nothing more to do
			}
		}
	}
}

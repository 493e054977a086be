package com.mivorio.dev274283.app265001;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets an episode as ringtone, notification or alarm sound. Not written yet: requests are
 * received and dropped.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

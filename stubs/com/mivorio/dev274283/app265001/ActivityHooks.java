// Stand-in for the app's glue to analytics and ad services, which are not rebuilt here. It does nothing.
package com.mivorio.dev274283.app265001;

import android.widget.LinearLayout;

final class ActivityHooks {
    private ActivityHooks() {
    }

    static void setup(Podcast5295 podcast, LinearLayout layout) {
    }

    static void start() {
    }

    static void resume(Podcast5295 podcast) {
    }

    static void pause() {
    }

    static void release() {
    }

    static void stop() {
    }

    static void onBackPressed(Podcast5295 podcast) {
    }

    static void onCreate(Podcast5295_Episode episode) {
    }

    static void onStart() {
    }

    static void onResume(Podcast5295_Episode episode) {
    }

    static void beforePause() {
    }

    static void onPause() {
    }

    static void onStop() {
    }

    static void onBackPressed(Podcast5295_Episode episode) {
    }

    static void onActivityStop() {
    }
}

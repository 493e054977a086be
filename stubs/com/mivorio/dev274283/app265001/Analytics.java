// Stand-in for the app's glue to analytics services, which are not rebuilt here. It does nothing.
package com.mivorio.dev274283.app265001;

final class Analytics {
    private Analytics() {
    }

    static void init(Podcast5295 podcast) {
    }
}

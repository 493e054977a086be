package com.mivorio.dev274283.app265001;

/**
 * The panel is hidden once its closing animation ends.
 */
final class PanelAnimationListener extends HideViewAnimationListener {
    PanelAnimationListener(SlidingPanel panel) {
        super(panel);
    }
}

package com.mivorio.dev274283.app265001;

/**
 * The way AnimatedBanner slides a banner out of view.
 */
public enum SlideDirection {
    UP,
    DOWN
}

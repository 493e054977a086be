package com.mivorio.dev274283.app265001;

/**
 * What hosts a banner. AnimatedBanner only keeps a reference of this type.
 */
interface BannerHost {
}

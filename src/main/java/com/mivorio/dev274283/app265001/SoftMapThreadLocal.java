/*
 * ThreadLocal that gives each thread its own soft reference to an empty HashMap.
 */
package com.mivorio.dev274283.app265001;

import java.lang.ref.SoftReference;
import java.util.HashMap;

final class SoftMapThreadLocal extends ThreadLocal {
    @Override
    protected final Object initialValue() {
        return new SoftReference(new HashMap());
    }
}

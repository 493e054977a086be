/*
 * Subtype of Cancelable that declares no methods of its own.
 */
package com.mivorio.dev274283.app265001;

public interface CancelableHandle extends Cancelable {
}

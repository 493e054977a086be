/*
 * Something that is shown and can be hidden, and can report whether it is showing.
 */
package com.mivorio.dev274283.app265001;

public interface Dismissable {
    void hide();

    boolean isShowing();
}

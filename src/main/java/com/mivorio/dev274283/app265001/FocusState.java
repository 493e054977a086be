/*
 * Three states: focus held, focus lost but ducking allowed, or lost with no ducking.
 */
package com.mivorio.dev274283.app265001;

enum FocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused;
}

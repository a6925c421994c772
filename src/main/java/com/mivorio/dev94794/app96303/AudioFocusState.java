/*
 * Three audio focus states: no focus, no focus but ducking allowed, and focused.
 */
package com.mivorio.dev94794.app96303;

enum AudioFocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}

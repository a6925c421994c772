/*
 * Five change reasons; what each means depends on the code that reports it.
 */
package com.mivorio.dev94794.app96303;

public enum ChangeReason {
    Center,
    Move,
    Zoom,
    Layout,
    Reset
}

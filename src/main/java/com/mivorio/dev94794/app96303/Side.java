package com.mivorio.dev94794.app96303;

/**
 * Three values, NONE, LEFT and RIGHT, with no behavior attached.
 */
enum Side {
    NONE,
    LEFT,
    RIGHT
}

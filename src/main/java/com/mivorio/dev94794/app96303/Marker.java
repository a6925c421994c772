package com.mivorio.dev94794.app96303;

/**
 * Declares no methods; implementing it only adds a type.
 */
public interface Marker {
}

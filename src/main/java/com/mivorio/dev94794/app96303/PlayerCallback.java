/*
 * Empty interface; it declares no methods for implementers.
 */
package com.mivorio.dev94794.app96303;

public interface PlayerCallback
{
}

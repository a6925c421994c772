/*
 * Empty marker interface; it declares no callbacks.
 */
package com.mivorio.dev94794.app96303;

public interface StateChangeListener
{
}

/*
 * PlayerViewBase subclass that adds no members, behaving as its base.
 */
package com.mivorio.dev94794.app96303;

public final class DefaultPlayerView
        extends PlayerViewBase
{
}

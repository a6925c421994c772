/*
 * An empty final class that declares no fields or methods.
 */
package com.mivorio.dev94794.app96303;

public final class FeedDefaults
{
}

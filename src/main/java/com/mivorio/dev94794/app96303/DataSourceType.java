/*
 * Source kinds the wrapper records; NONE before any source is set.
 */
package com.mivorio.dev94794.app96303;

public enum DataSourceType
{
    NONE,
    FILE_DESCRIPTOR,
    PATH_OR_URL,
    CONTENT_URI
}

/*
 * Empty final class with no members.
 */
package com.mivorio.dev94794.app96303;

public final class Placeholder {
}

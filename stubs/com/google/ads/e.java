// Stand-in for the legacy AdMob SDK's error code type (shrunk name e): the type only.
package com.google.ads;

public class e {
}

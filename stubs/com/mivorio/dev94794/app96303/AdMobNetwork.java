// Stand-in for the app's AdMob banner adapter (an outside ad service, not rebuilt): shows nothing.
package com.mivorio.dev94794.app96303;

final class AdMobNetwork extends NullAdNetwork {
}

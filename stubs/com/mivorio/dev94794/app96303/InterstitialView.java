// Stand-in for the interstitial ad SDK's view type (an outside ad service, not rebuilt): the type only.
package com.mivorio.dev94794.app96303;

final class InterstitialView {
}

/*
 * Stand-in for the ad service's settings: only the placement the screens name; no ad is shown.
 */
package com.mivorio.dev584538.app948331;

final class AdConfig {
    private AdConfig() {
    }

    enum Placement { CONTENT }
}

// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

/**
 * The type scale (displayLarge … labelSmall). material3's class has the same slots, so it is used
 * as is and the TV MaterialTheme hands it straight to material3's.
 */
typealias Typography = androidx.compose.material3.Typography

// Stand-in for androidx.tv (tv-material / tv-foundation), which the reachable registries do not
// serve; it hands the work on to Compose material3 1.3.1 and foundation 1.7.6.
package androidx.tv.material3

/** Opt-in marker; the app only names it in @OptIn, and no API of this stand-in requires it. */
@RequiresOptIn(message = "This TV Material API is experimental and may change.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

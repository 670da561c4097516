/*
 * Wraps the callback-based LocationManager in a suspending call. It first takes the most accurate
 * recent last-known fix from the enabled GPS and network providers. Only when there is none does
 * it register a listener and wait, with a timeout. The listener, the timeout, the early exits and
 * the error path all end in one shared finish routine, which unregisters the listener and resumes
 * the coroutine.
 */
package art.dinkel.sabai

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Best-effort current location: the most accurate last-known fix from GPS or network
 * that is at most two minutes old, otherwise a fresh fix within 12 s; null if none.
 */
@SuppressLint("MissingPermission")
suspend fun locate(manager: LocationManager): Location? =
    suspendCancellableCoroutine { cont ->
        val handler = Handler(Looper.getMainLooper())
        // Declared before finish so finish can unregister it; it is assigned just below, before
        // any path can call finish.
        var listener: LocationListener? = null
        fun finish(loc: Location?) {
            listener?.let { manager.removeUpdates(it) }
            // The timeout and a late fix can both reach finish, and resuming a continuation twice
            // throws, so only the first caller's result is used.
            if (cont.isActive) cont.resume(loc)
        }
        val timeout = Runnable { finish(null) }
        listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Ignore fixes older than two minutes.
                if (System.currentTimeMillis() - location.time < 120000L) {
                    // The pending timeout is dropped first so it does not run after a real fix has
                    // been delivered.
                    handler.removeCallbacks(timeout)
                    finish(location)
                }
            }
            @Deprecated("Android callback")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // On cancellation both pending pieces are cleared, so neither the posted timeout nor the
        // listener outlives the coroutine.
        cont.invokeOnCancellation {
            handler.removeCallbacks(timeout)
            listener?.let { manager.removeUpdates(it) }
        }
        try {
            val providers = manager.getProviders(true).filter {
                it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER
            }
            // Example: GPS 30 s old at 15 m and network 60 s old at 40 m gives GPS. A 3-minute-old
            // fix, or one with a negative age, is dropped by the range check.
            val best = providers
                .mapNotNull { manager.getLastKnownLocation(it) }
                .filter { System.currentTimeMillis() - it.time in 0L..120000L }
                .minByOrNull { it.accuracy }
            if (best != null) {
                finish(best)
            } else if (providers.isEmpty()) {
                finish(null)
            } else {
                // The same listener is registered with every remaining provider, so the first
                // qualifying fix from any of them ends the wait.
                for (provider in providers) {
                    @Suppress("DEPRECATION")
                    manager.requestLocationUpdates(provider, 0L, 0f, listener!!, Looper.getMainLooper())
                }
                // Without a fresh fix within 12000 ms the call returns null.
                handler.postDelayed(timeout, 12000L)
            }
        } catch (e: Exception) {
            // Any failure, such as a missing permission, returns null instead of propagating.
            finish(null)
        }
    }

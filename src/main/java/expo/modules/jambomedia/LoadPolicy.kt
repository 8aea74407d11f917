package expo.modules.jambomedia

import android.app.ActivityManager
import android.content.Context
import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Per-player buffering windows for the HLS pipeline, picked via
 * [loadControl] and [errorPolicy].
 */
internal object LoadPolicy {

    // Buffering targets (DefaultLoadControl).
    private const val MIN_AHEAD_MS = 50_000
    /**
     * The ahead window is 50 s to 120 s; a low-RAM device halves the ceiling and back buffer. Byte
     * budget example: (60 + 120) s at 500,000 B/s = 90,000,000 bytes, or (30 + 60) s = 45,000,000
     * on a low-RAM device.
     */
    private const val MAX_AHEAD_MS = 120_000
    // Played-back media kept for seeking backwards.
    private const val BACK_MS = 60_000
    private const val MAX_AHEAD_MS_LOW_RAM = 60_000
    private const val BACK_MS_LOW_RAM = 30_000
    // Assumed stream bytes per second; sizes the byte budget from the back /
    // ahead time targets.
    private const val REFERENCE_BYTES_PER_SECOND = 500_000
    /**
     * Playback starts with 2.5 s buffered, but after a rebuffer it waits for 5 s, so it stalls
     * less often.
     */
    private const val START_AFTER_MS = 2_500
    private const val RESUME_AFTER_REBUFFER_MS = 5_000

    // Error recovery.
    private const val FIRST_RETRY_DELAY_MS = 1_000L
    /**
     * Caps the backoff so a long outage still retries every 8 s rather than doubling without end.
     */
    private const val MAX_RETRY_DELAY_MS = 8_000L
    // delay = FIRST << min(errorCount - 1, MAX_BACKOFF_SHIFT): 1 s, 2 s, 4 s, 8 s, then capped.
    private const val MAX_BACKOFF_SHIFT = 3

    // Cause chain iteration cap. Depth past it is pathological; also guards
    // against cause cycles longer than one link.
    private const val CAUSE_CHAIN_LIMIT = 16

    /**
     * Reads the low-RAM flag once, when the player is built; a change later doesn't resize an
     * existing LoadControl.
     */
    fun loadControl(context: Context): LoadControl {
        val isLowRam = (context.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .isLowRamDevice
        val backMs = if (isLowRam) BACK_MS_LOW_RAM else BACK_MS
        val maxAheadMs = if (isLowRam) MAX_AHEAD_MS_LOW_RAM else MAX_AHEAD_MS
        return DefaultLoadControl.Builder()
            .setBackBuffer(backMs, true)
            .setBufferDurationsMs(
                MIN_AHEAD_MS,
                maxAheadMs,
                START_AFTER_MS,
                RESUME_AFTER_REBUFFER_MS,
            )
            // The byte ceiling takes precedence over the time targets; it is
            // sized by targetBytes to cover them.
            .setPrioritizeTimeOverSizeThresholds(false)
            .setTargetBufferBytes(targetBytes(backMs, maxAheadMs))
            .build()
    }

    // The byte ceiling has to cover the allocator's own time targets, which
    // depend on RAM, so it's derived from the same constants.
    private fun targetBytes(backMs: Int, maxAheadMs: Int): Int =
        ((backMs + maxAheadMs) / 1000) * REFERENCE_BYTES_PER_SECOND

    /**
     * hasRunway is called on the loader's retry path, so it has to be cheap and safe to call off
     * the main thread.
     */
    fun errorPolicy(hasRunway: () -> Boolean): LoadErrorHandlingPolicy =
        PatientLoadErrorPolicy(hasRunway)

    /**
     * When the network is gone, loads are retried indefinitely but quietly,
     * with capped exponential backoff so we don't spin the network stack,
     * as long as [hasRunway] reports buffer left to ride it out.
     *
     * Errors that retrying can't fix (a 4xx response) fail fast. Everything
     * else that isn't network loss ([isLostNetwork]) is bounded by the stock
     * retry policy and then surfaces so the player can react.
     */
    private class PatientLoadErrorPolicy(
        private val hasRunway: () -> Boolean,
    ) : DefaultLoadErrorHandlingPolicy() {
        // Written by getRetryDelayMsFor and read by getMinimumLoadableRetryCount.
        @Volatile
        private var waitingOnNetwork: Boolean = false

        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            // Int.MAX_VALUE means no retry limit, but only while the last error was lost network
            // and the buffer can still hide the outage. Once either stops holding, the stock limit
            // applies again.
            if (waitingOnNetwork && hasRunway()) return Int.MAX_VALUE
            return super.getMinimumLoadableRetryCount(dataType)
        }

        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val stockDelay = super.getRetryDelayMsFor(loadErrorInfo)
            // A fatal classification from the stock policy wins over everything below, including
            // network loss somewhere in the cause chain.
            if (stockDelay == C.TIME_UNSET) {
                // The stock policy classified this as fatal (e.g. a parser error).
                // Stop loads immediately, same as stock behavior.
                waitingOnNetwork = false
                return C.TIME_UNSET
            }
            var lostNetwork = false
            val parts = loadErrorInfo.exception.causeChain()
            var depth = 0
            // depth++ counts the element about to be read, so at most CAUSE_CHAIN_LIMIT throwables
            // are looked at. Any cause past the limit is ignored.
            while (parts.hasNext() && depth++ < CAUSE_CHAIN_LIMIT) {
                val ex = parts.next()
                // A definitive 4xx isn't transient — retrying it just loops
                // forever and starves the buffer. Fail fast and surface the
                // error instead. Checked before the network check below since
                // InvalidResponseCodeException is also an HttpDataSourceException.
                if (ex is HttpDataSource.InvalidResponseCodeException &&
                    ex.responseCode in 400..499
                ) {
                    // Clearing the flag here also drops the unlimited retry count, so a 4xx ends
                    // retries even after a run of network errors.
                    waitingOnNetwork = false
                    return C.TIME_UNSET
                }
                if (ex.isLostNetwork()) lostNetwork = true
            }
            // Set from the whole walk: any network-type exception anywhere in the chain counts as
            // lost network.
            waitingOnNetwork = lostNetwork
            if (!lostNetwork) return stockDelay // bounded retry, then give up

            // Lost network: retry indefinitely with capped exponential backoff
            // (1s, 2s, 4s, 8s, then 8s), quietly, while the buffer keeps
            // draining. If the buffer has run dry there's nothing left to ride
            // out: fall back to the stock policy.
            if (!hasRunway()) return stockDelay
            // errorCount starts at 1. With shift capped at 3, 1000 shl 3 = 8000, so minOf only
            // guards the cap if the constants change.
            val attempt = loadErrorInfo.errorCount - 1 // 0 on the first error
            val shift = attempt.coerceIn(0, MAX_BACKOFF_SHIFT)
            return minOf(FIRST_RETRY_DELAY_MS shl shift, MAX_RETRY_DELAY_MS)
        }

        // Loss of network, as opposed to a server reply.
        private fun Throwable.isLostNetwork(): Boolean =
            (this is HttpDataSource.HttpDataSourceException &&
                this !is HttpDataSource.InvalidResponseCodeException) ||
                this is UnknownHostException ||
                this is SocketTimeoutException ||
                this is ConnectException ||
                this is SocketException

        // The throwable and its causes. A cause that's its own cause ends
        // the walk there rather than looping through it.
        private fun Throwable.causeChain(): Iterator<Throwable> = iterator {
            var cur: Throwable? = this@causeChain
            while (cur != null) {
                yield(cur)
                // takeIf only stops a throwable that is its own cause; a longer cycle is stopped
                // by CAUSE_CHAIN_LIMIT in the caller.
                cur = cur.cause?.takeIf { it !== cur }
            }
        }
    }
}

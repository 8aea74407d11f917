/*
 * Builds a one-shot nested map of device build facts, system and process memory, storage,
 * read-ahead cache figures and recent process exits, ready to hand to a caller. collect drives
 * everything: it reads ActivityManager, Debug, Runtime and StatFs directly and hands parsing to
 * summaryKb, filmMap and exits. exits lists up to five past exit records on API 30 and later, and
 * trace attaches a bounded trace to ANR and native-crash exits, reducing binary tombstones through
 * printableRuns. Several reads are wrapped in runCatching, so one failing source yields null or an
 * empty value instead of aborting the snapshot.
 */
package expo.modules.jambomedia

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Process
import android.os.StatFs
import expo.modules.jambomedia.offline.OfflineCache

/**
 * A snapshot of device, memory, storage, read-ahead and process-exit
 * diagnostics. The system calls are metadata reads; the read-ahead numbers
 * come from state the cache already holds.
 */
object Diagnostics {
    /**
     * Builds a fresh map on every call; Diagnostics itself keeps no state between calls.
     */
    fun collect(context: Context): Map<String, Any?> {
        val app = context.applicationContext
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills the passed object in place, so also yields the filled instance.
        val memory = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        val runtime = Runtime.getRuntime()
        val storage = StatFs(app.filesDir.path)
        // Free space is read once, so the reported freeBytes and the cap that capFor computes from
        // it describe the same moment.
        val availableBytes = storage.availableBytes

        return mapOf(
            "device" to mapOf(
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "hardware" to Build.HARDWARE,
                "android" to Build.VERSION.RELEASE,
                "sdk" to Build.VERSION.SDK_INT,
                "abis" to Build.SUPPORTED_ABIS.joinToString(","),
                "is64Bit" to Process.is64Bit(),
            ),
            "memory" to mapOf(
                // What the device has
                "totalBytes" to memory.totalMem,
                "availableBytes" to memory.availMem,
                "lowNow" to memory.lowMemory,
                "lowRamDevice" to activityManager.isLowRamDevice,
                "memoryClassMb" to activityManager.memoryClass,
                // What we use
                "appPssKb" to Debug.getPss(),
                "javaHeapUsedBytes" to (runtime.totalMemory() - runtime.freeMemory()),
                "javaHeapMaxBytes" to runtime.maxMemory(),
                "summaryKb" to summaryKb(
                    runCatching {
                        // If this throws, null reaches summaryKb, which then reports an empty map
                        // rather than failing the snapshot.
                        Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }.memoryStats
                    }.getOrNull(),
                ),
                "nativeHeapAllocatedBytes" to Debug.getNativeHeapAllocatedSize(),
            ),
            "storage" to mapOf(
                "freeBytes" to availableBytes,
                "totalBytes" to storage.totalBytes,
                "offlineBytes" to runCatching { OfflineCache.usedBytes(app) }.getOrNull(),
            ),
            "readAhead" to mapOf(
                "openCapBytes" to StreamSessionCache.capBytes(),
                "sessionBytes" to StreamSessionCache.usedBytes(),
                "capIfOpenedNow" to StreamSessionCache.capFor(availableBytes),
                "minUsefulBytes" to StreamSessionCache.minUsefulBytes(),
                "lastFilm" to StreamSessionCache.film.current()?.let(::filmMap),
                "playerFirstMs" to ReadAheadPlan.PLAYER_FIRST_MS,
            ),
            "exits" to exits(activityManager, app.packageName),
        )
    }

    /** The `summary.*` memory stats as numbers, keyed without the `summary.` prefix; values in KiB */
    internal fun summaryKb(memoryStats: Map<String, String>?): Map<String, Long> =
        (memoryStats ?: emptyMap())
            .filterKeys { it.startsWith("summary.") }
            .mapNotNull { (key, value) ->
                value.trim().toLongOrNull()?.let { key.removePrefix("summary.") to it }
            }
            .toMap()

    /**
     * Flattens a session record into plain values; closedAt stays null while the film is still
     * open.
     */
    internal fun filmMap(film: FilmSessionRecord): Map<String, Any?> = mapOf(
        "capBytes" to film.capBytes,
        "peakBytes" to film.peakBytes,
        "openedAt" to film.openedAt,
        "closedAt" to film.closedAt,
        "rangesPlanned" to film.rangesPlanned,
        "bytesFetched" to film.bytesFetched,
        "maxPlayerAheadMs" to film.maxPlayerAheadMs,
    )

    @SuppressLint("NewApi")
    private fun exits(
        activityManager: ActivityManager,
        packageName: String,
    ): List<Map<String, Any?>> {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from Android 11 (API
        // 30), which is also why NewApi lint is suppressed; older devices report no exits.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return emptyList()
        }
        val reasons = runCatching {
            // A pid of 0 matches any process of the package, and at most 5 records come back; a
            // failure becomes an empty list through orEmpty.
            activityManager.getHistoricalProcessExitReasons(packageName, 0, 5)
        }.getOrNull().orEmpty()

        // The platform reports pss and rss in KiB, hence the key names.
        return reasons.map { exit ->
            mapOf(
                "reason" to reasonName(exit.reason),
                "at" to exit.timestamp,
                "description" to exit.description,
                "status" to exit.status,
                "importance" to exit.importance,
                "pssKb" to exit.pss,
                "rssKb" to exit.rss,
                // native crashes carry a tombstone, ANRs a stack dump
                "trace" to trace(exit),
            )
        }
    }

    @SuppressLint("NewApi")
    private fun trace(exit: ApplicationExitInfo): String? {
        // Only these two reasons are read for a trace; every other exit returns null without
        // touching the stream.
        if (exit.reason != ApplicationExitInfo.REASON_ANR &&
            exit.reason != ApplicationExitInfo.REASON_CRASH_NATIVE
        ) {
            return null
        }
        // A missing stream and a read failure both give null; use closes the stream after reading.
        val bytes = runCatching { exit.traceInputStream?.use { it.readBytes() } }.getOrNull()
            ?: return null
        return when (exit.reason) {
            // ANR dumps are text, decoded as UTF-8 and cut to TRACE_CHARS characters.
            ApplicationExitInfo.REASON_ANR -> bytes.toString(Charsets.UTF_8).take(TRACE_CHARS)
            // a tombstone is binary; only its printable runs are kept
            else -> printableRuns(bytes).take(TRACE_CHARS)
        }
    }

    /** `strings(1)` in-process: runs of >= [MIN_STRING_RUN] printable ASCII */
    internal fun printableRuns(bytes: ByteArray): String {
        // runs gathers kept stretches, each followed by a newline, while run holds the stretch
        // being read.
        val runs = StringBuilder()
        val run = StringBuilder()

        // Keeps the current stretch only if it reaches MIN_STRING_RUN, then always clears it for
        // the next one.
        fun flush() {
            if (run.length >= MIN_STRING_RUN) {
                runs.append(run).append('\n')
            }
            run.setLength(0)
        }
        for (byte in bytes) {
            // Masking turns the signed byte into 0..255, so bytes above 0x7F compare as
            // non-printable instead of negative.
            val char = byte.toInt() and 0xFF
            // For bytes "ab", 0x00, "hello", 0x01: "ab" (2 chars) is dropped at the zero byte,
            // "hello" (5) is kept, giving "hello\n".
            if (char in 0x20..0x7E) run.append(char.toChar()) else flush()
        }
        // Input can end inside a stretch with no non-printable byte after it, so the last one
        // needs its own flush.
        flush()

        return runs.toString()
    }

    /**
     * Any code not listed here becomes "unknown".
     */
    internal fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        else -> "unknown"
    }

    /**
     * The limit is applied after decoding, so it counts characters, not bytes.
     */
    private const val TRACE_CHARS = 8_000

    /**
     * Printable stretches of four or fewer bytes are dropped.
     */
    private const val MIN_STRING_RUN = 5
}

package expo.modules.jambomedia.offline

/**
 * Immutable snapshot of one offline licence together with the title-detail fields the UI
 * needs (title, poster, runtime, …), plus the local transfer state and playback position.
 */
data class Licence(
    val uuid: String,
    val watchableType: String,
    val watchableId: Int,
    val rendition: String,

    /** One of the `STATUS_*` constants. */
    val status: String,

    val issuedAt: Long,
    val expiresAt: Long,
    val playWindowHours: Int,

    /** Null when not set; counted as 0 in [macPayload]. */
    val firstPlayedAt: Long?,
    val playExpiresAt: Long?,

    val bytesExpected: Long?,
    val bytesDone: Long,
    val serverSignature: String,

    val title: String,
    val slug: String?,
    val subtitle: String?,
    val posterUrl: String?,
    val runtimeMinutes: Int?,

    val transfer: String,
    val positionSeconds: Long,
) {
    /**
     * Key combines a fixed prefix with the uuid, so two licences share a key only when their uuids
     * match.
     */
    val cacheKey: String get() = "jambo:$uuid"

    /** Canonical `|`-separated form of the signed licence fields. */
    fun macPayload(): String = listOf(
        "v1", uuid, watchableType, watchableId.toString(), rendition, status,
        issuedAt.toString(), expiresAt.toString(), playWindowHours.toString(),
        (firstPlayedAt ?: 0).toString(), (playExpiresAt ?: 0).toString(),
        serverSignature,
    ).joinToString("|")

    /**
     * Whether playback is permitted at [nowSeconds]: the licence must be active or played,
     * not past its expiry, and not past its play window if one has started.
     */
    fun isPlayable(nowSeconds: Long): Boolean {
        // Issued, expired, revoked and deleted licences are never playable, whatever the
        // timestamps say.
        if (status != STATUS_ACTIVE && status != STATUS_PLAYED) return false
        // The expiry is exclusive: at exactly expiresAt playback is refused, so with expiresAt =
        // 1000, 999 plays and 1000 does not.
        if (nowSeconds >= expiresAt) return false
        // A local copy lets the smart cast to Long work on the nullable property in the next line.
        val playExpiresAt = playExpiresAt
        // A null or non-positive playExpiresAt means no play window has started and only expiresAt
        // applies; otherwise its end is exclusive too.
        return (playExpiresAt == null || playExpiresAt <= 0) || nowSeconds < playExpiresAt
    }

    /**
     * Only a transfer in the complete state counts, so running, paused, queued and failed
     * transfers are all incomplete.
     */
    val isComplete: Boolean get() = transfer == TRANSFER_COMPLETE

    /**
     * Statuses and transfer states are compared as plain strings, so values from JS must match
     * these spellings exactly.
     */
    companion object {
        const val STATUS_ISSUED: String = "issued"
        const val STATUS_ACTIVE: String = "active"
        const val STATUS_PLAYED: String = "played"
        const val STATUS_EXPIRED: String = "expired"
        const val STATUS_REVOKED: String = "revoked"
        const val STATUS_DELETED: String = "deleted"

        const val TRANSFER_QUEUED: String = "queued"
        const val TRANSFER_RUNNING: String = "running"
        const val TRANSFER_PAUSED: String = "paused"
        const val TRANSFER_COMPLETE: String = "complete"
        const val TRANSFER_FAILED: String = "failed"
    }
}

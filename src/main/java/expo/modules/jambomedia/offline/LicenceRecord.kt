package expo.modules.jambomedia.offline

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Licence as received from JS. Numeric timestamps and sizes arrive as `Double` and are
 * truncated to `Long` in [toLicence].
 */
class LicenceRecord : Record {
    /**
     * Defaults apply when JS omits a field, so an absent uuid gives an empty string rather than an
     * error.
     */
    @Field
    var uuid: String = ""

    @Field
    var watchable_type: String = ""

    @Field
    var watchable_id: Int = 0

    @Field
    var rendition: String = "default"

    /**
     * A record sent without a status is treated as issued, which isPlayable rejects.
     */
    @Field
    var status: String = Licence.STATUS_ISSUED

    /**
     * toLong truncates toward zero, so 1700.9 becomes 1700 and fractional seconds are dropped.
     */
    @Field
    var issued_at: Double = 0.0

    @Field
    var expires_at: Double = 0.0

    /** Server clock for this response; not carried into [Licence]. */
    @Field
    var server_time: Double = 0.0

    @Field
    var play_window_hours: Int = 0

    /**
     * Zero or negative values become null in toLicence, so 0.0 and an absent value both mean "not
     * set".
     */
    @Field
    var first_played_at: Double? = null

    @Field
    var play_expires_at: Double? = null

    @Field
    var signature: String = ""

    @Field
    var title: String = ""

    @Field
    var slug: String? = null

    @Field
    var subtitle: String? = null

    @Field
    var poster_url: String? = null

    @Field
    var runtime_minutes: Int? = null

    /**
     * An absent or non-positive size becomes null in toLicence.
     */
    @Field
    var bytes_expected: Double? = null

    /**
     * No positive filter is applied here, so a value of 0 is kept as 0 rather than null.
     */
    @Field
    var bytes_done: Double = 0.0

    /**
     * Builds a [Licence] from these fields plus the existing transfer state and position.
     * `first_played_at`/`play_expires_at`/`bytes_expected` that are not positive become
     * `null`; a missing transfer defaults to queued and a missing position to 0.
     */
    internal fun toLicence(existingTransfer: String?, existingPosition: Long?): Licence =
        Licence(
            uuid = uuid,
            watchableType = watchable_type,
            watchableId = watchable_id,
            rendition = rendition,
            status = status,
            issuedAt = issued_at.toLong(),
            expiresAt = expires_at.toLong(),
            playWindowHours = play_window_hours,
            firstPlayedAt = first_played_at?.toLong()?.takeIf { it > 0 },
            playExpiresAt = play_expires_at?.toLong()?.takeIf { it > 0 },
            bytesExpected = bytes_expected?.toLong()?.takeIf { it > 0 },
            bytesDone = bytes_done.toLong(),
            serverSignature = signature,
            title = title,
            slug = slug,
            subtitle = subtitle,
            posterUrl = poster_url,
            runtimeMinutes = runtime_minutes,
            transfer = existingTransfer ?: Licence.TRANSFER_QUEUED,
            positionSeconds = existingPosition ?: 0,
        )
}

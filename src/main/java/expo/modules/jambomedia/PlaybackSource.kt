package expo.modules.jambomedia

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * A playable HLS source: the JS caller passes `{ uri, startPositionMs }`.
 */
internal class PlaybackSource : Record {
    /**
     * Defaults apply when JS leaves a field out: an empty uri and a resume position of 0.
     */
    @Field
    var uri: String = ""

    // Playhead to resume from.
    @Field
    var startPositionMs: Long = 0
}

/*
 * Converts a CallSignal to and from a JSON object keyed by the constants below. encode writes
 * every field, with the kind as its enum name and JSONObject.NULL for absent optional values.
 * decode reads each field back through the strict helpers at the bottom, then hands them to the
 * CallSignal constructor, whose checks run last. A bad field therefore ends in an exception rather
 * than a partly filled signal.
 */
package com.raldera.nearby.call

import org.json.JSONArray
import org.json.JSONObject

object CallSignalCodec {
    private const val KEY_SIGNAL_ID = "signalId"
    private const val KEY_CALL_ID = "callId"
    private const val KEY_KIND = "kind"
    private const val KEY_SENDER_ID = "senderId"
    private const val KEY_RECIPIENT_ID = "recipientId"
    private const val KEY_ISSUED_AT = "issuedAt"
    private const val KEY_EXPIRES_AT = "expiresAt"
    private const val KEY_EPHEMERAL_PUBLIC_KEY = "ephemeralPublicKey"
    private const val KEY_OFFERED_CODECS = "offeredCodecs"
    private const val KEY_SELECTED_CODEC = "selectedCodec"
    private const val KEY_REASON = "reason"
    private const val KEY_MEDIA_PAYLOAD = "mediaPayload"

    fun encode(signal: CallSignal): JSONObject = JSONObject()
        .put(KEY_SIGNAL_ID, signal.signalId)
        .put(KEY_CALL_ID, signal.callId)
        .put(KEY_KIND, signal.kind.name)
        .put(KEY_SENDER_ID, signal.senderId)
        .put(KEY_RECIPIENT_ID, signal.recipientId)
        .put(KEY_ISSUED_AT, signal.issuedAt)
        .put(KEY_EXPIRES_AT, signal.expiresAt)
        .put(KEY_EPHEMERAL_PUBLIC_KEY, signal.ephemeralPublicKey ?: JSONObject.NULL)
        .put(KEY_OFFERED_CODECS, JSONArray(signal.offeredCodecs))
        .put(KEY_SELECTED_CODEC, signal.selectedCodec ?: JSONObject.NULL)
        .put(KEY_REASON, signal.reason ?: JSONObject.NULL)
        .put(KEY_MEDIA_PAYLOAD, signal.mediaPayload ?: JSONObject.NULL)

    /**
     * A missing, null or non-array offeredCodecs decodes to an empty list, which the constructor
     * rejects only for Invite. A non-string element throws IllegalStateException.
     */
    fun decode(body: JSONObject): CallSignal = CallSignal(
        signalId = body.requireString(KEY_SIGNAL_ID),
        callId = body.requireString(KEY_CALL_ID),
        kind = CallSignalKind.valueOf(body.requireString(KEY_KIND)),
        senderId = body.requireString(KEY_SENDER_ID),
        recipientId = body.requireString(KEY_RECIPIENT_ID),
        issuedAt = body.requireLong(KEY_ISSUED_AT),
        expiresAt = body.requireLong(KEY_EXPIRES_AT),
        ephemeralPublicKey = body.optionalString(KEY_EPHEMERAL_PUBLIC_KEY),
        offeredCodecs = body.optJSONArray(KEY_OFFERED_CODECS)
            ?.let { array -> List(array.length()) { index -> array.opt(index) as? String ?: error("Invalid call codec") } }
            .orEmpty(),
        selectedCodec = body.optionalString(KEY_SELECTED_CODEC),
        reason = body.optionalString(KEY_REASON),
        mediaPayload = body.optionalString(KEY_MEDIA_PAYLOAD),
    )

    /**
     * Non-string and blank values both fail here, so an id of only spaces is rejected before the
     * constructor sees it.
     */
    private fun JSONObject.requireString(key: String): String =
        (opt(key) as? String)?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("$key must be a non-empty string")

    /**
     * An absent key and JSON null both give null. Any other non-string value, such as a number,
     * throws.
     */
    private fun JSONObject.optionalString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return opt(key) as? String
            ?: throw IllegalArgumentException("$key must be a string or null")
    }

    /**
     * Accepts any JSON number but not numeric strings. For example, 1700.0 becomes 1700 and
     * passes, while 1700.5 becomes 1700 and fails the check below.
     */
    private fun JSONObject.requireLong(key: String): Long {
        val value = opt(key) as? Number
            ?: throw IllegalArgumentException("$key must be a number")
        val result = value.toLong()
        // Rejects non-finite and fractional numbers.
        require(result.toDouble() == value.toDouble())
        return result
    }
}

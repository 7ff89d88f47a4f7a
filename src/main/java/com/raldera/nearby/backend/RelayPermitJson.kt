/*
 * Writes permits and revocations to JSON using the same key names as RelayPermitCodec, but without
 * any validation, so unsigned or malformed records are written as they are. Revocations share the
 * permit's fields except scope, times and quotas, and add revokedAt.
 */
package com.raldera.nearby.backend

import org.json.JSONObject

internal object RelayPermitJson {
    fun encode(permit: RelayPermit): JSONObject =
        JSONObject()
            .put("version", permit.version)
            .put("permitId", permit.permitId)
            .put("issuerId", permit.issuerId)
            .put("issuerPublicKey", permit.issuerPublicKey)
            .put("subjectId", permit.subjectId)
            .put("scope", permit.scope.name)
            .put("issuedAt", permit.issuedAt)
            .put("expiresAt", permit.expiresAt)
            .put("epoch", permit.epoch)
            .put("maxEnvelopeBytes", permit.maxEnvelopeBytes)
            .put("maxMessagesPerDay", permit.maxMessagesPerDay)
            .put("signature", permit.signature)

    fun encode(revocation: RelayRevocation): JSONObject =
        JSONObject()
            .put("version", revocation.version)
            .put("permitId", revocation.permitId)
            .put("issuerId", revocation.issuerId)
            .put("issuerPublicKey", revocation.issuerPublicKey)
            .put("subjectId", revocation.subjectId)
            .put("revokedAt", revocation.revokedAt)
            .put("signature", revocation.signature)
}

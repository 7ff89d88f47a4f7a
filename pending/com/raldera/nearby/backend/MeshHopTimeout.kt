package com.raldera.nearby.backend

import android.util.Log
import kotlinx.coroutines.delay

private suspend fun NearbyConnectionsTransport.awaitMeshHopTimeout(
    timeoutMs: Long,
    active: NearbyConnectionsTransport.ActiveMeshForward
) {
    delay(timeoutMs)
    val remotePeerId = active.session.profile.deviceId
    val shouldFail = synchronized(meshForwardLock) {
        // remove(key, value) succeeds only if this exact forward is still registered. A forward
        // that was acknowledged or replaced is left alone, and its photos are not aborted.
        if (activeMeshForwards.remove(remotePeerId, active)) {
            abortOutgoingMeshPhotos(active)
            true
        } else {
            false
        }
    }
    // Logging and diagnostics happen outside the lock.
    if (shouldFail) {
        Log.w("OffgridMesh", "Hop acknowledgement timed out for ${active.record.key.envelopeId.take(8)} from ${remotePeerId.take(8)}")
        diagnostics.record(
            category = DiagnosticCategory.Mesh,
            code = "mesh_hop_ack_timeout",
            message = "Relay custody acknowledgement timed out",
            severity = DiagnosticSeverity.Warning,
            endpointId = remotePeerId,
            operationId = active.record.key.envelopeId
        )
    }
}

package com.raldera.nearby.backend

import com.raldera.nearby.backend.NearbyConnectionsTransport.OutgoingMeshPhotoTransfer

private object NearbyConnectionsTransportAbortOutgoingMeshPhotosActive : kotlin.jvm.internal.PropertyReference1Impl(OutgoingMeshPhotoTransfer::class.java, "active", "getActive()Lcom/raldera/nearby/backend/NearbyConnectionsTransport\$ActiveMeshForward;", 0) {
    /**
     * Reads the active field of an OutgoingMeshPhotoTransfer; any other receiver throws
     * ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as OutgoingMeshPhotoTransfer).active
}

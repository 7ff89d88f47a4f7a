package com.raldera.nearby.backend

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

class NearbyConnectionsTransport(
    context: Context,
    profileRepository: ProfileRepository,
    signalProtocol: SignalProtocol,
    mediaVault: MediaVault,
    radioPreferences: RadioPreferenceStore,
    meshRoutingStore: MeshRoutingStore,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private val identityManager = IdentityManager(profileRepository, signalProtocol)
    private val photoProcessor = PhotoProcessor(context, mediaVault, identityManager)
    private val meshController = MeshController(context, identityManager, meshRoutingStore, radioPreferences)
    private val appContext = context.applicationContext

    internal val sessions = ConcurrentHashMap<String, AuthenticatedSession>()

    private suspend fun finalizeIncomingMeshPhoto(
        key: PayloadKey,
        incomingBinding: IncomingMeshBinding,
        record: MeshPacketRecord,
        payload: Payload,
        spec: PhotoSpec,
    ) {
        var tempFile: File? = null
        var committed: File? = null
        var relay = false
        try {
            val size = payload.asFile()?.size ?: return
            // A negative size means the sender did not announce one, so it is not compared.
            if (size >= 0L && size != spec.byteSize) return
            val forMe = record.recipientId == identityManager.profile.deviceId
            if (forMe) {
                if (!photoProcessor.hasCapacityFor(spec.byteSize)) return
            } else if (!meshController.hasRelayPhotoCapacity(spec.byteSize)) {
                return
            }
            tempFile = photoProcessor.createIncomingTemp(record.key.envelopeId)
            val parent = tempFile.parentFile
            // Leave headroom on the volume beyond the photo itself.
            if (parent != null && parent.usableSpace < spec.byteSize + FREE_SPACE_MARGIN_BYTES) return
            if (!copyNearbyFile(payload, tempFile, spec.byteSize)) return
            if (!photoProcessor.verifyIncoming(tempFile, spec)) return
            if (forMe) {
                committed = photoProcessor.commitIncoming(
                    tempFile,
                    "${record.key.originId}:${record.key.envelopeId}",
                )
                // Clearing the reference hands ownership to the committed file, so the finally
                // block does not discard it.
                tempFile = null
            } else {
                // Set before the relay commit, so a failure inside it still routes cleanup through
                // discardRelayPhoto, even with committed still null.
                relay = true
                committed = meshController.commitRelayPhoto(tempFile, record.key)
                photoProcessor.discard(tempFile)
                tempFile = null
            }
            val result = meshController.completePhoto(record.key, committed, relay)
            // A rejected photo is removed from whichever store it was committed to.
            if (!result.accepted) {
                if (relay) {
                    meshController.discardRelayPhoto(committed)
                } else {
                    photoProcessor.discard(committed)
                }
                return
            }
            result.key?.takeIf { result.sendHopAck }?.let { ackKey ->
                // Only acknowledge over the same link session the photo arrived on.
                sessions[key.endpointId]
                    ?.takeIf {
                        // A matching endpoint id alone is not enough; the epoch and peer id must
                        // also match the link the photo arrived on.
                        it.endpointEpoch == key.endpointEpoch &&
                            it.profile.deviceId == incomingBinding.linkPeerId
                    }
                    ?.let { sendMeshHopAck(it, ackKey) }
            }
            result.receiveOutcome?.let { dispatchNotification(it) }
            if (result.shouldForward || result.receiveOutcome != null) {
                flushMesh()
            }
        } catch (e: Exception) {
            Log.w("OffgridMesh", "Could not finalize mesh photo ${record.key.envelopeId}", e)
            if (relay) {
                meshController.discardRelayPhoto(committed)
            } else if (committed != null) {
                photoProcessor.discard(committed)
            }
        } finally {
            tempFile?.let { photoProcessor.discard(it) }
            // This runs on every exit, including the early returns, so the incoming payload is
            // always released.
            cleanupIncomingPayload(key, false)
        }
    }

    private fun copyNearbyFile(payload: Payload, destination: File, expectedBytes: Long): Boolean {
        // Rejects zero, negative or over-limit sizes before any stream is opened; the limit is 8
        // MiB.
        if (expectedBytes !in 1L..MAX_MESH_PHOTO_BYTES) return false
        val file = payload.asFile() ?: return false
        // Tries the content URI first and falls back to the file descriptor; if neither opens, the
        // copy fails.
        val input: InputStream = file.asUri()?.let { uri ->
            runCatching { appContext.contentResolver.openInputStream(uri) }.getOrNull()
        } ?: runCatching { ParcelFileDescriptor.AutoCloseInputStream(file.asParcelFileDescriptor()) }.getOrNull()
            ?: return false
        return runCatching {
            input.use { raw ->
                BufferedInputStream(raw).use { buffered ->
                    FileOutputStream(destination).use { fileOut ->
                        val out = BufferedOutputStream(fileOut)
                        val buffer = ByteArray(COPY_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val read = buffered.read(buffer)
                            if (read < 0) break
                            total += read
                            // The limit is checked before writing, so no more than expectedBytes
                            // ever reach the destination, and an oversized stream stops early.
                            if (total > expectedBytes || total > MAX_MESH_PHOTO_BYTES) return@runCatching false
                            out.write(buffer, 0, read)
                        }
                        out.flush()
                        // Forces the bytes to disk before the file is verified and committed.
                        fileOut.fd.sync()
                        // A stream that ends short of the announced size also counts as failure.
                        total == expectedBytes
                    }
                }
            }
        }.getOrDefault(false)
    }

    private companion object {
        const val MAX_MESH_PHOTO_BYTES = 8_388_608L
        const val FREE_SPACE_MARGIN_BYTES = 33_554_432L
        const val COPY_BUFFER_SIZE = 65_536
    }
}

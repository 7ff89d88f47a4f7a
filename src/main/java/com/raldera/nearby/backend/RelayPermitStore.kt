/*
 * Keeps the relay permits this device received and those it issued as two JSON arrays in private
 * shared preferences, plus one shared list of revocations. Each save validates the permit through
 * the codec and checks it against the local device id. It then replaces an older permit with the
 * same issuer, subject and scope, unless a matching revocation blocks it. Reads decode the stored
 * array every time and drop entries that fail to decode, are inactive under the time policy or
 * have a revoked id. Public methods are synchronized on the store, so one instance never
 * interleaves its read-modify-write sequences.
 */
package com.raldera.nearby.backend

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray

/**
 * The clock gives the milliseconds used both to validate incoming permits and to filter inactive
 * ones on read, so a fixed lambda can pin time for both.
 */
class RelayPermitStore(
    context: Context,
    private val codec: RelayPermitCodec,
    private val localDeviceId: String,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME, Context.MODE_PRIVATE
    )

    @Synchronized
    fun saveReceived(permit: RelayPermit): Boolean {
        codec.requireValid(permit, clock())
        // A permit for another subject throws IllegalArgumentException; the method returns false
        // only when replacePermit refuses the permit.
        require(permit.subjectId == localDeviceId) {
            "Received relay permit targets another device"
        }
        val permits = readPermits(PREF_RECEIVED).toMutableList()
        val changed = replacePermit(permits, permit)
        // Writing only on change avoids a synchronous commit when a duplicate or older permit
        // arrives.
        if (changed) writePermits(PREF_RECEIVED, permits)
        return changed
    }

    @Synchronized
    fun saveIssued(permit: RelayPermit): Boolean {
        codec.requireValid(permit, clock())
        require(permit.issuerId == localDeviceId) {
            "Issued relay permit has another issuer"
        }
        val permits = readPermits(PREF_ISSUED).toMutableList()
        val changed = replacePermit(permits, permit)
        if (changed) writePermits(PREF_ISSUED, permits)
        return changed
    }

    /**
     * Lower scopePriority wins first, then the later expiry: a FRIEND permit expiring at 100 beats
     * an ENCOUNTER_SILENT one expiring at 900.
     */
    @Synchronized
    fun receivedFor(issuerId: String, allowedScopes: Set<RelayPermitScope>): RelayPermit? =
        readPermits(PREF_RECEIVED)
            .asSequence()
            .filter { it.issuerId == issuerId && it.scope in allowedScopes }
            .sortedWith(
                compareBy<RelayPermit> { scopePriority(it.scope) }
                    .thenByDescending { it.expiresAt }
            )
            .firstOrNull()

    /**
     * Returns the first match in stored order; saves through replacePermit keep one permit per
     * issuer, subject and scope.
     */
    @Synchronized
    fun issuedFor(subjectId: String, scope: RelayPermitScope): RelayPermit? =
        readPermits(PREF_ISSUED).firstOrNull {
            it.subjectId == subjectId && it.scope == scope
        }

    @Synchronized
    fun allReceived(): List<RelayPermit> = readPermits(PREF_RECEIVED)

    @Synchronized
    fun allIssued(): List<RelayPermit> = readPermits(PREF_ISSUED)

    @Synchronized
    fun applyRevocation(revocation: RelayRevocation): Boolean {
        codec.requireValid(revocation)
        require(
            revocation.issuerId == localDeviceId ||
                revocation.subjectId == localDeviceId
        ) { "Relay revocation is unrelated to this device" }

        val received = readPermits(PREF_RECEIVED).toMutableList()
        val issued = readPermits(PREF_ISSUED).toMutableList()
        // Removal uses matches, so the revocation's issuer and subject must agree with the permit,
        // not only its id.
        val removedReceived = received.removeAll { revocation.matches(it) }
        val removedIssued = issued.removeAll { revocation.matches(it) }

        val revocations = readRevocations().toMutableList()
        var storedRevocation = false
        // With a stored marker at revokedAt 100, an incoming 150 replaces it and an incoming 80 or
        // 100 changes nothing.
        if (revocations.none { it.permitId == revocation.permitId }) {
            revocations += revocation
            storedRevocation = true
        } else {
            // Keep only the newest revocation marker for a permit.
            storedRevocation = revocations.removeAll {
                it.permitId == revocation.permitId &&
                    it.revokedAt < revocation.revokedAt
            }.also { removed -> if (removed) revocations += revocation }
        }

        // Each list is committed separately, so a failure between commits can leave permits
        // removed without the revocation stored.
        if (removedReceived) writePermits(PREF_RECEIVED, received)
        if (removedIssued) writePermits(PREF_ISSUED, issued)
        if (storedRevocation) writeRevocations(revocations)
        return removedReceived || removedIssued || storedRevocation
    }

    /**
     * The filter applies to every stored revocation, so this returns only those whose issuer is
     * this device.
     */
    @Synchronized
    fun issuedRevocations(): List<RelayRevocation> =
        readRevocations().filter { it.issuerId == localDeviceId }

    /**
     * Mutates the caller's list in place and leaves writing it back to the caller.
     */
    private fun replacePermit(
        permits: MutableList<RelayPermit>,
        permit: RelayPermit
    ): Boolean {
        // A permit revoked at or after its issue time is never stored again.
        if (readRevocations().any { it.matches(permit) && it.revokedAt >= permit.issuedAt }) {
            return false
        }

        // If the stored permit has issuedAt 200, a new one issued at 200 is rejected and one
        // issued at 300 replaces it.
        val existing = permits.firstOrNull {
            it.issuerId == permit.issuerId &&
                it.subjectId == permit.subjectId &&
                it.scope == permit.scope
        }
        if (existing != null && existing.issuedAt >= permit.issuedAt) return false
        // Removes every entry for the triple, so duplicates left in stored data collapse to the
        // new permit.
        permits.removeAll {
            it.issuerId == permit.issuerId &&
                it.subjectId == permit.subjectId &&
                it.scope == permit.scope
        }
        permits += permit
        return true
    }

    private fun readPermits(key: String): List<RelayPermit> {
        val currentTime = clock()
        // This check uses the permit id alone, unlike matches.
        val revokedIds = readRevocations().mapTo(linkedSetOf()) { it.permitId }
        val raw = preferences.getString(key, null) ?: return emptyList()
        // Corrupt JSON reads as empty, so the next save for this key overwrites the whole array.
        return runCatching {
            JSONArray(raw).let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val permit = runCatching {
                            codec.decode(array.getJSONObject(index))
                        }.getOrNull() ?: continue
                        // With the clock at 1,000,000, an issuedAt of 1,200,000 is within the
                        // 300,000 ms skew and active, while 1,400,000 is not.
                        if (RelayPermitTimePolicy.isActive(
                                permit.issuedAt,
                                permit.expiresAt,
                                currentTime
                            ) &&
                            permit.permitId !in revokedIds
                        ) {
                            add(permit)
                        }
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun writePermits(key: String, permits: List<RelayPermit>) {
        // commit = true writes synchronously on the calling thread while the store's lock is held.
        preferences.edit(commit = true) {
            putString(key, JSONArray().also { array ->
                permits.forEach { array.put(codec.encode(it)) }
            }.toString())
        }
    }

    /**
     * Revocations are never filtered by time or pruned, so the list only grows.
     */
    private fun readRevocations(): List<RelayRevocation> {
        val raw = preferences.getString(PREF_REVOCATIONS, null) ?: return emptyList()
        return runCatching {
            JSONArray(raw).let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val revocation = runCatching {
                            codec.decodeRevocation(array.getJSONObject(index))
                        }.getOrNull() ?: continue
                        add(revocation)
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun writeRevocations(revocations: List<RelayRevocation>) {
        preferences.edit(commit = true) {
            putString(PREF_REVOCATIONS, JSONArray().also { array ->
                revocations.forEach { array.put(codec.encode(it)) }
            }.toString())
        }
    }

    /**
     * A permit matches only when its id, issuer and subject all agree with the revocation.
     */
    private fun RelayRevocation.matches(permit: RelayPermit): Boolean =
        permitId == permit.permitId &&
            issuerId == permit.issuerId &&
            subjectId == permit.subjectId

    /**
     * Lower values are preferred by receivedFor.
     */
    private fun scopePriority(scope: RelayPermitScope): Int = when (scope) {
        RelayPermitScope.FRIEND -> 0
        RelayPermitScope.ENCOUNTER_SILENT -> 1
    }

    private companion object {
        const val PREFERENCES_NAME = "offgrid_relay_permits"
        const val PREF_ISSUED = "issued_permits_v1"
        const val PREF_RECEIVED = "received_permits_v1"
        const val PREF_REVOCATIONS = "revocations_v1"
    }
}

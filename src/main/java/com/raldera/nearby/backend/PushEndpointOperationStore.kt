/*
 * Hands out a saved, rising sequence number for push endpoint register and delete operations, and
 * reuses the same number while the same scope, kind and target are asked for again. The last tuple
 * lives in shared preferences and is read and rewritten under a lock shared by every instance.
 */
package com.raldera.nearby.backend

import android.content.Context

internal class PushEndpointOperationStore(
    context: Context,
    private val operationScope: String,
    preferencesName: String = PreferencesName,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE,
    )

    init {
        require(operationScope.isNotBlank())
    }

    fun registrationSequence(target: String): Long {
        require(
            target.isNotBlank() &&
                target.length <= MaximumTargetLength,
        )
        return sequenceFor(OperationRegister, target)
    }

    fun revocationSequence(): Long = sequenceFor(OperationDelete, "")

    private fun sequenceFor(kind: String, target: String): Long = synchronized(StateLock) {
        // Negative stored values are clamped to 0 and treated like an empty store, so the first
        // call always writes 1.
        val current = preferences.getLong(SequenceKey, 0L).coerceAtLeast(0L)
        val currentScope = preferences.getString(ScopeKey, null)
        val currentKind = preferences.getString(OperationKey, null)
        val currentTarget = preferences.getString(TargetKey, null).orEmpty()
        // Any change in scope, kind or target starts a new number: with register "a" stored at 5,
        // asking for register "a" again returns 5, and asking for revocation returns 6.
        if (
            current <= 0L ||
            currentScope != operationScope ||
            currentKind != kind ||
            currentTarget != target
        ) {
            check(current < Long.MAX_VALUE) { "Push endpoint operation sequence exhausted" }
            val next = current + 1L
            // commit is synchronous, and a failed write throws here, so a number that was never
            // saved is never returned.
            check(
                preferences.edit()
                    .putLong(SequenceKey, next)
                    .putString(ScopeKey, operationScope)
                    .putString(OperationKey, kind)
                    .putString(TargetKey, target)
                    .commit(),
            ) { "Push endpoint operation could not be saved" }
            next
        } else {
            current
        }
    }

    private companion object {
        const val PreferencesName = "offgrid_push_endpoint_operations"
        const val SequenceKey = "operation_sequence_v1"
        const val ScopeKey = "operation_scope_v1"
        const val OperationKey = "operation_kind_v1"
        const val TargetKey = "operation_target_v1"
        const val OperationRegister = "register"
        const val OperationDelete = "delete"
        const val MaximumTargetLength = 4_096
        /**
         * Kept in the companion so every store in the process serialises on one lock, even when
         * instances share a preferences file.
         */
        val StateLock = Any()
    }
}

package com.raldera.nearby.call

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether incoming calls are answered by themselves and play the range-test loop. */
data class CallRangeTestSettings(val enabled: Boolean)

class CallRangeTestSettingsStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE
    )
    private val mutableSettings = MutableStateFlow(
        CallRangeTestSettings(preferences.getBoolean(EnabledKey, false))
    )

    val settings: StateFlow<CallRangeTestSettings> = mutableSettings.asStateFlow()
    val current: CallRangeTestSettings get() = mutableSettings.value

    fun setEnabled(enabled: Boolean): Result<CallRangeTestSettings> = runCatching {
        synchronized(this) {
            val updated = CallRangeTestSettings(enabled)
            if (updated == current) return@runCatching updated
            check(preferences.edit().putBoolean(EnabledKey, enabled).commit()) {
                "Range-test settings could not be saved"
            }
            mutableSettings.value = updated
            updated
        }
    }

    private companion object {
        const val PreferencesName = "offgrid_call_range_test"
        const val EnabledKey = "auto_answer_range_test_v1"
    }
}

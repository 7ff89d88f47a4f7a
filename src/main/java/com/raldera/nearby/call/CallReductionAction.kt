/*
 * Names nine outcomes that call handling can report, from None to Rejected.
 */
package com.raldera.nearby.call

enum class CallReductionAction {
    None, RingIncoming, OutgoingAccepted, SendBusy, RemoteEnded,
    RecordMissed, InternetMediaSignal, Duplicate, Rejected
}

/*
 * Turns a receive outcome into at most one user notification, looking up the sender's name and
 * alert preferences in the repository's current snapshot before choosing the notifier call.
 */
package com.raldera.nearby.backend

class IncomingNotificationDispatcher(
    private val repository: OffgridRepository,
    private val notifier: NearbyNotifier,
) {
    /**
     * Re-reads the current snapshot to resolve the sender and posts the notification matching
     * the outcome. Prominent alerts only apply to friends who have them enabled.
     */
    fun dispatch(outcome: ReceiveOutcome) {
        // Outcomes without a peer id are dropped before any lookup.
        val peerId = outcome.peerId ?: return
        val snapshot = repository.snapshot.value
        val peer = snapshot.peers.firstOrNull { it.deviceId == peerId }
        // Unknown peers still get notified under a generic name.
        val displayName = peer?.displayName ?: "Nearby person"
        val preview = outcome.preview.orEmpty()
        when (outcome.notification) {
            IncomingNotification.None -> Unit
            // Prominent needs the global friend-alert switch, friend status and the peer's own
            // flag; an unknown peer evaluates to false.
            IncomingNotification.Message ->
                notifier.message(
                    peerId = peerId,
                    name = displayName,
                    preview = preview,
                    prominent = snapshot.friendAlerts &&
                        peer?.friendship == FriendshipState.Friend &&
                        peer.prominentAlerts,
                )
            // Knocks also forward the outcome's urgent flag.
            IncomingNotification.Knock ->
                notifier.knock(
                    peerId = peerId,
                    name = displayName,
                    preview = preview,
                    urgent = outcome.urgent,
                    prominent = snapshot.friendAlerts &&
                        peer?.friendship == FriendshipState.Friend &&
                        peer.prominentAlerts,
                )
            // Requests and acceptances skip the prominence check entirely.
            IncomingNotification.FriendRequest ->
                notifier.friendRequest(peerId, displayName, preview)
            IncomingNotification.FriendAccepted ->
                notifier.friendAccepted(peerId, displayName)
        }
    }
}

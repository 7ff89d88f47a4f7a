/*
 * Names nine transport actions: restarts, flushes, mesh pruning, a peer disconnect or ping, and a
 * self-test.
 */
package com.raldera.nearby.backend

enum class DiagnosticTransportAction {
    RestartAdvertising,
    RestartDiscovery,
    RestartRadio,
    DisconnectPeer,
    FlushOutbox,
    FlushMesh,
    PruneMesh,
    PingPeer,
    RunSelfTest
}

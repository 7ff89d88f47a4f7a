/*
 * Enumerates the twenty-three packet kinds an OutboxItem can carry, and declaration order fixes
 * each value's ordinal.
 */
package com.raldera.nearby.backend

enum class PacketType { Hello, Profile, FriendRequest, FriendResponse, FriendRemove, Knock, Message, Ack, Photo, PhotoTransfer, FindRequest, FindResponse, UwbOffer, UwbAnswer, FindStop, MeshRelay, MeshFileTransfer, MeshHopAck, DiagnosticPing, DiagnosticPong, RelayPermit, RelayRevocation, CallSignal }

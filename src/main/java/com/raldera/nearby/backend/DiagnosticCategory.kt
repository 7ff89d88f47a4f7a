/*
 * Lists the thirteen categories a DiagnosticEvent's category field can hold.
 */
package com.raldera.nearby.backend

enum class DiagnosticCategory {
    App,
    System,
    Permission,
    Radio,
    Discovery,
    Connection,
    Authentication,
    Payload,
    Mesh,
    Relay,
    Recovery,
    Uwb,
    Storage
}

/*
 * Names six link phases, keeping Disconnected and Failed as separate values.
 */
package com.raldera.nearby.backend

enum class DiagnosticLinkPhase { Discovered, Connecting, Authenticating, Connected, Disconnected, Failed }

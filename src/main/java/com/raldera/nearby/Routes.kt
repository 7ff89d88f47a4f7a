/*
 * Holds the navigation route patterns; the ones with {personId} are templates, and the three
 * functions fill that placeholder, e.g. person("42") gives "person/42", matching Person.
 */
package com.raldera.nearby

internal object Routes {
    const val People = "people"
    const val Person = "person/{personId}"
    const val Finder = "finder/{personId}"
    const val Messages = "messages"
    const val Conversation = "conversation/{personId}"
    const val Settings = "settings"
    const val Readiness = "readiness"
    const val Technical = "technical"
    fun person(id: String) = "person/$id"
    fun conversation(id: String) = "conversation/$id"
    fun finder(id: String) = "finder/$id"
}

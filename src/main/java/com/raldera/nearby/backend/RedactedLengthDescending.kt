/*
 * Sorts strings longest first, so "abc" comes before "a".
 */
package com.raldera.nearby.backend

class RedactedLengthDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}

package com.raldera.nearby.backend

/** Local perspective in a Find Friend session. */
enum class FindRole {
    /** Device that initiated the request. */
    Finder,

    /** Device that received the request and can approve or decline it. */
    Target,
}

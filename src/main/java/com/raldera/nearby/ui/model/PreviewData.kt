/*
 * Fixed sample data whose people, conversations, requests and message threads join through shared
 * person id strings. Every personId used in conversations and requests, and every messages key,
 * matches an entry in people. The values are read-only lists and maps, built once when the object
 * is first accessed.
 */
package com.raldera.nearby.ui.model

object PreviewData {
    /**
     * Ids here are the join keys, and person falls back to the first entry, so the list must stay
     * non-empty.
     */
    val people: List<Person> = listOf(
        Person(
            id = "alex",
            name = "Alex Morgan",
            initials = "AM",
            presence = Presence.Available,
            signal = SignalStrength.Strong,
            isFriend = true,
            isFavorite = true,
            note = "At the north entrance",
        ),
        Person(
            id = "sam",
            name = "Sam Rivera",
            initials = "SR",
            presence = Presence.Busy,
            signal = SignalStrength.Medium,
            isFriend = true,
            note = "Moving around",
        ),
        Person(
            id = "maya",
            name = "Maya",
            initials = "M",
            presence = Presence.Available,
            signal = SignalStrength.Strong,
            isFriend = false,
        ),
        Person(
            id = "jordan",
            name = "Jordan",
            initials = "J",
            presence = Presence.Away,
            signal = SignalStrength.Fading,
            isFriend = false,
        ),
        Person(
            id = "noor",
            name = "Noor Hassan",
            initials = "NH",
            presence = Presence.Away,
            signal = SignalStrength.Medium,
            isFriend = true,
            isFavorite = true,
            note = "Seen nearby 18 min ago",
        ),
    )

    /**
     * Alex's and Sam's previews repeat the last message of their threads, while Noor's row is
     * pending and its preview is not taken from the thread.
     */
    val conversations: List<ConversationPreview> = listOf(
        ConversationPreview("alex", "I can see the blue gate now.", "Now", unreadCount = 2),
        ConversationPreview("sam", "Meet you by the food trucks?", "4 min", unreadCount = 0),
        ConversationPreview("noor", "This will send when Noor is nearby.", "Waiting", isPending = true),
    )

    /**
     * Requests come only from the two people with isFriend false, and only Jordan's is urgent.
     */
    val requests: List<KnockRequest> = listOf(
        KnockRequest("maya", "Hey, are you with the cycling group?", "Just now"),
        KnockRequest("jordan", "Can you help me find the west exit?", "3 min ago", urgent = true),
    )

    /**
     * There are threads only for alex, sam and noor, so get returns null for maya or jordan.
     * Message ids restart at 1 in each thread.
     */
    val messages: Map<String, List<ChatMessage>> = mapOf(
        "alex" to listOf(
            ChatMessage("1", "Are you still near the entrance?", "14:22", sentByMe = true, status = "Delivered"),
            ChatMessage("2", "Yes — I am next to the map board.", "14:23", sentByMe = false),
            ChatMessage("3", "I can see the blue gate now.", "14:24", sentByMe = false),
        ),
        "sam" to listOf(
            ChatMessage("1", "Where did everyone go?", "13:48", sentByMe = false),
            ChatMessage("2", "We moved towards the food trucks.", "13:50", sentByMe = true, status = "Delivered"),
            ChatMessage("3", "Meet you by the food trucks?", "13:51", sentByMe = false),
        ),
        "noor" to listOf(
            ChatMessage("1", "I am heading back soon.", "12:05", sentByMe = false),
            ChatMessage("2", "Perfect — message me when you are close.", "12:08", sentByMe = true, status = "Delivered"),
            ChatMessage("3", "I saved your spot near the stage.", "Waiting", sentByMe = true, status = "Waiting for contact"),
        ),
    )

    /**
     * For an unknown id this returns people.first(), Alex, rather than null or throwing, so a
     * wrong id quietly shows Alex.
     */
    fun person(id: String): Person = people.firstOrNull { it.id == id } ?: people.first()
}

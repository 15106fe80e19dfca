// Stand-in for Firebase Cloud Messaging, whose real AAR needs Google Play services and Google's
// push server: it keeps the topics subscribed.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    val topics: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Unlike Firebase, returns no Task and only records the topic locally.
     */
    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

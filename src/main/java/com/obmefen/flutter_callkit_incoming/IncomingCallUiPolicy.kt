/*
 * Tracks, per call id, whether its incoming UI is visible and whether ringing has begun. After
 * finish, setVisible and begin ignore that id, and begin succeeds only once per id.
 */
package com.obmefen.flutter_callkit_incoming

internal class IncomingCallUiPolicy {
    private val visible = linkedSetOf<String>()
    private val ringing = linkedSetOf<String>()
    private val finished = linkedSetOf<String>()

    fun setVisible(id: String, value: Boolean) {
        if (id.isEmpty() || finished.contains(id)) return
        if (value) visible.add(id) else visible.remove(id)
    }

    fun isVisible(id: String) = visible.contains(id)

    fun isRinging(id: String) = ringing.contains(id)

    fun begin(id: String) = id.isNotEmpty() && !finished.contains(id) && ringing.add(id)

    fun finish(id: String) {
        visible.remove(id)
        ringing.remove(id)
        finished.add(id)
        // Only the 64 most recently added finished ids are kept; an evicted id can begin again.
        while (finished.size > 64) finished.remove(finished.first())
    }
}

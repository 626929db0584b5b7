/*
 * Derives each call id's state from two sets, with ended taking priority over accepted. An id in
 * neither set is RINGING, including unknown ids and ended ids evicted from the 64-entry history.
 */
package com.obmefen.flutter_callkit_incoming

// call id별 상태를 판정합니다. 종료된 call id는 다시 수락되지 않습니다.
internal class TelecomCallLifecycle {
    enum class State {
        RINGING,
        ACTIVE,
        ENDED,
    }

    private val accepted = linkedSetOf<String>()
    private val ended = linkedSetOf<String>()

    fun state(id: String): State = when {
        ended.contains(id) -> State.ENDED
        accepted.contains(id) -> State.ACTIVE
        else -> State.RINGING
    }

    /**
     * Accepting an id that is already accepted still returns true.
     */
    fun accept(id: String): Boolean {
        if (id.isEmpty() || ended.contains(id)) return false
        accepted.add(id)
        return true
    }

    fun end(id: String) {
        accepted.remove(id)
        ended.add(id)
        while (ended.size > 64) ended.remove(ended.first())
    }
}

package com.obmefen.flutter_callkit_incoming

internal class IncomingRingtoneOwner {
    private var owner: String? = null

    fun begin(id: String) {
        // Replaces any previous owner unconditionally.
        owner = id
    }

    // 현재 소유자와 다른 call id의 중지 요청은 무시합니다.
    fun stop(id: String? = null): Boolean {
        val current = owner
        // A null id, or no current owner, always clears and returns true.
        if (id != null && current != null && id != current) return false
        owner = null
        return true
    }
}

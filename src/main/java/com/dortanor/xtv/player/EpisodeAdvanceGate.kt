/*
 * Lets a source-request and target pair be claimed only once in a row. failed releases only a
 * matching claim so it can be retried, and reset clears any claim.
 */
package com.dortanor.xtv.player

class EpisodeAdvanceGate {
    private var claimed: Pair<String, String>? = null

    fun claim(sourceRequest: String, targetId: String): Boolean {
        val request = sourceRequest to targetId
        if (request == claimed) return false
        claimed = request
        return true
    }

    fun failed(sourceRequest: String, targetId: String) {
        if (claimed == sourceRequest to targetId) claimed = null
    }

    fun reset() {
        claimed = null
    }
}

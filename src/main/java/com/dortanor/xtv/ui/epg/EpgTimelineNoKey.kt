/*
 * Single shared key function that returns null for every timeline item.
 */
package com.dortanor.xtv.ui.epg

private object EpgTimelineNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

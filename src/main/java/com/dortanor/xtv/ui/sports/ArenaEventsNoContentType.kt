/*
 * Returns null for every item, so all events share one content type.
 */
package com.dortanor.xtv.ui.sports

private object ArenaEventsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

/*
 * A stateless singleton, so one shared instance serves every channel list.
 */
package com.dortanor.xtv.ui

/** Content type lambda of the channel list; yields null for every item. */
private object ChannelNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

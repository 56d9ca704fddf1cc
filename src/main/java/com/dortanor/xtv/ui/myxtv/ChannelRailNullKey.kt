/*
 * Key lambda for channel titles that returns null for any title.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.Title

internal object ChannelRailNullKey : (Title) -> Nothing? {
    override fun invoke(title: Title): Nothing? = null
}

/*
 * Holds a cleaned live name with optional tags; metadata joins the present context, region and
 * quality with dots.
 */
package com.dortanor.xtv.data

data class LivePresentation(
    val name: String,
    val region: String? = null,
    val quality: String? = null,
    val context: String? = null,
) {
    val metadata: String
        get() = listOfNotNull(context, region, quality).joinToString(" · ")
}

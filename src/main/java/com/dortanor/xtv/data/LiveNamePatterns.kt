/*
 * Holds shared case-insensitive regexes for parsing live channel names: pipe-like separators,
 * leading region tags, trailing quality tags and event titles.
 */
package com.dortanor.xtv.data

internal object LiveNamePatterns {
    val pipes = Regex("[¦┃│｜]")
    val region = Regex(
        "^\\s*(?:\\[(MX|US|USA|ES|AR|CO|CL|PE|EC|VE|DO|BR|UK|CA)\\]\\s*|" +
            "(MX|US|USA|ES|AR|CO|CL|PE|EC|VE|DO|BR|UK|CA)\\s*[:|]\\s*)", RegexOption.IGNORE_CASE,
    )
    val quality = Regex(
        "(?:\\s*\\[(4K|UHD|FHD|HD|SD|1080P|720P)\\]|" +
            "\\s*[|·-]?\\s+(4K|UHD|FHD|HD|SD|1080P|720P))\$", RegexOption.IGNORE_CASE,
    )
    /**
     * Captures a 2–32 character label, an optional number, a clock time and a trailing title, with
     * pipes between them.
     */
    val event = Regex(
        "^([^|]{2,32})\\s*\\|\\s*(?:(\\d{1,3})\\s+)?(\\d{1,2}:\\d{2}(?:\\s*[AP]M)?)\\s*\\|\\s*(.+)$",
        RegexOption.IGNORE_CASE,
    )
}

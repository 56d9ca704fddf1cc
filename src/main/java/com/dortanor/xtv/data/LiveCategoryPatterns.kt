/*
 * Regexes for tidying live category names: edge decoration, separators, whitespace, short prefixes
 * and trailing day/month dates.
 */
package com.dortanor.xtv.data

internal object LiveCategoryPatterns {
    val edges = Regex("""^[\s|_•★☆►▶◆◇*═=-]+|[\s|_•★☆►▶◆◇*═=-]+$""")
    val separators = Regex("""\s*[|•·]+\s*""")
    val whitespace = Regex("""\s+""")
    val prefix = Regex("""^\[?([A-Za-z]{2,3})\]?\s*[:|·-]\s*""")
    val date = Regex("""\s*[-·]\s*(\d{1,2})\s*/\s*([A-Za-z]+)\s*$""")
}

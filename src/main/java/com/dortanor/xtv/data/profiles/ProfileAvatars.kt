/*
 * Resolves how a profile looks: a fixed catalog of avatars keyed by string, plus lookups that turn
 * a stored avatar key and profile data into a background color, a glyph, or a key to suggest for a
 * new profile. Every lookup goes through find, so a null or unknown key falls through to that
 * method's own fallback. The object holds no mutable state.
 */
package com.dortanor.xtv.data.profiles

/**
 * Catálogo de avatares. Cada entrada combina un emoji (la cara) con un color de
 * respaldo que distingue a los perfiles entre sí.
 */
object ProfileAvatars {

    val catalog: List<ProfileAvatar> = listOf(
        ProfileAvatar("cinema", "\ud83c\udfac", 0xFFE50914, "Cine"),
        ProfileAvatar("popcorn", "\ud83c\udf7f", 0xFFFF9900, "Palomitas"),
        ProfileAvatar("rocket", "\ud83d\ude80", 0xFF0071EB, "Cohete"),
        ProfileAvatar("panda", "\ud83d\udc3c", 0xFF00A870, "Panda"),
        ProfileAvatar("fox", "\ud83e\udd8a", 0xFFE8590C, "Zorro"),
        ProfileAvatar("robot", "\ud83e\udd16", 0xFF6741D9, "Robot"),
        ProfileAvatar("star", "\u2b50", 0xFFF59F00, "Estrella"),
        ProfileAvatar("wave", "\ud83c\udf0a", 0xFF1098AD, "Ola"),
        ProfileAvatar("ball", "\u26bd", 0xFF2F9E44, "F\u00fatbol"),
        ProfileAvatar("music", "\ud83c\udfb5", 0xFFD6336C, "M\u00fasica"),
        ProfileAvatar("kids", "\ud83e\uddf8", 0xFFF783AC, "Peluche"),
        ProfileAvatar("dino", "\ud83e\udd96", 0xFF74B816, "Dino")
    )

    private val fallbackColors = longArrayOf(
        0xFFE50914, 0xFF0071EB, 0xFF00A870, 0xFFFF9900, 0xFF9C27B0
    )

    /**
     * Exact, case-sensitive match on key; a null or unknown key returns null.
     */
    fun find(key: String?): ProfileAvatar? = catalog.firstOrNull { it.key == key }

    /**
     * Color del perfil. Prioridad: (1) el color propio `#RRGGBB` guardado en la
     * llave, (2) el color del avatar del catálogo, (3) un respaldo derivado del id.
     */
    fun colorFor(key: String?, profileId: String): Long {
        // A key like "#1A2B3C" parses to 0x1A2B3C, and or-ing in the alpha byte makes it opaque:
        // 0xFF1A2B3C. Null, a catalog key or a malformed value such as "#1A2B3" yields null here.
        val own = key?.takeIf { Regex("^#[0-9a-fA-F]{6}$").matches(it) }
            ?.drop(1)?.toLongOrNull(16)?.let { it or 0xFF000000 }
        if (own != null) return own
        // Masking the sign bit keeps the index non-negative even for negative hash codes, so the
        // same id always lands on the same one of the five fallback colors.
        return find(key)?.colorArgb
            ?: fallbackColors[(profileId.hashCode() and 0x7FFFFFFF) % fallbackColors.size]
    }

    /** Glifo a mostrar: emoji del catálogo, o la inicial del nombre si no hay. */
    fun glyphFor(key: String?, name: String): String =
        find(key)?.glyph ?: name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "U"

    /** Avatar sugerido para un perfil nuevo: el primero no usado. */
    fun suggest(usedKeys: Collection<String>): String =
        (catalog.firstOrNull { it.key !in usedKeys } ?: catalog.first()).key
}

/*
 * Ranks four tiers by numeric level with display labels; fromLevel maps an unknown level, such as
 * 0 or 5, to MEDIUM.
 */
package com.dortanor.xtv.performance

enum class PerformanceTier(val label: String, val level: Int) {
    LOW("Bajo (Ahorro / TV básica)", 1),
    MEDIUM("Medio (Estándar Android TV)", 2),
    HIGH("Alto (Rendimiento fluido)", 3),
    MAX("Máximo (Cine Ultra 60fps)", 4);

    companion object {
        fun fromLevel(level: Int): PerformanceTier {
            return PerformanceTier.entries.find { it.level == level } ?: MEDIUM
        }
    }
}

/*
 * Scores a location source label by expected accuracy, higher meaning better. The label is
 * lowercased, then tested against ordered keyword and exact-name rules, where the first match wins
 * and unknown labels score 10.
 */
package com.nortatia.imcvoyage

import java.util.Locale

internal object ProviderAccuracy : (String) -> Double {
    override fun invoke(rawLabel: String): Double {
        // Example: "Fused-Network" becomes "fused-network", contains "fused" and scores 80 before
        // the exact "network" rule is reached.
        val label = rawLabel.lowercase(Locale.ROOT)
        fun contains(vararg keywords: String): Boolean = keywords.any { label.contains(it) }
        return when {
            contains("bestnav:", "filtered-kalman") -> 100.0
            contains("smoothed") -> 90.0
            contains("fused", "gnss") -> 80.0
            label == "gps" -> 78.0
            label == "network" -> 20.0
            label == "passive" -> 5.0
            contains("last-observed") -> -5.0
            else -> 10.0
        }
    }
}

/*
 * Scores a location source label by expected accuracy, higher meaning better. The label is
 * lowercased, then tested against ordered keyword and exact-name rules, where the first match wins
 * and unknown labels score 10.
 */
package com.nortatia.imcvoyage

import java.util.Locale

internal object ProviderAccuracy : (String) -> Double {
    override fun invoke(sRaw: String): Double {
        // Example: "Fused-Network" becomes "fused-network", contains "fused" and scores 80 before
        // the exact "network" rule is reached.
        val s = sRaw.lowercase(Locale.ROOT)
        fun contains(vararg k: String): Boolean = k.any { s.contains(it) }
        return when {
            contains("bestnav:", "filtered-kalman") -> 100.0
            contains("smoothed") -> 90.0
            contains("fused", "gnss") -> 80.0
            s == "gps".lowercase(Locale.ROOT) -> 78.0
            s == "network".lowercase(Locale.ROOT) -> 20.0
            s == "passive".lowercase(Locale.ROOT) -> 5.0
            contains("last-observed") -> -5.0
            else -> 10.0
        }
    }
}

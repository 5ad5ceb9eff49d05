/*
 * Sets up a DataWedge profile named by Config.PROFILE_DATAWEDGE so that scans reach this app as
 * broadcast intents instead of typed keys. A first broadcast asks DataWedge to create the profile,
 * and a second sends SET_CONFIG in UPDATE mode. That update ties every activity of this package to
 * the profile and configures the barcode, intent and keystroke plugins. Any exception is
 * swallowed, so a failed setup is silent.
 */
package br.com.jaldatec.coletor

import android.content.Context
import android.content.Intent
import android.os.Bundle

// ─── DATAWEDGE ────────────────────────────────────────────────────────────────
object DataWedge {
    /**
     * Returns nothing and asks for no result, so callers cannot tell whether the profile was
     * applied.
     */
    fun configurar(ctx: Context) {
        try {
            val perfil = Config.PROFILE_DATAWEDGE
            // This is sent before SET_CONFIG so the profile exists to be updated, but both
            // broadcasts are delivered asynchronously.
            ctx.sendBroadcast(Intent("com.symbol.datawedge.api.ACTION").apply {
                putExtra("com.symbol.datawedge.api.CREATE_PROFILE", perfil)
            })
            val config = Bundle().apply {
                putString("PROFILE_NAME", perfil)
                putString("PROFILE_ENABLED", "true")
                putString("CONFIG_MODE", "UPDATE")
                putParcelableArray("APP_LIST", arrayOf(
                    Bundle().apply {
                        putString("PACKAGE_NAME", ctx.packageName)
                        // The "*" wildcard links all of this package's activities to the profile.
                        putStringArray("ACTIVITY_LIST", arrayOf("*"))
                    }
                ))
                putParcelableArrayList("PLUGIN_CONFIG", arrayListOf(
                    Bundle().apply {
                        putString("PLUGIN_NAME", "BARCODE")
                        // The barcode plugin keeps its other settings and changes only the two
                        // parameters below, while the intent and keystroke plugins are reset
                        // before their parameters are applied.
                        putString("RESET_CONFIG", "false")
                        putBundle("PARAM_LIST", Bundle().apply {
                            putString("scanner_selection", "auto")
                            putString("scanner_input_enabled", "true")
                        })
                    },
                    Bundle().apply {
                        putString("PLUGIN_NAME", "INTENT")
                        putString("RESET_CONFIG", "true")
                        putBundle("PARAM_LIST", Bundle().apply {
                            putString("intent_output_enabled", "true")
                            // Scans arrive with this action, so the app's receiver must filter on
                            // the same Config constant.
                            putString("intent_action", Config.ACTION_DATAWEDGE)
                            putString("intent_delivery", "2")
                        })
                    },
                    Bundle().apply {
                        putString("PLUGIN_NAME", "KEYSTROKE")
                        putString("RESET_CONFIG", "true")
                        putBundle("PARAM_LIST", Bundle().apply {
                            // With this off, scanned data is not also typed into the focused
                            // field.
                            putString("keystroke_output_enabled", "false")
                        })
                    }
                ))
            }
            ctx.sendBroadcast(Intent("com.symbol.datawedge.api.ACTION").apply {
                putExtra("com.symbol.datawedge.api.SET_CONFIG", config)
            })
        } catch (_: Exception) {}
    }
}

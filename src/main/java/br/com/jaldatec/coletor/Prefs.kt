/*
 * Reads the collector settings from the private "coletor_prefs" SharedPreferences, and every
 * getter falls back when its key is missing: the server URL and PIN to Config defaults, the
 * collector name to Build.MODEL, the operator and last inventory to empty, and dark mode to false.
 * The collector id is created once and then kept.
 */
package br.com.jaldatec.coletor

import android.content.Context
import android.os.Build
import java.util.UUID

/** Configurações do coletor (SharedPreferences). */
class Prefs(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("coletor_prefs", Context.MODE_PRIVATE)

    val modoEscuro: Boolean get() = sp.getBoolean("modo_escuro", false)
    val ultimoInvId: String get() = sp.getString("ultimo_inv_id", "") ?: ""

    fun getServerUrl(): String = sp.getString("server_url", null) ?: Config.DEFAULT_SERVER_URL
    fun getPin(): String = sp.getString("pin", null) ?: Config.DEFAULT_PIN
    fun getColetorNome(): String = sp.getString("coletor_nome", null) ?: Build.MODEL
    fun getOperador(): String = sp.getString("operador", "") ?: ""

    /** Gerado na primeira vez e mantido. */
    fun getColetorId(): String = sp.getString("coletor_id", null)
        ?: UUID.randomUUID().toString().also { sp.edit().putString("coletor_id", it).apply() }
}

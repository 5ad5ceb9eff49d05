/*
 * Holds the app's palette as mutable color ints in one shared object, and aplicarTema swaps every
 * field to a dark or light set. The starting values match the light branch exactly, so the palette
 * is light until aplicarTema is first called. Views that stored a color before a theme switch keep
 * the old value until they read it again.
 */
package br.com.jaldatec.coletor

import android.graphics.Color

// ─── CORES (lidas no momento do uso, seguem o tema ativo) ────────────────────
object Cores {
    /**
     * The starting values duplicate the else branch of aplicarTema, so both places must change
     * together to keep the light theme consistent.
     */
    var marinho      = Color.parseColor("#1A1B1E")   // fundo escuro primário
    var marinhoEscuro = Color.parseColor("#111315")   // fundo escuro secundário
    var marinhoClaro = Color.parseColor("#2C2E33")   // fundo escuro superfície
    var acento       = Color.parseColor("#228BE6")   // acento azul
    var fundo        = Color.parseColor("#F8F9FA")   // bg body — cinza bem claro
    /**
     * In the dark theme this field becomes a dark surface tone, so code that draws with it gets a
     * surface color, not necessarily white.
     */
    var branco       = Color.WHITE                   // superfície — branco puro
    var texto        = Color.parseColor("#212529")   // escuro azulado (não preto puro)
    var cinza        = Color.parseColor("#6C757D")
    var borda        = Color.parseColor("#DEE2E6")
    var verde        = Color.parseColor("#2F9E44")
    var verdeFundo   = Color.parseColor("#EBFBEE")
    var vermelho     = Color.parseColor("#E03131")
    var vermelhoFundo = Color.parseColor("#FFF5F5")
    var ambar        = Color.parseColor("#E67700")   // âmbar escuro
    var ambarFundo   = Color.parseColor("#FFF9DB")
    var azul         = Color.parseColor("#1971C2")   // azul escuro, legível em fundo claro
    var azulFundo    = Color.parseColor("#E7F5FF")

    /**
     * Both branches assign all seventeen fields, so nothing from the previous theme is left
     * behind, and passing false restores exactly the startup values.
     */
    fun aplicarTema(escuro: Boolean) {
        if (escuro) {
            marinho       = Color.parseColor("#0D1117")
            marinhoEscuro = Color.parseColor("#090C10")
            marinhoClaro  = Color.parseColor("#21262D")
            // The accent is the same in both themes; only the colors around it change.
            acento        = Color.parseColor("#228BE6")
            fundo         = Color.parseColor("#141517")
            branco        = Color.parseColor("#1A1B1E")   // superfície escura
            texto         = Color.parseColor("#E9ECEF")
            cinza         = Color.parseColor("#909296")
            borda         = Color.parseColor("#373A40")
            // Dark status colors swap the light pairing: for example, verde #69DB7C sits on
            // verdeFundo #132A1B, where the light theme puts #2F9E44 on #EBFBEE.
            verde         = Color.parseColor("#69DB7C")
            verdeFundo    = Color.parseColor("#132A1B")
            vermelho      = Color.parseColor("#FF8787")
            vermelhoFundo = Color.parseColor("#2D1619")
            ambar         = Color.parseColor("#FFD43B")
            ambarFundo    = Color.parseColor("#2D2310")
            azul          = Color.parseColor("#74C0FC")
            azulFundo     = Color.parseColor("#152538")
        } else {
            marinho       = Color.parseColor("#1A1B1E")
            marinhoEscuro = Color.parseColor("#111315")
            marinhoClaro  = Color.parseColor("#2C2E33")
            acento        = Color.parseColor("#228BE6")
            fundo         = Color.parseColor("#F8F9FA")
            branco        = Color.WHITE
            texto         = Color.parseColor("#212529")
            cinza         = Color.parseColor("#6C757D")
            borda         = Color.parseColor("#DEE2E6")
            verde         = Color.parseColor("#2F9E44")
            verdeFundo    = Color.parseColor("#EBFBEE")
            vermelho      = Color.parseColor("#E03131")
            vermelhoFundo = Color.parseColor("#FFF5F5")
            ambar         = Color.parseColor("#E67700")
            ambarFundo    = Color.parseColor("#FFF9DB")
            azul          = Color.parseColor("#1971C2")
            azulFundo     = Color.parseColor("#E7F5FF")
        }
    }
}

/*
 * Builds styled Android widgets in code and formats values for display: money from cents in
 * Brazilian reais, and dp converted to pixels. Every widget builder gets its rounded background
 * from fundoArredondado, which converts radius and border width through dp, and colors come from
 * Cores, with defaults read when each call is made.
 */
package br.com.jaldatec.coletor

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale

// ==================== HELPERS DE UI ====================
object Ui {
    /**
     * One formatter is shared by every fmtMoeda call, and NumberFormat is not synchronized.
     */
    private val brl = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
    /**
     * Divides by 100.0 before formatting, so 12345 cents gives 123.45, shown roughly as "R$
     * 123,45".
     */
    fun fmtMoeda(centavos: Long): String = brl.format(centavos / 100.0)
    /**
     * toInt truncates: at density 1.5, 9 dp is 13.5 px and becomes 13.
     */
    fun dp(ctx: Context, v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /** Aplica o modo (claro/escuro) e pinta a barra de status conforme o tema. */
    fun pintarBarra(act: Activity) {
        // The theme is applied first so that marinhoEscuro is read after Cores has been switched
        // to the saved mode.
        Cores.aplicarTema(Prefs(act).modoEscuro)
        @Suppress("DEPRECATION") act.window.statusBarColor = Cores.marinhoEscuro
    }

    fun fundoArredondado(corFundo: Int, raioDp: Int, ctx: Context, corBorda: Int? = null, larguraBordaDp: Int = 1): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = dp(ctx, raioDp).toFloat(); setColor(corFundo)
            // The border is drawn only when a color is passed; botao and badge pass none.
            if (corBorda != null) setStroke(dp(ctx, larguraBordaDp), corBorda)
        }
    }

    fun card(ctx: Context, corFundo: Int = Cores.branco, corBorda: Int = Cores.borda, padDp: Int = 14): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = fundoArredondado(corFundo, 12, ctx, corBorda)
            setPadding(dp(ctx, padDp), dp(ctx, padDp), dp(ctx, padDp), dp(ctx, padDp))
        }

    fun botao(ctx: Context, texto: String, corFundo: Int = Cores.acento, corTexto: Int = Cores.branco, onClick: () -> Unit): Button =
        Button(ctx).apply {
            text = texto; isAllCaps = false; setTextColor(corTexto); textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            background = fundoArredondado(corFundo, 9, ctx)
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            // Both are set because the TextView minimum and the View minimum are separate limits.
            minHeight = dp(ctx, 42); minimumHeight = dp(ctx, 42)
            setOnClickListener { onClick() }
        }

    fun campoTexto(ctx: Context, hintStr: String, valorInicial: String = ""): EditText =
        EditText(ctx).apply {
            hint = hintStr; setText(valorInicial); setTextColor(Cores.texto); setHintTextColor(Cores.cinza); textSize = 15f
            background = fundoArredondado(Cores.branco, 8, ctx, Cores.borda)
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
            isSingleLine = true
        }

    fun badge(ctx: Context, texto: String, corFundo: Int, corTexto: Int): TextView =
        TextView(ctx).apply {
            text = texto; setTextColor(corTexto); textSize = 11f; typeface = Typeface.DEFAULT_BOLD
            // The 99 dp radius is larger than half the badge height, so the ends come out fully
            // rounded.
            background = fundoArredondado(corFundo, 99, ctx)
            setPadding(dp(ctx, 9), dp(ctx, 3), dp(ctx, 9), dp(ctx, 3))
            gravity = Gravity.CENTER
        }
}

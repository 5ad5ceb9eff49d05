package br.com.jaldatec.coletor

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** As configurações que as telas de configuração (fora destes arquivos) gravam em Prefs. */
fun configuracoes(ctx: Context): SharedPreferences = ctx.getSharedPreferences("coletor_prefs", Context.MODE_PRIVATE)

/** Um LocalDb novo a cada teste: o singleton guardaria o banco do teste anterior. */
fun novoDb(ctx: Context): LocalDb {
    ReflectionHelpers.setStaticField(LocalDb::class.java, "inst", null)
    return LocalDb.get(ctx)
}

/** Roda a fila da thread principal até a condição valer (o Bg devolve resultados por ela). */
fun esperar(condicao: () -> Boolean) {
    val limite = System.currentTimeMillis() + 15_000
    while (!condicao()) {
        check(System.currentTimeMillis() < limite) { "tempo esgotado" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** As views de uma árvore, em ordem. */
fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun textos(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/** O botão da tela com esse texto. */
fun botao(act: Activity, texto: String): Button = views(act.window.decorView).filterIsInstance<Button>().first { it.text == texto }

/*
 * Runs work on a fixed pool of three background threads, logging and swallowing any Exception it
 * throws, and hands blocks to the main thread: at once when already on it, otherwise posted,
 * optionally after a delay.
 */
package br.com.jaldatec.coletor

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

object Bg {
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun run(work: () -> Unit) {
        pool.execute {
            try { work() } catch (e: Exception) { Log.e("JaldaTec", "Erro em background", e) }
        }
    }

    fun ui(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else main.post { block() }
    }

    fun uiDelayed(ms: Long, block: () -> Unit) {
        main.postDelayed({ block() }, ms)
    }
}

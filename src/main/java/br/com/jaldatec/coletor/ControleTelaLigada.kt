/*
 * Keeps an activity's screen on for a limited time: renovar sets FLAG_KEEP_SCREEN_ON and restarts
 * a countdown, 15 minutes by default, after which liberarTela clears the flag. pausar cancels the
 * countdown and clears the flag at once. Both calls do nothing to the window once the activity is
 * finishing.
 */
package br.com.jaldatec.coletor

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

class ControleTelaLigada(
    private val activity: Activity,
    private val timeoutMs: Long = 15 * 60 * 1000L
) {
    private val handler = Handler(Looper.getMainLooper())
    private val liberarTela = Runnable {
        if (!activity.isFinishing) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun renovar() {
        if (activity.isFinishing) return
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        handler.removeCallbacks(liberarTela)
        handler.postDelayed(liberarTela, timeoutMs)
    }

    fun pausar() {
        handler.removeCallbacks(liberarTela)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

package br.com.jaldatec.coletor

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Vibrator

/**
 * Feedback sonoro + vibratório do bipe (efeitos diferentes por resultado):
 *  - bipeNormal : bipe curto
 *  - bipeBateu  : bipe de confirmação
 *  - bipeAlerta : tom de erro mais longo
 * Cada bipe vem com uma leve vibração junto.
 */
object Som {
    private var tone: ToneGenerator? = null
    private fun tg(): ToneGenerator? {
        // Created on first use and then reused. If the constructor throws, it stays null and is
        // retried on the next bipe, which meanwhile only vibrates. Volume 95 is on ToneGenerator's
        // 0–100 scale.
        if (tone == null) try { tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 95) } catch (_: Exception) {}
        return tone
    }
    private fun vibrar(ctx: Context, ms: Long) {
        try {
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            v?.vibrate(ms)
        } catch (_: Exception) {}
    }
    /**
     * Tone and vibration lengths are in milliseconds. Sound failures are swallowed so the
     * vibration still runs.
     */
    fun bipeNormal(ctx: Context) { try { tg()?.startTone(ToneGenerator.TONE_PROP_BEEP, 80) } catch (_: Exception) {}; vibrar(ctx, 40) }
    fun bipeBateu(ctx: Context)  { try { tg()?.startTone(ToneGenerator.TONE_PROP_ACK, 160) } catch (_: Exception) {}; vibrar(ctx, 80) }
    fun bipeAlerta(ctx: Context) { try { tg()?.startTone(ToneGenerator.TONE_SUP_ERROR, 280) } catch (_: Exception) {}; vibrar(ctx, 220) }
}

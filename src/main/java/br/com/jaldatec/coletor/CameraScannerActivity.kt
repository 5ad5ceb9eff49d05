/*
 * Full-screen barcode scanner that returns the first decoded code to its caller as the "barcode"
 * extra with RESULT_OK. The camera opens only once both the CAMERA permission and the texture
 * surface are ready, reached from onSurfaceTextureAvailable, the permission result or onResume,
 * and is closed on pause or when the surface is destroyed. Each preview frame's luminance plane is
 * copied and decoded on Bg's pool, first as captured and then rotated 90°. processandoFrame keeps
 * at most one frame decoding at a time, lido lets only one result through, and the shared reader
 * is reset after every attempt.
 */
package br.com.jaldatec.coletor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap
import kotlin.math.abs

class CameraScannerActivity : Activity(), TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    /**
     * Runs the autofocus loop on the main thread; iniciarCamera and fecharCamera remove it from
     * here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var textureView: TextureView
    private var camera: Camera? = null
    /**
     * Set once a code is decoded, on a pool thread, and read in onPreviewFrame; after that, every
     * later frame is dropped and no second result is sent.
     */
    @Volatile private var lido = false
    private var lanternaLigada = false
    /**
     * True from the moment a frame is copied until its background decode ends; frames that arrive
     * meanwhile are skipped, not queued.
     */
    @Volatile private var processandoFrame = false

    /**
     * Hints limit decoding to the nine listed formats with TRY_HARDER; decodeWithState reuses them
     * on every call. The one-frame-at-a-time guard means only one thread uses this reader at once.
     */
    private val reader = MultiFormatReader().apply {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX
        )
        hints[DecodeHintType.TRY_HARDER] = true
        setHints(hints)
    }

    /**
     * Asks for a one-shot autofocus every 1800 ms and reposts itself even when camera is null or
     * autoFocus throws; only removeCallbacks stops it.
     */
    private val autoFocusLoop = object : Runnable {
        override fun run() {
            try { camera?.autoFocus(null) } catch (_: Exception) {}
            handler.postDelayed(this, 1800)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.pintarBarra(this)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        // Surface callbacks from this view drive opening and closing of the camera.
        textureView = TextureView(this).apply { surfaceTextureListener = this@CameraScannerActivity }
        root.addView(textureView, FrameLayout.LayoutParams(-1, -1))

        // Purely visual aim box of 280x170 dp with a centre line; the decode crop is computed from
        // the preview size, not from this view.
        val mira = FrameLayout(this).apply {
            background = Ui.fundoArredondado(0x18FFFFFF, 14, this@CameraScannerActivity, Cores.acento, 3)
        }
        mira.addView(View(this).apply { setBackgroundColor(Cores.acento) }, FrameLayout.LayoutParams(-1, Ui.dp(this, 3), Gravity.CENTER))
        root.addView(mira, FrameLayout.LayoutParams(Ui.dp(this, 280), Ui.dp(this, 170), Gravity.CENTER))

        val topBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xAA08183D.toInt())
            val pad = Ui.dp(this@CameraScannerActivity, 16)
            setPadding(pad, pad, pad, pad)
        }
        topBox.addView(TextView(this).apply {
            text = "Aponte a câmera para o código de barras"
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        })
        root.addView(topBox, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        val barra = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xAA08183D.toInt())
            val pad = Ui.dp(this@CameraScannerActivity, 16)
            setPadding(pad, pad, pad, pad)
        }
        // The click action is set on the next line instead, because it needs the button itself to
        // change its label.
        val btnLanterna = Ui.botao(this, "🔦 Lanterna", Cores.marinhoClaro) {}
        btnLanterna.setOnClickListener {
            alternarLanterna()
            // The label is read after the toggle, so it stays unchanged when the torch could not
            // be switched.
            btnLanterna.text = if (lanternaLigada) "🔦 Desligar Luz" else "🔦 Lanterna"
        }
        barra.addView(btnLanterna)
        val btnFechar = Ui.botao(this, "Cancelar", Cores.vermelho) { finish() }
        btnFechar.layoutParams = LinearLayout.LayoutParams(-2, -2).apply { leftMargin = Ui.dp(this@CameraScannerActivity, 14) }
        barra.addView(btnFechar)
        root.addView(barra, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        setContentView(root)
        // Without permission, iniciarCamera returns early, so the camera waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 101)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 101) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If the surface is not ready yet, onSurfaceTextureAvailable opens the camera later;
            // an empty grantResults from a cancelled request counts as a denial and closes the
            // screen.
            if (textureView.isAvailable) iniciarCamera(textureView.surfaceTexture!!)
        } else {
            Toast.makeText(this, "Permissão de câmera necessária para ler pelo celular.", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun iniciarCamera(surface: SurfaceTexture) {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        try {
            val cam = Camera.open()
            camera = cam
            cam.apply {
                // Only the on-screen preview is rotated; the bytes given to onPreviewFrame keep
                // the sensor orientation, hence the rotated decode attempt.
                setDisplayOrientation(90)
                // params is a copy and takes effect only when assigned back below. Example: among
                // 1920x1080, 1280x720 and 640x480, the area differences from 921600 are 1152000, 0
                // and 614400, so 1280x720 is chosen.
                val params = parameters
                // Prefere a resolução de preview mais próxima de 1280x720
                params.supportedPreviewSizes
                    ?.sortedBy { abs((it.width * it.height) - (1280 * 720)) }
                    ?.firstOrNull()
                    ?.let { params.setPreviewSize(it.width, it.height) }
                // Continuous focus is preferred; auto mode relies on the repeated autoFocus loop;
                // with neither, the focus mode is left as it was.
                val foco = params.supportedFocusModes ?: emptyList()
                when {
                    foco.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) -> params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    foco.contains(Camera.Parameters.FOCUS_MODE_AUTO) -> params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                }
                parameters = params
                setPreviewTexture(surface)
                // The default NV21 preview format puts the w*h luminance bytes first in each
                // frame, which is what onPreviewFrame uses.
                setPreviewCallback(this@CameraScannerActivity)
                startPreview()
            }
            // Removing first keeps a repeated start from running two focus loops. Continuous focus
            // gets no loop: autoFocus would lock it until cancelAutoFocus.
            handler.removeCallbacks(autoFocusLoop)
            // The mode is read back from the camera, so the loop starts, after 1000 ms, only when
            // continuous focus was not set.
            if (cam.parameters.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) handler.postDelayed(autoFocusLoop, 1000)
        } catch (e: Exception) {
            // Any failure while opening or configuring shows the message and closes the screen
            // without a result.
            Toast.makeText(this, "Não foi possível abrir a câmera: " + e.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun alternarLanterna() {
        val cam = camera ?: return
        try {
            val p = cam.parameters
            // Without flash modes or a torch mode, or when the parameters are refused, the toggle
            // state is left unchanged.
            val modos = p.supportedFlashModes ?: return
            if (!modos.contains(Camera.Parameters.FLASH_MODE_TORCH)) return
            // lanternaLigada changes only after the camera has accepted the new flash mode.
            val ligar = !lanternaLigada
            p.flashMode = if (ligar) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            cam.parameters = p
            lanternaLigada = ligar
        } catch (_: Exception) {}
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        if (lido || processandoFrame || data == null || cam == null) return
        // Size is read per frame; if reading fails, for example on a camera being released, the
        // frame is dropped.
        val size = try { cam.parameters.previewSize } catch (_: Exception) { null } ?: return
        val w = size.width
        val h = size.height
        // Only the Y plane is needed: at 1280x720 that is the first 921600 bytes of a 1382400-byte
        // NV21 frame.
        if (data.size < w * h) return
        processandoFrame = true
        // The copy holds just the luminance plane and belongs to the background task alone.
        val frameCopy = data.copyOf(w * h)
        Bg.run {
            try {
                val codigo = decodificarLuminancia(frameCopy, w, h)
                    ?: decodificarLuminanciaRotacionada(frameCopy, w, h)
                if (!codigo.isNullOrBlank() && !lido) {
                    // Set before posting to the UI thread, so frames arriving before finish runs
                    // are dropped at the first check.
                    lido = true
                    Bg.ui {
                        setResult(RESULT_OK, Intent().putExtra("barcode", codigo.trim()))
                        finish()
                    }
                }
            } finally {
                // Cleared even when decoding throws, so later frames can still be tried.
                processandoFrame = false
            }
        }
    }

    /**
     * Decodes the central 80% by 55% of the frame: at 1280x720 that is a 1024x396 window at offset
     * (128, 162). Any decode failure returns null so the rotated attempt runs next.
     */
    private fun decodificarLuminancia(yData: ByteArray, width: Int, height: Int): String? {
        val cropW = (width * 0.8f).toInt()
        val cropH = (height * 0.55f).toInt()
        return try {
            val source = PlanarYUVLuminanceSource(yData, width, height, (width - cropW) / 2, (height - cropH) / 2, cropW, cropH, false)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            reader.decodeWithState(bitmap).text
        } catch (_: Exception) {
            null
        } finally {
            // Clears the reader's state between attempts, whether the decode succeeded or not.
            reader.reset()
        }
    }

    /**
     * Pixel (x, y) moves to row x, column height-1-y, a clockwise turn into a height-wide,
     * width-tall image. At 1280x720 the result is 720x1280, cropped to 612x512 at (54, 384).
     */
    private fun decodificarLuminanciaRotacionada(yData: ByteArray, width: Int, height: Int): String? {
        try {
            // Gira o plano de luminância 90° para ler códigos na outra orientação
            val rotated = ByteArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    rotated[x * height + height - y - 1] = yData[y * width + x]
                }
            }
            val rw = height
            val rh = width
            val cropW = (rw * 0.85f).toInt()
            val cropH = (rh * 0.4f).toInt()
            val source = PlanarYUVLuminanceSource(rotated, rw, rh, (rw - cropW) / 2, (rh - cropH) / 2, cropW, cropH, false)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            return reader.decodeWithState(bitmap).text
        } catch (_: Exception) {
            return null
        } finally {
            reader.reset()
        }
    }

    /**
     * The loop is removed first so autoFocus is never called on a released camera; camera is set
     * to null even if releasing throws, which lets onResume reopen it.
     */
    private fun fecharCamera() {
        handler.removeCallbacks(autoFocusLoop)
        try {
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
        } catch (_: Exception) {}
        camera = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) { iniciarCamera(surface) }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    /**
     * Returning true tells the TextureView it may release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { fecharCamera(); return true }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    /**
     * Releasing the camera here frees it for other apps while paused; onResume opens it again.
     */
    override fun onPause() { fecharCamera(); super.onPause() }
    /**
     * A surface that outlived the pause gets no new onSurfaceTextureAvailable, so the camera closed
     * in onPause is reopened here.
     */
    override fun onResume() {
        super.onResume()
        // On first launch the surface is not ready yet, so opening is left to
        // onSurfaceTextureAvailable; the null check keeps an open camera from being opened twice.
        if (camera == null && textureView.isAvailable) iniciarCamera(textureView.surfaceTexture!!)
    }
}

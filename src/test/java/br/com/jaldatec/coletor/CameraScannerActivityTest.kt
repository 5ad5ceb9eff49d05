/*
 * Tests CameraScannerActivity under Robolectric's camera shadows: one test decodes a synthetic
 * EAN-13 frame, switches the torch on and checks the barcode comes back as the activity result.
 * Another checks that continuous focus is chosen when supported, with no autofocus request, and
 * that the camera previews again after a pause and resume. A third refuses the camera permission.
 * Private fields are read by reflection because the activity exposes no camera.
 */
package br.com.jaldatec.coletor

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraScannerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Plano de luminância com o EAN-13 desenhado no centro. */
    private fun quadro(w: Int, h: Int, codigo: String): ByteArray {
        // ZXing renders a 400x150 bit matrix, which is then placed in the middle of a white
        // luminance plane.
        val m = EAN13Writer().encode(codigo, BarcodeFormat.EAN_13, 400, 150)
        val y = ByteArray(w * h) { 0xFF.toByte() }
        // Worked example: for a 640x480 preview, x0 = (640 - 400) / 2 = 120 and y0 = (480 - 150) /
        // 2 = 165.
        val x0 = (w - m.width) / 2; val y0 = (h - m.height) / 2
        // Set bits become black (0) luminance bytes at row y0 + r and column x0 + c of the
        // row-major plane.
        for (r in 0 until m.height) for (c in 0 until m.width) if (m[c, r]) y[(y0 + r) * w + x0 + c] = 0
        return y
    }

    @Test
    fun leOCodigoDaCameraEODevolve() {
        // With the permission granted, the activity opens the camera instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val act = Robolectric.buildActivity(CameraScannerActivity::class.java).setup().get()
        // No host delivers a surface here, so the test calls the listener itself.
        act.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
        val camera: Camera = ReflectionHelpers.getField(act, "camera")
        // Torch must be among the supported flash modes for the button to change the mode.
        shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        val lanterna = botao(act, "🔦 Lanterna")
        lanterna.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertEquals("🔦 Desligar Luz", lanterna.text)
        val tamanho = camera.parameters.previewSize
        // The frame must match the preview size so the activity reads the plane with the right
        // width. Decoding finishes off the test thread, hence the wait for the activity to finish.
        shadowOf(camera).invokePreviewCallback(quadro(tamanho.width, tamanho.height, "7891000100103"))
        esperar { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals("7891000100103", shadowOf(act).resultIntent.getStringExtra("barcode"))
    }

    @Test
    fun focoContinuoSemAutoFocusEReaberturaAoVoltarDaPausa() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Os parâmetros da câmera 0 valem para as próximas aberturas: ela passa a ter foco contínuo.
        shadowOf(Camera.open().parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
        val tela = Robolectric.buildActivity(CameraScannerActivity::class.java).setup()
        val act = tela.get()
        // O host dá a superfície à TextureView e avisa a tela.
        val textura: TextureView = ReflectionHelpers.getField(act, "textureView")
        textura.setSurfaceTexture(SurfaceTexture(0))
        act.onSurfaceTextureAvailable(textura.surfaceTexture!!, 640, 480)
        // Advances the main clock 4 s so that work posted with a delay runs before the test
        // asserts that no autofocus was requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val camera: Camera = ReflectionHelpers.getField(act, "camera")
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.parameters.focusMode)
        assertFalse(shadowOf(camera).hasRequestedAutoFocus())

        tela.pause().resume()
        // The field is read again after pause and resume, so the assertion checks the camera the
        // activity holds now.
        val reaberta: Camera? = ReflectionHelpers.getField(act, "camera")
        assertTrue(shadowOf(reaberta!!).isPreviewing)
    }

    @Test
    fun permissaoRecusadaAvisaEFecha() {
        val act = Robolectric.buildActivity(CameraScannerActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        // Request code 101 must be the one the activity asks with. Denial shows a toast and closes
        // the screen.
        act.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permissão de câmera necessária para ler pelo celular.", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
    }
}

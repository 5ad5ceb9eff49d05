/*
 * Drives AvulsaActivity under Robolectric, with a one-product catalog for inv-centro and dark mode
 * set in the shared settings before each test. The first test checks the DataWedge profile
 * broadcasts sent on opening. It then feeds readings from a DataWedge broadcast, from the typed
 * fields and from a CameraScannerActivity result, and reads the summary lines back from the view
 * tree. The second test sends the collection to a ServidorConferencia, first with a wrong PIN and
 * then with the right one.
 */
package br.com.jaldatec.coletor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ServidorConferencia

/** A tela de início (launcher): Coleta Avulsa. */
@RunWith(RobolectricTestRunner::class)
class AvulsaActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A GS1-128 reading with AI 01 (GTIN 07891000100103), AI 17 (261231) and AI 10 (lot L0T-7).
     * The assertions expect it to resolve to product 000042, lot L0T-7 and validity 2026-12-31.
     */
    private val bipeGs1 = "]C1" + "0107891000100103" + "17261231" + "10L0T-7"

    @Before
    fun setUp() {
        val db = novoDb(app)
        // The tuple's EAN 7891000100103 is what lets the GS1 reading resolve to ARROZ, while the
        // EANs typed or scanned later are not in this catalog.
        db.gravarBlocoProdutos("inv-centro", JSONArray("""[["000042","ARROZ TIPO 1 5KG",10,2590,"MERCEARIA",["7891000100103"]]]"""))
        // commit() rather than apply() makes the values visible before the activity reads
        // ultimo_inv_id and modo_escuro while it opens.
        configuracoes(app).edit().putString("ultimo_inv_id", "inv-centro").putBoolean("modo_escuro", true).commit()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and broadcast
     * receiver are live when this returns.
     */
    private fun abrir(): Activity = Robolectric.buildActivity(AvulsaActivity::class.java).setup().get()

    @Test
    fun coletaBipesDoDataWedgeDoTecladoEDaCamera() {
        val act = abrir()
        // The dark background is expected because modo_escuro was stored as true in setUp.
        assertEquals(Color.parseColor("#141517"), Cores.fundo)
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // O perfil do DataWedge é montado na abertura e manda os bipes para a ação que a tela escuta.
        val dw = shadowOf(app).broadcastIntents.filter { it.action == "com.symbol.datawedge.api.ACTION" }
        // The test relies on order: the first DataWedge broadcast creates the profile, and the
        // second carries SET_CONFIG.
        assertEquals("JaldaTec", dw[0].getStringExtra("com.symbol.datawedge.api.CREATE_PROFILE"))
        @Suppress("DEPRECATION")
        val plugins = dw[1].getBundleExtra("com.symbol.datawedge.api.SET_CONFIG")!!.getParcelableArrayList<Bundle>("PLUGIN_CONFIG")!!
        // The INTENT plugin must send scans with the same action the screen listens to,
        // Config.ACTION_DATAWEDGE, or broadcast readings would never arrive.
        assertEquals(Config.ACTION_DATAWEDGE, plugins.first { it.getString("PLUGIN_NAME") == "INTENT" }.getBundle("PARAM_LIST")!!.getString("intent_action"))

        botao(act, "Enviar").performClick()
        // Sending with nothing scanned only shows a toast, and the screen stays open.
        assertEquals("Bipe pelo menos 1 item antes de enviar.", ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)

        // The trailing newline must not keep the reading from being recognised.
        app.sendBroadcast(Intent(Config.ACTION_DATAWEDGE).putExtra("com.symbol.datawedge.data_string", bipeGs1 + "\n"))
        // The result comes back through the main looper, so the test pumps it until the summary
        // line appears.
        esperar { textos(act.window.decorView).any { it.startsWith("1 leitura") } }
        // The destructuring takes the first three EditTexts in tree order, and only the second
        // (code) and third (quantity) are used.
        val (_, cod, qtd) = views(act.window.decorView).filterIsInstance<EditText>()
        qtd.setText("3")
        cod.setText("7891025101307")
        cod.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // After an Enter on the code field registers the reading with quantity 3, the quantity
        // field goes back to 1.
        assertEquals("1", qtd.text.toString())

        botao(act, "📷 Câmera").performClick()
        val pedido = shadowOf(act).peekNextStartedActivityForResult()
        assertEquals(CameraScannerActivity::class.java.name, pedido.intent.component!!.className)
        // The spaces around the barcode in the camera result are trimmed, as the line "EAN
        // 7896006711117" shows.
        shadowOf(act).callOnActivityResult(pedido.requestCode, Activity.RESULT_OK, Intent().putExtra("barcode", " 7896006711117 "))

        val tela = textos(act.window.decorView)
        // Worked count: three readings of 1 + 3 + 1 pieces give 5.
        assertTrue(tela.contains("3 leitura(s) • 5 peça(s) bipadas"))
        assertTrue(tela.contains("+1 un. • ARROZ TIPO 1 5KG"))
        assertTrue(tela.contains("7891000100103 • Lote L0T-7 • Val 2026-12-31"))
        assertTrue(tela.contains("+3 un. • EAN 7891025101307"))
        assertTrue(tela.contains("+1 un. • EAN 7896006711117"))
    }

    @Test
    fun enviarMandaAColetaAoServidorEFecha() {
        ServidorConferencia().use { srv ->
            configuracoes(app).edit().putString("server_url", srv.url).putString("pin", "0000").commit()
            val act = abrir()
            app.sendBroadcast(Intent(Config.ACTION_DATAWEDGE).putExtra("com.symbol.datawedge.data_string", bipeGs1))
            shadowOf(Looper.getMainLooper()).idle()
            botao(act, "Enviar").performClick()
            // A wrong PIN makes ServidorConferencia answer 401 "PIN inválido", and the screen
            // shows that message after "Erro ao enviar: " and stays open, so the same reading can
            // be sent again.
            esperar { ShadowToast.getTextOfLatestToast().startsWith("Erro ao enviar") }
            assertEquals("Erro ao enviar: PIN inválido", ShadowToast.getTextOfLatestToast())
            assertFalse(act.isFinishing)

            configuracoes(app).edit().putString("pin", srv.pin).commit()
            botao(act, "Enviar").performClick()
            esperar { act.isFinishing }
            assertEquals("Coleta \"Coleta Avulsa\" enviada com sucesso!", ShadowToast.getTextOfLatestToast())
            // Lot and validity sent to the server come from the GS1 reading, in ISO date form.
            val item = srv.avulsas.values.single().getJSONArray("itens").getJSONObject(0)
            assertEquals("000042", item.getString("cod_produto"))
            assertEquals("L0T-7", item.getString("lote"))
            assertEquals("2026-12-31", item.getString("validade"))
        }
    }
}

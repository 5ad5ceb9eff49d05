/*
 * Collects ad-hoc barcode readings into an in-memory list and uploads them as one batch. Codes
 * arrive by typing or a keyboard-style scanner in the code field, by a DataWedge broadcast, or
 * from CameraScannerActivity. Each path ends in adicionarItem, which parses the code with
 * ValidadeGs1, looks up the product in LocalDb, puts a JSON item at the front of itens and redraws
 * the list. enviarParaServidor sends itens under the fixed coletaId. The broadcast receiver is
 * registered in onResume and unregistered in onPause, so scans are taken only while the screen is
 * in the foreground.
 */
package br.com.jaldatec.coletor

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Coleta Avulsa (NF/Transferência) por código de barras, enviada ao Painel Web. */
class AvulsaActivity : Activity() {
    companion object {
        /**
         * Request code for the camera scanner, matched in onActivityResult.
         */
        const val REQ_CAM = 955
    }
    private lateinit var prefs: Prefs; private lateinit var db: LocalDb
    private lateinit var edtTitulo: EditText; private lateinit var edtCod: EditText; private lateinit var edtQtd: EditText
    private lateinit var txtResumo: TextView; private lateinit var listaBox: LinearLayout
    private val itens = mutableListOf<JSONObject>()
    /**
     * The value is "av_" followed by the first 12 hex characters of a dash-free UUID, 15
     * characters in all. It is set once per activity instance, so a retry after a failed send
     * reuses the same id.
     */
    private val coletaId = "av_" + UUID.randomUUID().toString().replace("-", "").take(12)

    // ── Tela sempre ligada ──
    private val telaLigada: ControleTelaLigada by lazy { ControleTelaLigada(this) }
    /**
     * Every touch or key press renews the keep-screen-on timer.
     */
    override fun onUserInteraction() { super.onUserInteraction(); telaLigada.renovar() }
    /**
     * unregisterReceiver throws if the receiver is not currently registered, so any exception is
     * swallowed here.
     */
    override fun onPause() { telaLigada.pausar(); try { unregisterReceiver(dwReceiver) } catch (e: Exception) {}; super.onPause() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.pintarBarra(this); prefs = Prefs(this); db = LocalDb.get(this)
        DataWedge.configurar(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Cores.fundo) }

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Cores.marinho); val p = Ui.dp(this@AvulsaActivity, 12); setPadding(p, p, p, p)
            addView(Ui.botao(this@AvulsaActivity, "←", Cores.marinhoClaro) { finish() })
            addView(TextView(this@AvulsaActivity).apply { text = "Coleta Avulsa (NF / Transf.)"; setTextColor(Cores.branco); setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f); typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = Ui.dp(this@AvulsaActivity, 10) } })
            addView(Ui.botao(this@AvulsaActivity, "Enviar", Cores.verde) { enviarParaServidor() })
        })

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; val p = Ui.dp(this@AvulsaActivity, 12); setPadding(p, p, p, p) }
        val cardForm = Ui.card(this@AvulsaActivity)
        edtTitulo = Ui.campoTexto(this, "Descrição (ex.: Recebimento NF 4521)", "Coleta Avulsa"); cardForm.addView(edtTitulo)
        cardForm.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, Ui.dp(this@AvulsaActivity, 8), 0, 0)
            edtCod = Ui.campoTexto(this@AvulsaActivity, "Bipe ou digite EAN...").apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                // Both the IME Done action and a hardware Enter key-down submit the code.
                // Returning true consumes the event so the field gets no newline.
                setOnEditorActionListener { _, actionId, ev ->
                    if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                        (ev != null && ev.keyCode == KeyEvent.KEYCODE_ENTER && ev.action == KeyEvent.ACTION_DOWN)) {
                        submeterManual(); true
                    } else false
                }
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    // Keyboard-wedge scanners type the code followed by CR or LF. When either
                    // appears, the breaks are stripped, the field is cleared and the item is
                    // added. s.clear() fires this callback again with empty text, which has no
                    // newline, so it returns without acting.
                    override fun afterTextChanged(s: Editable?) {
                        s ?: return; val str = s.toString()
                        if (str.contains('\n') || str.contains('\r')) {
                            val limpo = str.replace("\r", "").replace("\n", "").trim(); s.clear()
                            if (limpo.isNotEmpty()) adicionarItem(limpo)
                        }
                    }
                })
            }
            // Defaults to 1 and applies only to the next item; adicionarItem resets it afterwards.
            edtQtd = Ui.campoTexto(this@AvulsaActivity, "Qtd", "1").apply { layoutParams = LinearLayout.LayoutParams(Ui.dp(this@AvulsaActivity, 64), -2).apply { leftMargin = Ui.dp(this@AvulsaActivity, 6) } }
            addView(edtCod); addView(edtQtd)
        })
        cardForm.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, Ui.dp(this@AvulsaActivity, 8), 0, 0)
            addView(Ui.botao(this@AvulsaActivity, "Adicionar", Cores.acento) { submeterManual() }.apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
            addView(Ui.botao(this@AvulsaActivity, "📷 Câmera", Cores.azul) {
                startActivityForResult(Intent(this@AvulsaActivity, CameraScannerActivity::class.java), REQ_CAM)
            }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { leftMargin = Ui.dp(this@AvulsaActivity, 8) } })
        })
        txtResumo = TextView(this).apply { text = "0 bipes • 0 peças"; setTextColor(Cores.cinza); setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12.5f); setPadding(0, Ui.dp(this@AvulsaActivity, 8), 0, 0) }
        cardForm.addView(txtResumo); body.addView(cardForm)

        listaBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, Ui.dp(this@AvulsaActivity, 10), 0, 0) }
        // A height of 0 with weight 1 makes the scroll area fill whatever space is left below the
        // form card.
        body.addView(ScrollView(this).apply { addView(listaBox) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root)
    }

    private val dwReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The DataWedge extra is read first, with "data" as a fallback. If neither extra is
            // present, the broadcast is ignored.
            val code = intent?.getStringExtra("com.symbol.datawedge.data_string")
                ?: intent?.getStringExtra("data") ?: return
            val limpo = code.trim().replace("\r", "").replace("\n", "")
            // Clears any half-typed manual code so it does not mix with the scanned one.
            if (::edtCod.isInitialized) edtCod.setText("")
            if (limpo.isNotEmpty()) { telaLigada.renovar(); adicionarItem(limpo) }
        }
    }
    private fun submeterManual() { val c = edtCod.text.toString().trim(); edtCod.setText(""); if (c.isNotEmpty()) adicionarItem(c) }

    private fun adicionarItem(raw: String) {
        val gs1 = ValidadeGs1.interpretar(raw)
        val ean = gs1.ean
        // Empty, non-numeric, zero or negative input all become 1. For example, "abc" gives 1, "0"
        // gives 1 and "5" gives 5.
        val qtd = edtQtd.text.toString().trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
        edtQtd.setText("1")
        // The lookup runs only when a previous inventory id is stored. Otherwise cod_produto stays
        // empty and the description falls back to "EAN <ean>".
        val produto = if (prefs.ultimoInvId.isNotBlank()) db.buscarProdutoPorBipe(prefs.ultimoInvId, ean) else null
        // Inserting at index 0 keeps the newest reading first. Each reading gets its own uuid, so
        // the same EAN scanned twice gives two separate items.
        itens.add(0, JSONObject().apply {
            put("uuid", UUID.randomUUID().toString()); put("ean", ean); put("cod_produto", produto?.cod ?: "")
            put("descricao", produto?.descricao ?: "EAN $ean"); put("quantidade", qtd)
            put("lote", gs1.lote); put("validade", gs1.validade)   // lote/validade do bipe
            put("criado_em", LocalDb.agoraIso())
        })
        Som.bipeNormal(this); renderizarLista()
    }

    private fun renderizarLista() {
        // Missing quantities count as 1. For example, items with 3 and 1 show "2 leitura(s) • 4
        // peça(s) bipadas".
        val total = itens.sumOf { it.optInt("quantidade", 1) }
        txtResumo.text = "${itens.size} leitura(s) • $total peça(s) bipadas"
        listaBox.removeAllViews()
        // Only the newest 60 cards are drawn, but the summary above counts all items.
        for (o in itens.take(60)) {
            val card = Ui.card(this, Cores.branco, Cores.borda, 10).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(this@AvulsaActivity, 6) } }
            card.addView(TextView(this).apply { text = "+${o.optInt("quantidade")} un. • ${o.optString("descricao")}"; typeface = Typeface.DEFAULT_BOLD; setTextColor(Cores.marinho) })
            // The grey line joins whichever of EAN, "Lote x" and "Val y" are non-empty. If all
            // three are empty, the line is blank.
            card.addView(TextView(this).apply { text = listOfNotNull(o.optString("ean").takeIf { it.isNotEmpty() }, o.optString("lote").takeIf { it.isNotEmpty() }?.let { "Lote $it" }, o.optString("validade").takeIf { it.isNotEmpty() }?.let { "Val $it" }).joinToString(" • "); setTextColor(Cores.cinza); setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f) })
            listaBox.addView(card)
        }
    }

    private fun enviarParaServidor() {
        // An empty list is never sent; the user gets a toast instead.
        if (itens.isEmpty()) { Toast.makeText(this, "Bipe pelo menos 1 item antes de enviar.", Toast.LENGTH_SHORT).show(); return }
        val titulo = edtTitulo.text.toString().trim().ifEmpty { "Coleta Avulsa" }
        // The array is built before the send starts, so items added while it runs are not part of
        // this batch.
        val arr = JSONArray().apply { for (it in itens) put(it) }
        Toast.makeText(this, "Enviando coleta para o Painel Web...", Toast.LENGTH_SHORT).show()
        // The call to ApiClient.enviarColetaAvulsa runs inside Bg.run, and its outcome is shown
        // through Bg.ui. On success the screen finishes. On an exception only an error toast
        // appears and itens is kept, so pressing Enter again resends with the same coletaId.
        Bg.run { try { ApiClient.enviarColetaAvulsa(this, coletaId, titulo, arr); Bg.ui { Toast.makeText(this, "Coleta \"$titulo\" enviada com sucesso!", Toast.LENGTH_LONG).show(); finish() } } catch (e: Exception) { Bg.ui { Toast.makeText(this, "Erro ao enviar: ${e.message}", Toast.LENGTH_LONG).show() } } }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, other request codes and blank barcodes are ignored.
        if (requestCode == REQ_CAM && resultCode == RESULT_OK) {
            val code = data?.getStringExtra("barcode")?.trim() ?: ""
            if (code.isNotEmpty()) adicionarItem(code)
        }
    }

    override fun onResume() {
        super.onResume()
        telaLigada.renovar()
        val filter = IntentFilter(Config.ACTION_DATAWEDGE)
        // From API 33 the overload with a receiver flag is used. RECEIVER_EXPORTED lets broadcasts
        // sent by other apps, such as the scanner service, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(dwReceiver, filter, Context.RECEIVER_EXPORTED)
        else registerReceiver(dwReceiver, filter)
    }

}

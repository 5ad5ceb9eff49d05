/*
 * Exercises ApiClient and LocalDb.sincronizarComServidor against a ServidorConferencia on a local
 * port, with the settings pointed at its url and PIN before each test and the server closed after.
 * The baixar helper downloads a catalog one block per call. The tests cover authentication,
 * inventory listing and download, pushing readings and reversals, sector open/close rules, and
 * recounts. JUnit builds a new test instance per test, so each test gets its own server and data.
 */
package br.com.jaldatec.coletor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ServidorConferencia

/** As chamadas ao servidor de conferência, contra o substituto em stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServidorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val srv = ServidorConferencia()
    private lateinit var db: LocalDb

    @Before
    fun setUp() {
        // commit() makes the URL and PIN visible to ApiClient before the first call.
        configuracoes(ctx).edit().putString("server_url", srv.url).putString("pin", srv.pin).commit()
        db = novoDb(ctx)
    }

    @After
    fun tearDown() = srv.close()

    /** Baixa o catálogo bloco a bloco, como a tela de inventários faz. */
    private fun baixar(invId: String): InvRemoto {
        val inv = ApiClient.listarInventarios(ctx).first { it.id == invId }
        // The catalog is cleared before writing so that rows from an earlier download are not
        // kept.
        db.limparCatalogoInventario(inv.id)
        var gravados = 0
        for (from in 0 until inv.totalBlocos) {
            val blocos = ApiClient.baixarBlocosCatalogo(ctx, inv.id, from, 1)
            // gravados adds up the rows each block wrote, and finalizarCacheInventario records
            // that total.
            for (i in 0 until blocos.length()) gravados += db.gravarBlocoProdutos(inv.id, blocos.getJSONArray(i))
        }
        db.finalizarCacheInventario(inv, gravados)
        return inv
    }

    /**
     * Turns the server's totais array into a cod_produto to quantity map.
     */
    private fun totais(invId: String) = ApiClient.buscarTotaisESetores(ctx, invId).getJSONArray("totais")
        .let { a -> (0 until a.length()).associate { a.getJSONObject(it).getString("cod_produto") to a.getJSONObject(it).getInt("qtd") } }

    @Test
    fun autenticaComOPinDigitado() {
        // A trailing slash on the URL is accepted, and the server stores the operator under this
        // device's collector id.
        ApiClient.autenticar(ctx, srv.url + "/", "1234", "Ana", "Coletor 1")
        assertEquals("Ana", srv.coletores.getValue(Prefs(ctx).getColetorId()).getString("operador"))
        // The server's 401 reaches the caller as an ApiException carrying the HTTP code and the
        // server's error text.
        val e = assertThrows(ApiException::class.java) { ApiClient.autenticar(ctx, srv.url, "9999", "Ana", "Coletor 1") }
        assertEquals(401, e.httpCode)
        assertEquals("PIN inválido", e.message)
    }

    @Test
    fun listaInventariosEBaixaOCatalogo() {
        assertEquals(listOf("inv-centro", "inv-bairro"), ApiClient.listarInventarios(ctx).map { it.id })
        assertFalse(db.temCatalogoBaixado("inv-centro", 3))
        val inv = baixar("inv-centro")
        assertEquals(2, inv.totalBlocos)
        // temCatalogoBaixado answers true for 3 after the download, and false for 2 in the next
        // line.
        assertTrue(db.temCatalogoBaixado("inv-centro", 3))
        assertFalse(db.temCatalogoBaixado("inv-centro", 2))
        assertEquals(3, db.listarInventariosBaixados().single().totalProdutos)
        assertEquals(Pair("Loja Centro", "aberta"), db.obterModoInventario("inv-centro"))
        assertEquals("000230", db.buscarProdutoPorBipe("inv-centro", "7891025101307")!!.cod)
        // The 14-digit code read by the scanner still finds 000107.
        assertEquals("000107", db.buscarProdutoPorBipe("inv-centro", "17896006711114")!!.cod)
    }

    @Test
    fun sincronizaLeiturasEstornosETotais() {
        val inv = baixar("inv-centro")
        // The lot and validity given here reach the server with the reading, as the lot check
        // below shows.
        db.registrarLeitura(inv.id, "000042", "7891000100103", "", 3, "S01", "Ana", "L1", "2026-12-31")
        val b = db.registrarLeitura(inv.id, "000107", "7896006711117", "", 2, "GERAL", "Ana")
        assertTrue(db.sincronizarComServidor(ctx, inv.id))
        assertEquals(0, db.contarFilaPendente())
        assertEquals("L1", srv.leituras.values.first().getString("lote"))
        // The sync also pulls totals back, so the remote quantity of 000042 is the 3 just sent.
        assertEquals(3, db.obterProdutoPorCodigo(inv.id, "000042")!!.qtdRemota)
        assertTrue(db.pedirValidade(inv.id))
        // The sync replaces the local sectors with the server's, so GERAL is no longer listed.
        assertEquals(listOf("D01", "S01"), db.listarSetores(inv.id).map { it.codigo })

        db.estornarLeitura(b.uuid)
        // b was already sent, so reversing it queues an estorno (compare LocalDbTest, where an
        // unsent reading just leaves the queue).
        assertEquals(1, db.contarFilaPendente())
        configuracoes(ctx).edit().putString("pin", "0000").commit()
        // With a wrong PIN the sync throws, and the pending estorno stays queued for the next
        // attempt.
        assertThrows(ApiException::class.java) { db.sincronizarComServidor(ctx, inv.id) }
        assertEquals(1, db.contarFilaPendente())

        configuracoes(ctx).edit().putString("pin", srv.pin).commit()
        db.sincronizarComServidor(ctx, inv.id)
        assertEquals(0, db.contarFilaPendente())
        assertTrue(srv.leituras.getValue(b.uuid).getBoolean("estornado"))
        assertEquals(mapOf("000042" to 3), totais(inv.id))
        // Once the estorno is applied, 000107 shows 0.
        assertEquals(0, db.obterProdutoPorCodigo(inv.id, "000107")!!.qtdTotalExibida)
    }

    @Test
    fun setoresNoServidor() {
        val codigo = ApiClient.criarSetor(ctx, "inv-centro", "Gondola 3").getJSONObject("setor").getString("codigo")
        // The server numbers new sectors from its list length, so with two seeded sectors the next
        // code is S03.
        assertEquals("S03", codigo)
        ApiClient.abrirSecao(ctx, "inv-centro", codigo)
        configuracoes(ctx).edit().putString("coletor_id", "outro-coletor").commit()
        // Another collector id opening a sector in counting gets 409, and forcar = true takes it
        // over.
        assertEquals(409, assertThrows(ApiException::class.java) { ApiClient.abrirSecao(ctx, "inv-centro", codigo) }.httpCode)
        ApiClient.abrirSecao(ctx, "inv-centro", codigo, forcar = true)

        db.registrarLeitura("inv-centro", "000230", "7891025101307", "", 5, codigo, "Ana")
        db.registrarLeitura("inv-centro", "000042", "7891000100103", "", 1, "S01", "Ana")
        // Called without an inventory id, the sync still pushes readings from both sectors.
        db.sincronizarComServidor(ctx)
        assertEquals(mapOf("000230" to 5, "000042" to 1), totais("inv-centro"))
        db.estornarLeiturasDoSetorLocal("inv-centro", "S01")
        // Unlike in LocalDbTest, the S01 reading was sent, so its local reversal leaves one
        // estorno pending.
        assertEquals(1, db.contarFilaPendente())
        val fechado = ApiClient.fecharSecao(ctx, "inv-centro", codigo, estornarLeituras = true)
        assertEquals("fechado", fechado.getJSONObject("setor").getString("status"))
        // Closing S03 with estornarLeituras reverses its readings on the server. The S01 estorno
        // is not synced yet, so 000042 still counts 1.
        assertEquals(mapOf("000042" to 1), totais("inv-centro"))
        assertEquals(404, assertThrows(ApiException::class.java) { ApiClient.abrirSecao(ctx, "inv-centro", "X9") }.httpCode)
    }

    @Test
    fun recontagem() {
        val r = ApiClient.enviarRecontagem(ctx, "inv-centro", "000042", 7)
        assertEquals(7, r.getInt("qtd_recontada"))
        assertEquals("000042", srv.recontagens.single().getString("cod_produto"))
        // A recount for a product not in the inventory gets 404.
        assertEquals(404, assertThrows(ApiException::class.java) { ApiClient.enviarRecontagem(ctx, "inv-centro", "999999", 1) }.httpCode)
    }
}

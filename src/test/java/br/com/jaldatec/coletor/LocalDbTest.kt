/*
 * Checks LocalDb lookups, readings, reversals, tabs and sectors on an in-memory catalog of four
 * tuples for inv-1, rebuilt before each test through novoDb so no state carries over. The ler
 * helper records readings for operator Ana, and the tests then read counts through
 * contarFilaPendente, obterProdutoPorCodigo and the list methods. No server is involved, so every
 * reading stays unsent, and a reversal of such a reading drops it from the queue.
 */
package br.com.jaldatec.coletor

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Os trabalhos que rodam só no coletor, sobre um catálogo gravado como as tuplas do servidor. */
@RunWith(RobolectricTestRunner::class)
class LocalDbTest {
    private val inv = "inv-1"
    private lateinit var db: LocalDb

    @Before
    fun setUp() {
        db = novoDb(RuntimeEnvironment.getApplication())
        // 000107 carries a blank EAN next to a real one, and 000500 has no EAN but "42" in its
        // name, which the text search below relies on.
        db.gravarBlocoProdutos(inv, JSONArray("""[
            ["000042", "ARROZ 5KG", 10, 2590, "MERCEARIA", ["7891000100103"]],
            ["000107", "FEIJAO 1KG", 6, 899, "MERCEARIA", ["7896006711117", " "]],
            ["000230", "LEITE 1L", 24, 549, "LATICINIOS", ["7891025101307"]],
            ["000500", "ACUCAR 42 UN", 0, 300, "MERCEARIA", []]
        ]"""))
        db.finalizarCacheInventario(InvRemoto(inv, "Loja", "", "aberto", "aberta", 4, 1, 1, 0, 0), 4)
    }

    /**
     * The 3 ms pause keeps consecutive readings apart in time, so checks that depend on their
     * order are not left to a tie.
     */
    private fun ler(cod: String, qtd: Int, setor: String = "GERAL"): LeituraLocal =
        db.registrarLeitura(inv, cod, "", "", qtd, setor, "Ana").also { Thread.sleep(3) }

    @Test
    fun encontraProdutoPeloBipe() {
        // Surrounding spaces are ignored.
        assertEquals("000042", db.buscarProdutoPorBipe(inv, " 7891000100103 ")!!.cod)
        // Leading zeros are ignored: 007896006711117 finds the EAN 7896006711117.
        assertEquals("000107", db.buscarProdutoPorBipe(inv, "007896006711117")!!.cod)
        // A short number matches the product code with its leading zeros dropped, so 42 finds
        // 000042.
        assertEquals("000042", db.buscarProdutoPorBipe(inv, "42")!!.cod)
        assertEquals("000230", db.buscarProdutoPorBipe(inv, "000230")!!.cod)
        assertNull(db.buscarProdutoPorBipe(inv, "1234567"))
        // A bipe of zeros alone matches nothing.
        assertNull(db.buscarProdutoPorBipe(inv, "0000"))
        assertNull(db.buscarProdutoPorBipe("outro-inv", "7891000100103"))

        // Codes outside the catalog still take readings; with 2 kept and 3 reversed, the avulso
        // product below shows 2.
        ler("NAO_CAD:789555", 2); ler("NAO_CAD:789555", 3).let { db.estornarLeitura(it.uuid) }
        val avulso = db.obterProdutoPorCodigo(inv, "NAO_CAD:789555")!!
        assertTrue(avulso.isAvulso)
        assertEquals(2, avulso.qtdTotalExibida)
        assertNull(db.obterProdutoPorCodigo(inv, "999999"))

        // Matches come from both the code (000042) and the description ("ACUCAR 42 UN"), listed in
        // code order.
        assertEquals(listOf("000042", "000500"), db.pesquisarProdutosPorTexto(inv, "42").map { it.cod })
        assertEquals(listOf("000107"), db.pesquisarProdutosPorTexto(inv, "feijao").map { it.cod })
        // A fragment of an EAN also matches.
        assertEquals(listOf("000230"), db.pesquisarProdutosPorTexto(inv, "25101").map { it.cod })
        assertTrue(db.pesquisarProdutosPorTexto(inv, "  ").isEmpty())
    }

    @Test
    fun registraEEstornaLeituras() {
        val a = ler("000042", 2)
        val b = ler("000042", 1)
        assertEquals(b, db.ultimaLeituraAtiva(inv))
        assertEquals(2, db.contarFilaPendente())
        // Worked count: two pending readings of 2 and 1 give 3.
        assertEquals(3, db.obterProdutoPorCodigo(inv, "000042")!!.qtdLocalPendente)

        db.estornarLeitura(b.uuid)
        // b was never sent, so reversing it leaves no estorno to queue, and the queue drops to 1.
        assertEquals(1, db.contarFilaPendente())
        assertEquals(a.uuid, db.ultimaLeituraAtiva(inv)!!.uuid)
        // The reversed reading is kept, and the list puts the newer reading (b, reversed) first.
        assertEquals(listOf(true, false), db.leiturasDoProduto(inv, "000042").map { it.estornado })
        assertEquals(2, db.obterProdutoPorCodigo(inv, "000042")!!.qtdTotalExibida)
        db.estornarLeitura(a.uuid)
        assertNull(db.ultimaLeituraAtiva(inv))
        assertEquals(0, db.contarFilaPendente())
    }

    @Test
    fun abasDeContagem() {
        // Gives 000042 a remote total of 10 with no local reading.
        db.atualizarTotaisESetoresRemotos(inv, JSONArray("""[{"cod_produto": "000042", "qtd": 10}]"""), JSONArray())
        ler("000107", 2)
        ler("000230", 4).let { db.estornarLeitura(it.uuid) }
        val contados = db.listarItensAba(inv, "contados")
        // Local and remote counts both make an item counted, and the reversed 000230 is left out.
        assertEquals(listOf("000107", "000042"), contados.map { it.cod })
        assertEquals(listOf(2, 10), contados.map { it.qtdTotalExibida })
        // 000107, counted 2 against 6 in its tuple's third field, is listed, and so is 000230;
        // 000042, counted 10 against 10, is not.
        assertEquals(listOf("000230", "000107"), db.listarItensAba(inv, "divergentes").map { it.cod })
        // 000500, with 0 in that field and no readings, is in neither this list nor divergentes.
        assertEquals(listOf("000230"), db.listarItensAba(inv, "faltam_bipar").map { it.cod })
    }

    @Test
    fun setoresNoColetor() {
        // An inventory with no sectors still offers GERAL.
        assertEquals(listOf("GERAL"), db.listarSetores("sem-setores").map { it.codigo })
        db.salvarSetorLocal(inv, "S01", "Gondola 1")
        db.salvarSetorLocal(inv, "D01", "Pallet A", "DEPOSITO")
        // GERAL comes first, and the others follow in code order.
        assertEquals(listOf("GERAL", "D01", "S01"), db.listarSetores(inv).map { it.codigo })
        // Without an explicit area, a sector is stored as LOJA.
        assertEquals("LOJA", db.listarSetores(inv).last().area)

        ler("000042", 3, "S01"); ler("000107", 2, "S01"); ler("000042", 4, "D01")
        // Worked count: S01 holds 3 + 2 = 5 pieces.
        assertEquals(5, db.contarPecasNoSetorLocal(inv, "S01"))
        db.estornarLeiturasDoSetorLocal(inv, "S01")
        assertEquals(0, db.contarPecasNoSetorLocal(inv, "S01"))
        // Só a leitura de D01 segue na fila: as de S01 nunca foram enviadas, não há estorno a mandar.
        assertEquals(1, db.contarFilaPendente())
        assertEquals(4, db.contarPecasNoSetorLocal(inv, "D01"))
        assertEquals(4, db.obterProdutoPorCodigo(inv, "000042")!!.qtdTotalExibida)
        // The reversed reading of 000107 is kept, still unsent.
        assertFalse(db.leiturasDoProduto(inv, "000107").single().sincronizado)
    }
}

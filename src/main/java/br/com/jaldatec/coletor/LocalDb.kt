/*
 * Keeps an on-device SQLite copy of each downloaded inventory's product catalogue, EAN index and
 * sectors, plus the local log of scanned counts, and reconciles that log with the server.
 * Catalogue data is written in blocks by gravarBlocoProdutos and sealed by
 * finalizarCacheInventario, whose row is what makes temCatalogoBaixado true. After that, lookups
 * such as buscarProdutoPorBipe, pesquisarProdutosPorTexto and listarItensAba read it. Each reading
 * moves through the flags sincronizado, estornado and estorno_sincronizado in leituras_local. For
 * catalogue products the shown quantity is qtd_remota plus the unsent, non-reversed readings, and
 * sincronizarComServidor moves sent quantities into qtd_remota so that sum stays stable across a
 * sync.
 */
package br.com.jaldatec.coletor

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The file name and schema version 3 are fixed here; raising the version number is what makes
 * SQLiteOpenHelper call onUpgrade on existing installs. The application context is passed so the
 * shared instance holds no reference to a shorter-lived context.
 */
class LocalDb private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, "conferencia_coletor.db", null, 3) {

    companion object {
        /**
         * Volatile makes an instance published inside the lock visible to threads that read it on
         * the fast path without locking.
         */
        @Volatile
        private var inst: LocalDb? = null

        /**
         * Double-checked locking: the unlocked read serves every call after the first, and the
         * second check inside synchronized stops two racing first calls from building two helpers.
         */
        fun get(ctx: Context): LocalDb {
            return inst ?: synchronized(this) {
                inst ?: LocalDb(ctx).also { inst = it }
            }
        }

        /** Remove zeros à esquerda. */
        fun normalizarEan(raw: String): String {
            // Trimming comes first, so "  0789 " becomes "789". An input of only zeros, such as
            // "000", yields "" rather than a lone zero; callers treat "" as having no normalized
            // form.
            val s = raw.trim()
            if (s.isEmpty()) return ""
            return if (s.all { it == '0' }) "" else s.trimStart('0')
        }

        /**
         * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
         * fixed-width UTC pattern makes these strings sort by time as plain text, which the ORDER
         * BY criado_em and MAX(criado_em) queries depend on.
         */
        fun agoraIso(): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date())
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        try {
            db.enableWriteAheadLogging()
            db.execSQL("PRAGMA synchronous = NORMAL")
            db.execSQL("PRAGMA temp_store = MEMORY")
        } catch (e: Exception) {
        }
    }

    /**
     * Runs only when the database file does not exist yet, so it builds the full version-3 schema
     * directly; older files reach the same columns through onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE inventarios_cache (
                id TEXT PRIMARY KEY,
                nome TEXT NOT NULL,
                modo_contagem TEXT NOT NULL DEFAULT 'aberta',
                pedir_validade INTEGER NOT NULL DEFAULT 0,
                total_produtos INTEGER NOT NULL DEFAULT 0,
                catalogo_versao INTEGER NOT NULL DEFAULT 1,
                baixado_em TEXT NOT NULL
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE produtos (
                inv_id TEXT NOT NULL,
                cod TEXT NOT NULL,
                descricao TEXT NOT NULL,
                esperado INTEGER NOT NULL DEFAULT 0,
                centavos INTEGER NOT NULL DEFAULT 0,
                categoria TEXT NOT NULL DEFAULT '',
                eans_texto TEXT NOT NULL DEFAULT '',
                qtd_remota INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (inv_id, cod)
            )
        """.trimIndent())

        // This table has no key, so one product can have many EAN rows and one EAN can point at
        // several products. Lookups take the first match with LIMIT 1, exact text first and then
        // ean_norm.
        db.execSQL("""
            CREATE TABLE produto_eans (
                inv_id TEXT NOT NULL,
                ean TEXT NOT NULL,
                ean_norm TEXT NOT NULL,
                cod TEXT NOT NULL
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_eans_exact ON produto_eans(inv_id, ean)")
        db.execSQL("CREATE INDEX idx_eans_norm ON produto_eans(inv_id, ean_norm)")
        db.execSQL("CREATE INDEX idx_prod_desc ON produtos(inv_id, descricao)")

        db.execSQL("""
            CREATE TABLE setores_local (
                inv_id TEXT NOT NULL,
                area TEXT NOT NULL DEFAULT 'GERAL',
                codigo TEXT NOT NULL,
                nome TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'aberto',
                PRIMARY KEY (inv_id, codigo)
            )
        """.trimIndent())

        // sincronizado 0 means the reading still has to be uploaded. estornado 1 marks it
        // reversed, and estorno_sincronizado 0 means that reversal still has to be uploaded. The
        // default of 1 for the last flag means a fresh reading has no reversal pending.
        db.execSQL("""
            CREATE TABLE leituras_local (
                uuid TEXT PRIMARY KEY,
                inv_id TEXT NOT NULL,
                cod_produto TEXT NOT NULL,
                ean_bipado TEXT NOT NULL,
                descricao_avulsa TEXT NOT NULL DEFAULT '',
                quantidade INTEGER NOT NULL,
                setor_codigo TEXT NOT NULL DEFAULT 'GERAL',
                operador TEXT NOT NULL DEFAULT '',
                lote TEXT NOT NULL DEFAULT '',
                validade TEXT NOT NULL DEFAULT '',
                criado_em TEXT NOT NULL,
                sincronizado INTEGER NOT NULL DEFAULT 0,
                estornado INTEGER NOT NULL DEFAULT 0,
                estorno_sincronizado INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX idx_leituras_inv ON leituras_local(inv_id, estornado)")
        db.execSQL("CREATE INDEX idx_leituras_inv_cod ON leituras_local(inv_id, cod_produto)")
        // Serves the two queue queries in sincronizarComServidor and contarFilaPendente, which
        // filter on these two flags.
        db.execSQL("CREATE INDEX idx_leituras_sync ON leituras_local(sincronizado, estorno_sincronizado)")
    }

    /**
     * Runs on every open, so IF NOT EXISTS is required. idx_prod_qtd_remota is created only here,
     * not in onCreate. Errors are ignored so that a failed index does not block access to the
     * data.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        try {
            // Garante os índices também em bancos criados por versões anteriores
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_leituras_inv_cod ON leituras_local(inv_id, cod_produto)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_prod_qtd_remota ON produtos(inv_id, qtd_remota)")
        } catch (e: Exception) {
        }
    }

    /**
     * Each ALTER has its own try, so a column that already exists, which raises an error, does not
     * stop the remaining columns from being added. A version-1 file passes through both blocks.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            try { db.execSQL("ALTER TABLE setores_local ADD COLUMN area TEXT NOT NULL DEFAULT 'GERAL'") } catch (e: Exception) { }
            try { db.execSQL("ALTER TABLE setores_local ADD COLUMN status TEXT NOT NULL DEFAULT 'aberto'") } catch (e: Exception) { }
        }
        if (oldVersion < 3) {
            try { db.execSQL("ALTER TABLE inventarios_cache ADD COLUMN pedir_validade INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { }
            try { db.execSQL("ALTER TABLE leituras_local ADD COLUMN lote TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { }
            try { db.execSQL("ALTER TABLE leituras_local ADD COLUMN validade TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { }
        }
    }

    /** Se este inventário trabalha com validade ligada. */
    fun pedirValidade(invId: String): Boolean {
        // An inventory with no cache row reads as false, just like one with validity turned off.
        readableDatabase.rawQuery("SELECT pedir_validade FROM inventarios_cache WHERE id = ?", arrayOf(invId)).use { c ->
            return c.moveToFirst() && c.getInt(0) == 1
        }
    }

    fun atualizarPedirValidade(invId: String, pedir: Boolean) {
        writableDatabase.execSQL("UPDATE inventarios_cache SET pedir_validade = ? WHERE id = ?", arrayOf<Any>(if (pedir) 1 else 0, invId))
    }

    /**
     * A catalogue counts as usable only if its cache row exists, was stored with the same
     * catalogue version the caller expects, and recorded at least one product. For example, a
     * stored version 2 checked against an expected 3 returns false and forces a new download.
     */
    fun temCatalogoBaixado(invId: String, versaoEsperada: Int): Boolean {
        readableDatabase.rawQuery(
            "SELECT catalogo_versao, total_produtos FROM inventarios_cache WHERE id = ?",
            arrayOf(invId)
        ).use { c ->
            if (!c.moveToFirst()) return false
            val versao = c.getInt(0)
            val total = c.getInt(1)
            return versao == versaoEsperada && total > 0
        }
    }

    fun listarInventariosBaixados(): List<InvRemoto> {
        val out = ArrayList<InvRemoto>()
        // Most recently downloaded comes first, because baixado_em holds agoraIso strings. Only
        // id, name, mode, product total and catalogue version come from the table; the other
        // constructor arguments are constants.
        readableDatabase.rawQuery(
            "SELECT id, nome, modo_contagem, total_produtos, catalogo_versao FROM inventarios_cache ORDER BY baixado_em DESC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    InvRemoto(
                        c.getString(0),
                        c.getString(1),
                        "",
                        "aberto",
                        c.getString(2),
                        c.getInt(3),
                        0,
                        c.getInt(4),
                        0,
                        0
                    )
                )
            }
        }
        return out
    }

    fun obterModoInventario(invId: String): Pair<String, String> {
        readableDatabase.rawQuery(
            "SELECT nome, modo_contagem FROM inventarios_cache WHERE id = ?",
            arrayOf(invId)
        ).use { c ->
            if (c.moveToFirst()) return Pair(c.getString(0), c.getString(1))
        }
        // Used when the inventory has no cache row yet, so callers always receive a name and a
        // mode.
        return Pair("Inventário", "aberta")
    }

    fun atualizarModoInventario(invId: String, nome: String, modo: String) {
        writableDatabase.execSQL(
            "UPDATE inventarios_cache SET nome = ?, modo_contagem = ? WHERE id = ?",
            arrayOf(nome, modo, invId)
        )
    }

    /**
     * Removes only catalogue rows. The inventarios_cache row, sectors and readings stay, so
     * pending readings survive a re-download. Both deletes share one transaction, so EAN rows and
     * products disappear together or not at all.
     */
    fun limparCatalogoInventario(invId: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM produto_eans WHERE inv_id = ?", arrayOf(invId))
            db.execSQL("DELETE FROM produtos WHERE inv_id = ?", arrayOf(invId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Grava um bloco de produtos (tuplas compactas do servidor) direto no SQLite.
     * Uma transação para o bloco inteiro, com statements pré-compilados.
     */
    @Throws(JSONException::class)
    fun gravarBlocoProdutos(invId: String, produtosTuplas: JSONArray): Int {
        // Each element must be an array laid out as [cod, descricao, esperado, centavos,
        // categoria, [eans]]. A non-array element makes getJSONArray throw, and because
        // setTransactionSuccessful is skipped, the whole block rolls back. The return value counts
        // the tuples written.
        val db = writableDatabase
        db.beginTransaction()
        var inseridos = 0
        try {
            // INSERT OR REPLACE keyed on (inv_id, cod) overwrites a product sent twice and resets
            // its qtd_remota to 0 until atualizarTotaisESetoresRemotos or a sync fills it again.
            val stmtProd = db.compileStatement(
                "INSERT OR REPLACE INTO produtos (inv_id, cod, descricao, esperado, centavos, categoria, eans_texto, qtd_remota) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, 0)"
            )
            // A plain INSERT on a table with no key: every call adds EAN rows. Calling
            // limparCatalogoInventario beforehand is what removes rows from an earlier download.
            val stmtEan = db.compileStatement(
                "INSERT INTO produto_eans (inv_id, ean, ean_norm, cod) VALUES (?, ?, ?, ?)"
            )
            for (i in 0 until produtosTuplas.length()) {
                val tupla = produtosTuplas.getJSONArray(i)
                val cod = tupla.optString(0)
                val desc = tupla.optString(1)
                val esp = tupla.optLong(2, 0)
                val cent = tupla.optLong(3, 0)
                // The category falls back to "NAO DEFINIDO" only when the tuple has no fifth
                // value.
                val cat = tupla.optString(4, "NAO DEFINIDO")
                val eansArr = tupla.optJSONArray(5) ?: JSONArray()
                val eansList = ArrayList<String>()
                for (j in 0 until eansArr.length()) {
                    // Blank EAN entries are dropped before both the text column and the index rows
                    // are built.
                    val e = eansArr.optString(j).trim()
                    if (e.isNotEmpty()) eansList.add(e)
                }
                stmtProd.clearBindings()
                stmtProd.bindString(1, invId)
                stmtProd.bindString(2, cod)
                stmtProd.bindString(3, desc)
                stmtProd.bindLong(4, esp)
                stmtProd.bindLong(5, cent)
                stmtProd.bindString(6, cat)
                // For EANs ["789", " 0789 "], the stored text is "789, 0789".
                // pesquisarProdutosPorTexto matches against this column with LIKE.
                stmtProd.bindString(7, eansList.joinToString(", "))
                stmtProd.executeInsert()
                for (e in eansList) {
                    // Both the raw and the zero-stripped form are stored, so a scan with or
                    // without leading zeros can find the same product.
                    val norm = normalizarEan(e)
                    stmtEan.clearBindings()
                    stmtEan.bindString(1, invId)
                    stmtEan.bindString(2, e)
                    stmtEan.bindString(3, norm)
                    stmtEan.bindString(4, cod)
                    stmtEan.executeInsert()
                }
                inseridos++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return inseridos
    }

    /**
     * Must run after the product blocks: total_produtos comes from the caller's count, and
     * temCatalogoBaixado rejects a total of 0. REPLACE deletes and re-inserts the row, and
     * pedir_validade is not in the column list, so it returns to 0 until atualizarPedirValidade
     * runs.
     */
    fun finalizarCacheInventario(inv: InvRemoto, totalGravados: Int) {
        val db = writableDatabase
        db.execSQL(
            """INSERT OR REPLACE INTO inventarios_cache (id, nome, modo_contagem, total_produtos, catalogo_versao, baixado_em)
               VALUES (?, ?, ?, ?, ?, ?)""",
            arrayOf<Any>(
                inv.id,
                inv.nome,
                inv.modoContagem,
                totalGravados,
                inv.catalogoVersao,
                agoraIso()
            )
        )
        // IGNORE keeps an existing GERAL sector, including its status. A new one takes the column
        // defaults area 'GERAL' and status 'aberto'.
        db.execSQL(
            "INSERT OR IGNORE INTO setores_local (inv_id, codigo, nome) VALUES (?, 'GERAL', 'Estoque Geral')",
            arrayOf(inv.id)
        )
    }

    @Throws(JSONException::class)
    fun atualizarTotaisESetoresRemotos(invId: String, totais: JSONArray, setores: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Every remote total is cleared first, so a product missing from the server's list
            // ends at 0 instead of keeping a stale count. The != 0 filter limits the writes to
            // rows that actually change.
            db.execSQL("UPDATE produtos SET qtd_remota = 0 WHERE inv_id = ? AND qtd_remota != 0", arrayOf(invId))
            val stmt = db.compileStatement("UPDATE produtos SET qtd_remota = ? WHERE inv_id = ? AND cod = ?")
            for (i in 0 until totais.length()) {
                val o = totais.getJSONObject(i)
                val cod = o.optString("cod_produto")
                val qtd = o.optLong("qtd", 0)
                stmt.clearBindings()
                stmt.bindLong(1, qtd)
                stmt.bindString(2, invId)
                stmt.bindString(3, cod)
                // A code that is not in the local catalogue matches no row, and the update changes
                // nothing.
                stmt.executeUpdateDelete()
            }
            // Setores/áreas: substitui completamente a lista local quando o servidor devolve setores.
            if (setores.length() > 0) {
                db.execSQL("DELETE FROM setores_local WHERE inv_id = ?", arrayOf(invId))
            }
            val stmtSet = db.compileStatement(
                "INSERT OR REPLACE INTO setores_local (inv_id, area, codigo, nome, status) VALUES (?, ?, ?, ?, ?)"
            )
            // With an empty server list, the existing local sectors are kept and only the GERAL
            // row is rewritten, which also resets its area, name and status.
            if (setores.length() == 0) {
                stmtSet.bindString(1, invId)
                stmtSet.bindString(2, "GERAL")
                stmtSet.bindString(3, "GERAL")
                stmtSet.bindString(4, "Estoque Geral")
                stmtSet.bindString(5, "aberto")
                stmtSet.executeInsert()
            }
            for (i in 0 until setores.length()) {
                val s = setores.getJSONObject(i)
                // A missing or blank area becomes "GERAL". A missing name falls back to the code,
                // and entries without a code are skipped before binding.
                val area = s.optString("area", "GERAL").trim().ifEmpty { "GERAL" }
                val cod = s.optString("codigo").trim()
                val nome = s.optString("nome", cod).trim()
                val st = s.optString("status", "aberto").trim()
                if (cod.isEmpty()) continue
                stmtSet.clearBindings()
                stmtSet.bindString(1, invId)
                stmtSet.bindString(2, area)
                stmtSet.bindString(3, cod)
                stmtSet.bindString(4, nome)
                stmtSet.bindString(5, st)
                stmtSet.executeInsert()
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun listarSetores(invId: String): List<SetorLocal> {
        val out = ArrayList<SetorLocal>()
        // GERAL is always listed first, then the rest by area and name. If the inventory has no
        // sectors stored, a GERAL entry is returned without being written to the table.
        readableDatabase.rawQuery(
            "SELECT area, codigo, nome, status FROM setores_local WHERE inv_id = ? ORDER BY CASE WHEN codigo = 'GERAL' THEN 0 ELSE 1 END, area ASC, nome ASC",
            arrayOf(invId)
        ).use { c ->
            while (c.moveToNext()) out.add(SetorLocal(c.getString(0), c.getString(1), c.getString(2), c.getString(3)))
        }
        if (out.isEmpty()) out.add(SetorLocal("GERAL", "GERAL", "Estoque Geral", "aberto"))
        return out
    }

    /**
     * Replaces on (inv_id, codigo), so saving an existing code overwrites its name, area and
     * status.
     */
    fun salvarSetorLocal(invId: String, codigo: String, nome: String, area: String = "LOJA", status: String = "aberto") {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO setores_local (inv_id, area, codigo, nome, status) VALUES (?, ?, ?, ?, ?)",
            arrayOf(invId, area, codigo, nome, status)
        )
    }

    /**
     * Counts both sent and unsent readings that are not reversed, because it sums the local log
     * and not qtd_remota.
     */
    fun contarPecasNoSetorLocal(invId: String, setorCodigo: String): Int {
        readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(quantidade), 0) FROM leituras_local WHERE inv_id = ? AND setor_codigo = ? AND estornado = 0",
            arrayOf(invId, setorCodigo)
        ).use { c -> if (c.moveToFirst()) return c.getInt(0) }
        return 0
    }

    /**
     * Every active reading in the sector is reversed. As in estornarLeitura, only readings already
     * sent are queued for estorno upload; unsent ones leave both queues. sincronizado is left as
     * it was.
     */
    fun estornarLeiturasDoSetorLocal(invId: String, setorCodigo: String) {
        writableDatabase.execSQL(
            "UPDATE leituras_local SET estornado = 1, estorno_sincronizado = CASE WHEN sincronizado = 1 THEN 0 ELSE 1 END WHERE inv_id = ? AND setor_codigo = ? AND estornado = 0",
            arrayOf(invId, setorCodigo)
        )
    }

    /**
     * Only unsent, non-reversed quantities are summed. Sent ones were already added to qtd_remota
     * by sincronizarComServidor, so counting them here would count them twice.
     */
    private fun qtdPendenteLocalPorProduto(invId: String, cod: String): Int {
        readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(quantidade), 0) FROM leituras_local WHERE inv_id = ? AND cod_produto = ? AND sincronizado = 0 AND estornado = 0",
            arrayOf(invId, cod)
        ).use { c -> if (c.moveToFirst()) return c.getInt(0) }
        return 0
    }

    fun obterProdutoPorCodigo(invId: String, cod: String): ProdutoLocal? {
        readableDatabase.rawQuery(
            "SELECT cod, descricao, esperado, centavos, categoria, eans_texto, qtd_remota FROM produtos WHERE inv_id = ? AND cod = ?",
            arrayOf(invId, cod)
        ).use { c ->
            if (c.moveToFirst()) {
                val qtdRemota = c.getInt(6)
                // For example, qtd_remota 12 with two unsent readings of 3 and 1 shows a total of
                // 16.
                val pendente = qtdPendenteLocalPorProduto(invId, cod)
                return ProdutoLocal(
                    cod = c.getString(0),
                    descricao = c.getString(1),
                    esperado = c.getInt(2),
                    centavos = c.getLong(3),
                    categoria = c.getString(4),
                    eansTexto = c.getString(5),
                    qtdRemota = qtdRemota,
                    qtdLocalPendente = pendente,
                    qtdTotalExibida = qtdRemota + pendente,
                    isAvulso = false
                )
            }
        }
        // Produto não cadastrado — aceita e conta como peça avulsa
        if (cod.startsWith("NAO_CAD:")) {
            // An uncatalogued item has no produtos row holding a remote amount. Its total is
            // therefore every non-reversed reading, sent or not. For "NAO_CAD:123", the
            // description becomes "NÃO CADASTRADO (123)".
            val ean = cod.removePrefix("NAO_CAD:")
            val q = readableDatabase.rawQuery(
                "SELECT COALESCE(SUM(quantidade), 0) FROM leituras_local WHERE inv_id = ? AND cod_produto = ? AND estornado = 0",
                arrayOf(invId, cod)
            )
            val pend = q.use { if (it.moveToFirst()) it.getInt(0) else 0 }
            return ProdutoLocal(
                cod = cod,
                descricao = "NÃO CADASTRADO ($ean)",
                esperado = 0,
                centavos = 0,
                categoria = "NÃO CADASTRADO",
                eansTexto = ean,
                qtdRemota = 0,
                qtdLocalPendente = pend,
                qtdTotalExibida = pend,
                isAvulso = true
            )
        }
        return null
    }

    /** Bipe/digitação: EAN exato → normalizado → código interno (até 6 dígitos, completado com zeros). */
    fun buscarProdutoPorBipe(invId: String, codigoLido: String): ProdutoLocal? {
        // The lookup order is the raw EAN, then the normalized EAN, then the text as an internal
        // code, then a numeric code of up to six digits padded with zeros. The first hit wins.
        val limpo = codigoLido.trim()
        if (limpo.isEmpty()) return null

        readableDatabase.rawQuery(
            "SELECT cod FROM produto_eans WHERE inv_id = ? AND ean = ? LIMIT 1",
            arrayOf(invId, limpo)
        ).use { c ->
            if (c.moveToFirst()) return obterProdutoPorCodigo(invId, c.getString(0))
        }

        // A scan of "00789" has no exact match but normalizes to "789", which matches products
        // stored with "789" or "0789". An all-zero input normalizes to "" and skips this step.
        val norm = normalizarEan(limpo)
        if (norm.isNotEmpty()) {
            readableDatabase.rawQuery(
                "SELECT cod FROM produto_eans WHERE inv_id = ? AND ean_norm = ? LIMIT 1",
                arrayOf(invId, norm)
            ).use { c ->
                if (c.moveToFirst()) return obterProdutoPorCodigo(invId, c.getString(0))
            }
        }

        obterProdutoPorCodigo(invId, limpo)?.let { return it }
        if (limpo.length <= 6 && limpo.all { it.isDigit() }) {
            // "42" is tried as "000042" only after "42" itself found nothing.
            val cod6 = limpo.padStart(6, '0')
            obterProdutoPorCodigo(invId, cod6)?.let { return it }
        }
        return null
    }

    fun pesquisarProdutosPorTexto(invId: String, termo: String, limite: Int = 50): List<ProdutoLocal> {
        val q = termo.trim()
        if (q.isEmpty()) return emptyList()
        val out = ArrayList<ProdutoLocal>()
        // The term is upper-cased with Locale.ROOT and compared against UPPER(descricao), making
        // the description match case-insensitive. EAN text is matched with the term as typed.
        val like = "%${q.uppercase(Locale.ROOT)}%"
        // A short numeric term such as "42" is padded to "000042" for the exact-code comparison,
        // and a product with that exact code sorts ahead of description matches.
        val cod6 = if (q.length <= 6 && q.all { it.isDigit() }) q.padStart(6, '0') else q
        readableDatabase.rawQuery(
            """SELECT cod, descricao, esperado, centavos, categoria, eans_texto, qtd_remota
               FROM produtos
               WHERE inv_id = ? AND (cod = ? OR UPPER(descricao) LIKE ? OR eans_texto LIKE ?)
               ORDER BY CASE WHEN cod = ? THEN 0 ELSE 1 END, descricao ASC
               LIMIT ?""",
            arrayOf(invId, cod6, like, "%${q}%", cod6, limite.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val cod = c.getString(0)
                val qtdRemota = c.getInt(6)
                // Runs one extra query per result row to add that product's unsent local quantity.
                val pendente = qtdPendenteLocalPorProduto(invId, cod)
                out.add(
                    ProdutoLocal(
                        cod = cod,
                        descricao = c.getString(1),
                        esperado = c.getInt(2),
                        centavos = c.getLong(3),
                        categoria = c.getString(4),
                        eansTexto = c.getString(5),
                        qtdRemota = qtdRemota,
                        qtdLocalPendente = pendente,
                        qtdTotalExibida = qtdRemota + pendente
                    )
                )
            }
        }
        return out
    }

    fun registrarLeitura(
        invId: String,
        codProduto: String,
        eanBipado: String,
        descricaoAvulsa: String,
        quantidade: Int,
        setorCodigo: String,
        operador: String,
        lote: String = "",
        validade: String = ""
    ): LeituraLocal {
        // The random UUID is the row key that estornarLeitura and the sync marks use to find this
        // reading later.
        val uuid = UUID.randomUUID().toString()
        val agora = agoraIso()
        // The flags 0, 0, 1 put the reading in the upload queue, not reversed, with no reversal
        // pending.
        writableDatabase.execSQL(
            """INSERT INTO leituras_local
               (uuid, inv_id, cod_produto, ean_bipado, descricao_avulsa, quantidade, setor_codigo, operador, lote, validade, criado_em, sincronizado, estornado, estorno_sincronizado)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 1)""",
            arrayOf<Any>(uuid, invId, codProduto, eanBipado, descricaoAvulsa, quantidade, setorCodigo, operador, lote, validade, agora)
        )
        // Lote and validade are stored but are not passed to the returned object.
        return LeituraLocal(uuid, invId, codProduto, eanBipado, descricaoAvulsa, quantidade, setorCodigo, operador, agora, false, false)
    }

    fun estornarLeitura(uuid: String) {
        // SQLite evaluates every SET expression against the row's old values, so the CASE sees
        // sincronizado as it was before it is set to 1. A reading already sent gets a pending
        // reversal upload. An unsent one gets estorno_sincronizado 1 and sincronizado 1, so it
        // leaves both queues and never reaches the server.
        writableDatabase.execSQL(
            """UPDATE leituras_local
               SET estornado = 1,
                   estorno_sincronizado = CASE WHEN sincronizado = 1 THEN 0 ELSE 1 END,
                   sincronizado = 1
               WHERE uuid = ?""",
            arrayOf(uuid)
        )
    }

    fun ultimaLeituraAtiva(invId: String): LeituraLocal? {
        // The newest reading comes from ISO criado_em ordering. Readings created in the same
        // millisecond have no defined order between them.
        readableDatabase.rawQuery(
            """SELECT uuid, inv_id, cod_produto, ean_bipado, descricao_avulsa, quantidade, setor_codigo, operador, criado_em, sincronizado, estornado
               FROM leituras_local
               WHERE inv_id = ? AND estornado = 0
               ORDER BY criado_em DESC LIMIT 1""",
            arrayOf(invId)
        ).use { c ->
            if (c.moveToFirst()) {
                return LeituraLocal(
                    uuid = c.getString(0),
                    inventarioId = c.getString(1),
                    codProduto = c.getString(2),
                    eanBipado = c.getString(3),
                    descricaoAvulsa = c.getString(4),
                    quantidade = c.getInt(5),
                    setorCodigo = c.getString(6),
                    operador = c.getString(7),
                    criadoEm = c.getString(8),
                    sincronizado = c.getInt(9) == 1,
                    estornado = c.getInt(10) == 1
                )
            }
        }
        return null
    }

    fun leiturasDoProduto(invId: String, codProduto: String): List<LeituraLocal> {
        val out = ArrayList<LeituraLocal>()
        // Reversed readings are included so a history can show them. Only the 50 most recent are
        // returned.
        readableDatabase.rawQuery(
            """SELECT uuid, inv_id, cod_produto, ean_bipado, descricao_avulsa, quantidade, setor_codigo, operador, criado_em, sincronizado, estornado
               FROM leituras_local
               WHERE inv_id = ? AND cod_produto = ?
               ORDER BY criado_em DESC LIMIT 50""",
            arrayOf(invId, codProduto)
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    LeituraLocal(
                        uuid = c.getString(0),
                        inventarioId = c.getString(1),
                        codProduto = c.getString(2),
                        eanBipado = c.getString(3),
                        descricaoAvulsa = c.getString(4),
                        quantidade = c.getInt(5),
                        setorCodigo = c.getString(6),
                        operador = c.getString(7),
                        criadoEm = c.getString(8),
                        sincronizado = c.getInt(9) == 1,
                        estornado = c.getInt(10) == 1
                    )
                )
            }
        }
        return out
    }

    fun contarFilaPendente(): Int {
        // Counts the same two queues that sincronizarComServidor drains, without its per-call
        // limits of 180 and 150.
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM leituras_local WHERE (sincronizado = 0 AND estornado = 0) OR (estornado = 1 AND estorno_sincronizado = 0)",
            null
        ).use { c -> if (c.moveToFirst()) return c.getInt(0) }
        return 0
    }

    /** Lista produtos por aba local: divergentes, faltam_bipar ou, por padrão, os contados. */
    fun listarItensAba(invId: String, aba: String, limite: Int = 120): List<ProdutoLocal> {
        // The unknown tab name falls to the "counted" query. All three queries aggregate unsent,
        // non-reversed local quantities in a subquery joined to produtos, so uncatalogued NAO_CAD
        // readings never appear here.
        val out = ArrayList<ProdutoLocal>()
        // Agregação prévia das leituras locais por produto
        val sql = when (aba) {
            "faltam_bipar" -> """SELECT p.cod, p.descricao, p.esperado, p.centavos, p.categoria, p.eans_texto, p.qtd_remota,
       COALESCE(l.pend, 0) AS pend
FROM produtos p
LEFT JOIN (
    SELECT cod_produto, SUM(quantidade) AS pend
    FROM leituras_local
    WHERE inv_id = ? AND sincronizado = 0 AND estornado = 0
    GROUP BY cod_produto
) l ON l.cod_produto = p.cod
WHERE p.inv_id = ? AND p.esperado > 0 AND (p.qtd_remota + COALESCE(l.pend, 0)) = 0
ORDER BY (p.esperado * p.centavos) DESC
LIMIT ?"""
            "divergentes" -> """SELECT p.cod, p.descricao, p.esperado, p.centavos, p.categoria, p.eans_texto, p.qtd_remota,
       COALESCE(l.pend, 0) AS pend
FROM produtos p
LEFT JOIN (
    SELECT cod_produto, SUM(quantidade) AS pend
    FROM leituras_local
    WHERE inv_id = ? AND sincronizado = 0 AND estornado = 0
    GROUP BY cod_produto
) l ON l.cod_produto = p.cod
WHERE p.inv_id = ? AND ((p.qtd_remota + COALESCE(l.pend, 0)) != p.esperado)
  AND (p.esperado > 0 OR (p.qtd_remota + COALESCE(l.pend, 0)) > 0)
ORDER BY ABS((p.qtd_remota + COALESCE(l.pend, 0) - p.esperado) * p.centavos) DESC
LIMIT ?"""
            else -> """SELECT p.cod, p.descricao, p.esperado, p.centavos, p.categoria, p.eans_texto, p.qtd_remota,
       COALESCE(l.pend, 0) AS pend
FROM produtos p
LEFT JOIN (
    SELECT cod_produto,
           SUM(CASE WHEN sincronizado = 0 AND estornado = 0 THEN quantidade ELSE 0 END) AS pend,
           MAX(CASE WHEN estornado = 0 THEN criado_em ELSE '' END) AS ult
    FROM leituras_local
    WHERE inv_id = ?
    GROUP BY cod_produto
) l ON l.cod_produto = p.cod
WHERE p.inv_id = ? AND ((p.qtd_remota + COALESCE(l.pend, 0)) > 0 OR (l.ult IS NOT NULL AND l.ult != ''))
ORDER BY COALESCE(l.ult, '') DESC, p.descricao ASC
LIMIT ?"""
        }
        // The placeholders bind in order: the subquery's inv_id, the outer inv_id, then the limit,
        // which SQLite accepts as text.
        readableDatabase.rawQuery(sql, arrayOf(invId, invId, limite.toString())).use { c ->
            while (c.moveToNext()) {
                val qtdRemota = c.getInt(6)
                val pendente = c.getInt(7)
                out.add(
                    ProdutoLocal(
                        cod = c.getString(0),
                        descricao = c.getString(1),
                        esperado = c.getInt(2),
                        centavos = c.getLong(3),
                        categoria = c.getString(4),
                        eansTexto = c.getString(5),
                        qtdRemota = qtdRemota,
                        qtdLocalPendente = pendente,
                        qtdTotalExibida = qtdRemota + pendente
                    )
                )
            }
        }
        return out
    }

    /** Envia fila e atualiza cache (totais + setores áreas/status) no mesmo fluxo. */
    @Synchronized
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun sincronizarComServidor(ctx: Context, invIdAtivo: String? = null): Boolean {
        // Synchronized on the instance, so two concurrent syncs cannot select and upload the same
        // pending rows twice.
        val db = writableDatabase
        val leiturasArr = JSONArray()
        val uuidsEnviados = ArrayList<String>()
        val deltaRemoto = LinkedHashMap<Pair<String, String>, Long>()

        // Sends at most 180 of the oldest unsent, non-reversed readings per call. The rest wait
        // for later calls.
        db.rawQuery(
            """SELECT uuid, inv_id, cod_produto, ean_bipado, descricao_avulsa, quantidade, setor_codigo, operador, criado_em, lote, validade
               FROM leituras_local
               WHERE sincronizado = 0 AND estornado = 0
               ORDER BY criado_em ASC LIMIT 180""",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val uuid = c.getString(0)
                uuidsEnviados.add(uuid)
                val chave = Pair(c.getString(1), c.getString(2))
                // deltaRemoto collects, per (inventory, product), the net change the server will
                // apply. A sent reading of 5 and a reversed earlier reading of 2 for the same
                // product give +3.
                deltaRemoto[chave] = (deltaRemoto[chave] ?: 0L) + c.getLong(5)
                leiturasArr.put(
                    JSONObject().apply {
                        put("uuid", uuid)
                        put("inventario_id", c.getString(1))
                        put("cod_produto", c.getString(2))
                        put("ean_bipado", c.getString(3))
                        put("descricao_avulsa", c.getString(4))
                        put("quantidade", c.getInt(5))
                        put("setor_codigo", c.getString(6))
                        put("operador", c.getString(7))
                        put("criado_em", c.getString(8))
                        put("lote", c.getString(9))
                        put("validade", c.getString(10))
                    }
                )
            }
        }

        val estornosArr = JSONArray()
        val uuidsEstornados = ArrayList<String>()
        // A reversed reading can never also be in the reading batch, because that query requires
        // estornado = 0.
        db.rawQuery(
            "SELECT uuid, operador, inv_id, cod_produto, quantidade FROM leituras_local WHERE estornado = 1 AND estorno_sincronizado = 0 LIMIT 150",
            null
        ).use { c ->
            while (c.moveToNext()) {
                val uuid = c.getString(0)
                uuidsEstornados.add(uuid)
                val chave = Pair(c.getString(2), c.getString(3))
                deltaRemoto[chave] = (deltaRemoto[chave] ?: 0L) - c.getLong(4)
                estornosArr.put(JSONObject().apply { put("uuid", uuid); put("operador", c.getString(1)) })
            }
        }

        if (leiturasArr.length() > 0 || estornosArr.length() > 0) {
            // If the upload throws, nothing is marked or added, and the exception propagates. The
            // same rows are selected again on the next call.
            ApiClient.enviarLote(ctx, leiturasArr, estornosArr)
            db.beginTransaction()
            try {
                // Rows are marked by the collected UUIDs rather than by the flag columns, so
                // readings registered during the network call stay pending for the next sync.
                val stOk = db.compileStatement("UPDATE leituras_local SET sincronizado = 1 WHERE uuid = ?")
                for (u in uuidsEnviados) {
                    stOk.clearBindings()
                    stOk.bindString(1, u)
                    stOk.executeUpdateDelete()
                }
                val stEst = db.compileStatement("UPDATE leituras_local SET estorno_sincronizado = 1 WHERE uuid = ?")
                for (u in uuidsEstornados) {
                    stEst.clearBindings()
                    stEst.bindString(1, u)
                    stEst.executeUpdateDelete()
                }
                // Moving the sent quantities into qtd_remota in the same transaction that marks
                // them sent keeps qtd_remota plus pending unchanged for each product. Uncatalogued
                // codes match no produtos row.
                val stDelta = db.compileStatement("UPDATE produtos SET qtd_remota = qtd_remota + ? WHERE inv_id = ? AND cod = ?")
                for ((k, delta) in deltaRemoto) {
                    if (delta != 0L) {
                        stDelta.clearBindings()
                        stDelta.bindLong(1, delta)
                        stDelta.bindString(2, k.first)
                        stDelta.bindString(3, k.second)
                        stDelta.executeUpdateDelete()
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        // Without an active inventory id, only the upload happens. With one, the server's name,
        // mode, validity flag, totals and sectors replace the local values, and the totals
        // overwrite the qtd_remota adjusted above.
        if (!invIdAtivo.isNullOrBlank()) {
            val totJson = ApiClient.buscarTotaisESetores(ctx, invIdAtivo)
            totJson.optJSONObject("inventario")?.let { inv ->
                atualizarModoInventario(
                    invIdAtivo,
                    inv.optString("nome", "Inventário"),
                    inv.optString("modo_contagem", "aberta")
                )
                atualizarPedirValidade(invIdAtivo, inv.optInt("pedir_validade", 0) == 1)
            }
            val totais = totJson.optJSONArray("totais") ?: JSONArray()
            val setores = totJson.optJSONArray("setores") ?: JSONArray()
            atualizarTotaisESetoresRemotos(invIdAtivo, totais, setores)
        }
        // Every run that does not throw returns true, including one with nothing to send.
        return true
    }
}

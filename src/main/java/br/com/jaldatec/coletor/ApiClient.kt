package br.com.jaldatec.coletor

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente da API do servidor de conferência de estoque.
 *
 * Todas as chamadas usam `HttpURLConnection` puro (sem dependências externas).
 * Toda requisição é autenticada com o header `X-Access-Pin`.
 */
object ApiClient {

    // -------------------------------------------------------------------------------------
    // Requisição genérica. Lê do Prefs se servidor/PIN não forem passados como override
    // (override é usado para autenticar antes de salvar os dados).
    // -------------------------------------------------------------------------------------
    private fun request(
        ctx: Context,
        metodo: String,
        caminho: String,
        corpo: JSONObject? = null,
        servidorOverride: String? = null,
        pinOverride: String? = null
    ): JSONObject {
        // This runs before any connection is opened, on every request.
        Tls.preparar(ctx)
        val prefs = Prefs(ctx)
        val base = (servidorOverride ?: prefs.getServerUrl()).trim().trimEnd('/')
        val pin = (pinOverride ?: prefs.getPin()).trim()
        val url = URL(base + caminho)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            // Both timeouts are in milliseconds, 15 s to connect and 25 s to read.
            connectTimeout = 15000
            readTimeout = 25000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Access-Pin", pin)
            if (corpo != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (corpo != null) {
                val bytes = corpo.toString().toByteArray(Charsets.UTF_8)
                // The body must be written before responseCode is read, because reading the code
                // sends the request. use closes the output stream once the bytes are out.
                conn.outputStream.use { it.write(bytes) }
            }
            val codigo = conn.responseCode
            // Non-2xx replies are read from errorStream. It is null when the server sent no body,
            // and then inputStream is tried instead, so the caller may get an IOException here
            // rather than an ApiException.
            val stream = if (codigo in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val texto = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            val json = try {
                JSONObject(texto)
            } catch (e: Exception) {
                // A body that is not a JSON object, including an empty one, becomes an
                // ApiException carrying the HTTP code, even on 2xx.
                throw ApiException("Resposta inválida do servidor (HTTP $codigo).", codigo)
            }
            // A call succeeds only with a 2xx status and an "ok" that is not false. A missing "ok"
            // counts as success, so a 200 carrying ok:false still throws, with httpCode 200.
            if (codigo !in 200..299 || !json.optBoolean("ok", true)) {
                throw ApiException(json.optString("erro", "Erro HTTP $codigo"), codigo)
            }
            return json
        } finally {
            // The connection is released on success and on every exception path.
            conn.disconnect()
        }
    }

    // -------------------------------------------------------------------------------------
    // Testa o PIN contra o POST /api/auth. Os dados do coletor vão em
    // {pin:"...", coletor:{...}}. Usa o servidor e o PIN recebidos em vez dos salvos.
    // -------------------------------------------------------------------------------------
    fun autenticar(
        ctx: Context,
        serverUrl: String,
        pin: String,
        operador: String,
        coletorNome: String
    ): JSONObject {
        val prefs = Prefs(ctx)
        val corpo = JSONObject().apply {
            put("pin", pin)
            put("coletor", JSONObject().apply {
                put("id", prefs.getColetorId())
                put("nome", coletorNome)
                // trim drops the stray space when MANUFACTURER or MODEL is empty.
                put("modelo", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                put("operador", operador)
                put("versao_app", Config.APP_VERSION)
            })
        }
        // The typed server and PIN are tested here before being saved. The PIN goes both in the
        // X-Access-Pin header and in the body.
        return request(ctx, "POST", "/api/auth", corpo, servidorOverride = serverUrl, pinOverride = pin)
    }

    // -------------------------------------------------------------------------------------
    // Lista os inventários disponíveis (GET /api/inventarios).
    // -------------------------------------------------------------------------------------
    fun listarInventarios(ctx: Context): List<InvRemoto> {
        // A missing "inventarios" yields an empty list. getJSONObject throws if an element is not
        // an object.
        val arr = request(ctx, "GET", "/api/inventarios").optJSONArray("inventarios") ?: JSONArray()
        val lista = ArrayList<InvRemoto>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Absent fields fall back to these defaults, so an old server reply still builds an
            // InvRemoto.
            lista += InvRemoto(
                id = o.optString("id"),
                nome = o.optString("nome", "Inventário"),
                arquivoNome = o.optString("arquivo_nome", ""),
                status = o.optString("status", "aberto"),
                modoContagem = o.optString("modo_contagem", "aberta"),
                totalProdutos = o.optInt("total_produtos", 0),
                totalBlocos = o.optInt("total_blocos", 0),
                catalogoVersao = o.optInt("catalogo_versao", 1),
                itensBipados = o.optInt("itens_bipados", 0),
                pecasBipadas = o.optInt("pecas_bipadas", 0)
            )
        }
        return lista
    }

    // -------------------------------------------------------------------------------------
    // Baixa uma página do catálogo (GET /api/inventarios/:id/blocos?from=&limit=).
    // Devolve o array cru de blocos do servidor.
    // -------------------------------------------------------------------------------------
    fun baixarBlocosCatalogo(ctx: Context, invId: String, from: Int, limit: Int): JSONArray {
        // The id is encoded so characters like "/" cannot split the path. For example, "a/b"
        // becomes "a%2Fb".
        val enc = URLEncoder.encode(invId, "UTF-8")
        return request(ctx, "GET", "/api/inventarios/$enc/blocos?from=$from&limit=$limit")
            .optJSONArray("blocos") ?: JSONArray()
    }

    // =================================================================================
    // TOTAIS E SETORES DO INVENTÁRIO
    // =================================================================================
    // Busca no servidor os totais do inventário e a lista de setores.
    // GET /api/inventarios/:id/totais.
    fun buscarTotaisESetores(ctx: Context, invId: String): JSONObject {
        val enc = URLEncoder.encode(invId, "UTF-8")
        return request(ctx, "GET", "/api/inventarios/$enc/totais")
    }

    // Cria um setor no servidor (POST /api/inventarios/:id/setores).
    fun criarSetor(ctx: Context, invId: String, nomeSetor: String, area: String = "LOJA", codigo: String = ""): JSONObject {
        val enc = URLEncoder.encode(invId, "UTF-8")
        return request(ctx, "POST", "/api/inventarios/$enc/setores", JSONObject().apply {
            put("area", area); put("nome", nomeSetor)
            // A blank codigo is left out of the body entirely, not sent as "".
            if (codigo.isNotBlank()) put("codigo", codigo)
        })
    }

    // =================================================================================
    // SESSÃO DE SEÇÃO (abrir / fechar)
    // =================================================================================
    // Abre uma seção no servidor; o flag forcar é repassado ao servidor.
    fun abrirSecao(ctx: Context, invId: String, codigo: String, forcar: Boolean = false): JSONObject {
        val prefs = Prefs(ctx)
        val enc = URLEncoder.encode(invId, "UTF-8")
        // The section code is encoded separately because it is its own path segment. A path
        // takes a space as %20, not as the form encoding's "+".
        val encCod = URLEncoder.encode(codigo, "UTF-8").replace("+", "%20")
        return request(ctx, "POST", "/api/inventarios/$enc/setores/$encCod/abrir", JSONObject().apply {
            put("operador", prefs.getOperador())
            put("coletor_id", prefs.getColetorId())
            put("coletor_nome", prefs.getColetorNome())
            put("forcar", forcar)
        })
    }

    // Fecha uma seção no servidor; vazia e estornarLeituras são repassados ao servidor.
    fun fecharSecao(ctx: Context, invId: String, codigo: String, vazia: Boolean = false, estornarLeituras: Boolean = false): JSONObject {
        val prefs = Prefs(ctx)
        val enc = URLEncoder.encode(invId, "UTF-8")
        val encCod = URLEncoder.encode(codigo, "UTF-8").replace("+", "%20")
        return request(ctx, "POST", "/api/inventarios/$enc/setores/$encCod/fechar", JSONObject().apply {
            put("vazia", vazia)
            put("estornar_leituras", estornarLeituras)
            put("operador", prefs.getOperador())
            put("coletor_id", prefs.getColetorId())
            put("coletor_nome", prefs.getColetorNome())
        })
    }

    // Envia uma contagem de recontagem ao servidor (POST /api/inventarios/:id/recontagem).
    fun enviarRecontagem(ctx: Context, invId: String, codProduto: String, qtdRecontada: Int): JSONObject {
        val prefs = Prefs(ctx)
        val enc = URLEncoder.encode(invId, "UTF-8")
        return request(ctx, "POST", "/api/inventarios/$enc/recontagem", JSONObject().apply {
            put("cod_produto", codProduto)
            put("qtd_recontada", qtdRecontada)
            put("operador", prefs.getOperador())
            put("coletor_nome", prefs.getColetorNome())
        })
    }

    // =================================================================================
    // COLETA AVULSA
    // =================================================================================
    fun enviarColetaAvulsa(ctx: Context, id: String, titulo: String, itens: JSONArray): JSONObject {
        val prefs = Prefs(ctx)
        return request(ctx, "POST", "/api/avulsas", JSONObject().apply {
            put("id", id)
            put("titulo", titulo)
            put("operador", prefs.getOperador())
            put("coletor_nome", prefs.getColetorNome())
            // Avulsa collections are always sent as already finished.
            put("status", "finalizada")
            put("itens", itens)
        })
    }

    // -------------------------------------------------------------------------------------
    // Envia um lote de leituras e estornos (POST /api/leituras/lote). Dados do coletor
    // vão em `coletor`.
    // -------------------------------------------------------------------------------------
    fun enviarLote(ctx: Context, leituras: JSONArray, estornos: JSONArray): JSONObject {
        val prefs = Prefs(ctx)
        val corpo = JSONObject().apply {
            put("coletor", JSONObject().apply {
                put("id", prefs.getColetorId())
                put("nome", prefs.getColetorNome())
                put("modelo", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                put("operador", prefs.getOperador())
                put("versao_app", Config.APP_VERSION)
            })
            put("leituras", leituras)
            put("estornos", estornos)
        }
        // This uses the server and PIN saved in Prefs, not overrides.
        return request(ctx, "POST", "/api/leituras/lote", corpo)
    }
}

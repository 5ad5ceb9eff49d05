// Stand-in for the stock-counting server, which cannot be had here: a small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver + org.json) that serves only the calls ApiClient makes,
// on the inventories of stubs/seed.json and on the readings, sectors, recounts and avulsas it
// receives. Built with the test sources; tests point the app's server URL setting at `url`.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ServidorConferencia(seed: File = File("stubs/seed.json")) : AutoCloseable {
    private val dados = JSONObject(seed.readText())
    val pin: String = dados.getString("pin")
    private val tamanhoBloco = dados.getInt("tamanho_bloco")
    private val inventarios = LinkedHashMap<String, JSONObject>()
    val coletores = LinkedHashMap<String, JSONObject>()
    val leituras = LinkedHashMap<String, JSONObject>()
    val recontagens = ArrayList<JSONObject>()
    val avulsas = LinkedHashMap<String, JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private class Falha(val codigo: Int, mensagem: String) : Exception(mensagem)

    init {
        val arr = dados.getJSONArray("inventarios")
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { inventarios[it.getString("id")] = it }
        http.createContext("/") { responder(it) }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun responder(ex: HttpExchange) {
        val (codigo, json) = try {
            if (ex.requestHeaders.getFirst("X-Access-Pin") != pin) throw Falha(401, "PIN inválido")
            val texto = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val corpo = if (texto.isBlank()) JSONObject() else JSONObject(texto)
            val caminho = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            200 to rota(ex.requestMethod + " " + caminho.joinToString("/"), caminho, query, corpo).put("ok", true)
        } catch (f: Falha) {
            f.codigo to JSONObject().put("ok", false).put("erro", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("ok", false).put("erro", "Requisição inválida: ${e.message}")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun rota(r: String, p: List<String>, q: Map<String, String>, corpo: JSONObject): JSONObject = when {
        r == "POST api/auth" -> {
            if (corpo.optString("pin") != pin) throw Falha(401, "PIN inválido")
            val coletor = corpo.getJSONObject("coletor")
            coletores[coletor.getString("id")] = coletor
            JSONObject().put("coletor", coletor)
        }
        r == "GET api/inventarios" -> JSONObject().put("inventarios", JSONArray(inventarios.values.map { resumo(it) }))
        r == "POST api/avulsas" -> {
            avulsas[corpo.getString("id")] = corpo
            JSONObject().put("id", corpo.getString("id")).put("itens", corpo.getJSONArray("itens").length())
        }
        r == "POST api/leituras/lote" -> receberLote(corpo)
        p.size >= 4 && p[0] == "api" && p[1] == "inventarios" -> {
            val inv = inventarios[p[2]] ?: throw Falha(404, "Inventário não encontrado")
            rotaInventario(r.substringBefore(' ') + " " + p.drop(3).joinToString("/"), inv, p.drop(3), q, corpo)
        }
        else -> throw Falha(404, "Rota não encontrada")
    }

    private fun rotaInventario(r: String, inv: JSONObject, p: List<String>, q: Map<String, String>, corpo: JSONObject): JSONObject = when {
        r == "GET blocos" -> {
            val blocos = produtos(inv).chunked(tamanhoBloco).map { JSONArray(it) }
            val from = q["from"]?.toInt() ?: 0
            val limit = q["limit"]?.toInt() ?: blocos.size
            JSONObject().put("blocos", JSONArray(blocos.drop(from).take(limit)))
        }
        r == "GET totais" -> JSONObject()
            .put("inventario", JSONObject().put("nome", inv.getString("nome"))
                .put("modo_contagem", inv.getString("modo_contagem")).put("pedir_validade", inv.getInt("pedir_validade")))
            .put("totais", JSONArray(totais(inv).map { (cod, qtd) -> JSONObject().put("cod_produto", cod).put("qtd", qtd) }))
            .put("setores", inv.getJSONArray("setores"))
        r == "POST setores" -> {
            val setores = inv.getJSONArray("setores")
            val codigo = corpo.optString("codigo").ifBlank { "S%02d".format(setores.length() + 1) }
            if (setor(inv, codigo) != null) throw Falha(409, "Setor $codigo já existe")
            val novo = JSONObject().put("area", corpo.optString("area", "LOJA")).put("codigo", codigo)
                .put("nome", corpo.getString("nome")).put("status", "aberto")
            setores.put(novo)
            JSONObject().put("setor", novo)
        }
        r.startsWith("POST setores/") && p.size == 3 -> {
            val s = setor(inv, p[1]) ?: throw Falha(404, "Setor não encontrado")
            when (p[2]) {
                "abrir" -> {
                    val dono = s.optString("coletor_id")
                    if (s.getString("status") == "em_contagem" && dono != corpo.getString("coletor_id") && !corpo.optBoolean("forcar")) {
                        throw Falha(409, "Setor em contagem por ${s.optString("coletor_nome")}")
                    }
                    s.put("status", "em_contagem").put("coletor_id", corpo.getString("coletor_id"))
                        .put("coletor_nome", corpo.optString("coletor_nome")).put("operador", corpo.optString("operador"))
                    JSONObject().put("setor", s)
                }
                "fechar" -> {
                    var estornadas = 0
                    if (corpo.optBoolean("estornar_leituras")) {
                        for (l in ativas(inv)) if (l.getString("setor_codigo") == s.getString("codigo")) { l.put("estornado", true); estornadas++ }
                    }
                    s.put("status", if (corpo.optBoolean("vazia")) "vazia" else "fechado").remove("coletor_id")
                    JSONObject().put("setor", s).put("estornadas", estornadas)
                }
                else -> throw Falha(404, "Rota não encontrada")
            }
        }
        r == "POST recontagem" -> {
            val cod = corpo.getString("cod_produto")
            if (produtos(inv).none { it.getString(0) == cod }) throw Falha(404, "Produto $cod não encontrado")
            recontagens.add(JSONObject(corpo.toString()).put("inventario_id", inv.getString("id")))
            JSONObject().put("cod_produto", cod).put("qtd_contada", totais(inv)[cod] ?: 0)
                .put("qtd_recontada", corpo.getInt("qtd_recontada"))
        }
        else -> throw Falha(404, "Rota não encontrada")
    }

    private fun receberLote(corpo: JSONObject): JSONObject {
        val novas = corpo.getJSONArray("leituras")
        var recebidas = 0
        for (i in 0 until novas.length()) {
            val l = novas.getJSONObject(i)
            if (leituras.putIfAbsent(l.getString("uuid"), l.put("estornado", false)) == null) recebidas++
        }
        val estornos = corpo.getJSONArray("estornos")
        var estornados = 0
        for (i in 0 until estornos.length()) {
            val l = leituras[estornos.getJSONObject(i).getString("uuid")] ?: continue
            if (!l.getBoolean("estornado")) { l.put("estornado", true); estornados++ }
        }
        return JSONObject().put("leituras_recebidas", recebidas).put("estornos_aplicados", estornados)
    }

    private fun produtos(inv: JSONObject): List<JSONArray> = inv.getJSONArray("produtos").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }

    private fun setor(inv: JSONObject, codigo: String): JSONObject? = inv.getJSONArray("setores")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("codigo") == codigo } }

    private fun ativas(inv: JSONObject) = leituras.values.filter { it.getString("inventario_id") == inv.getString("id") && !it.getBoolean("estornado") }

    private fun totais(inv: JSONObject): Map<String, Int> =
        ativas(inv).groupBy { it.getString("cod_produto") }.mapValues { (_, l) -> l.sumOf { it.getInt("quantidade") } }

    private fun resumo(inv: JSONObject): JSONObject {
        val total = produtos(inv).size
        val contados = totais(inv)
        return JSONObject().put("id", inv.getString("id")).put("nome", inv.getString("nome"))
            .put("arquivo_nome", inv.getString("arquivo_nome")).put("status", inv.getString("status"))
            .put("modo_contagem", inv.getString("modo_contagem")).put("total_produtos", total)
            .put("total_blocos", (total + tamanhoBloco - 1) / tamanhoBloco).put("catalogo_versao", inv.getInt("catalogo_versao"))
            .put("itens_bipados", contados.count { it.value > 0 }).put("pecas_bipadas", contados.values.sum())
    }
}

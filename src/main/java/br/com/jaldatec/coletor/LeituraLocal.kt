package br.com.jaldatec.coletor

/** Leitura gravada no coletor (fila local de envio). */
data class LeituraLocal(
    val uuid: String,
    val inventarioId: String,
    val codProduto: String,
    val eanBipado: String,
    val descricaoAvulsa: String,
    val quantidade: Int,
    val setorCodigo: String,
    val operador: String,
    val criadoEm: String,
    val sincronizado: Boolean,
    val estornado: Boolean
)

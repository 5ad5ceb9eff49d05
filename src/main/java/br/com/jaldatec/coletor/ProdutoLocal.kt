package br.com.jaldatec.coletor

/** Produto local com a quantidade já contada. */
data class ProdutoLocal(
    val cod: String,
    val descricao: String,
    val esperado: Int,          // qtd esperada
    val centavos: Long,         // preco unitário em centavos
    val categoria: String,
    val eansTexto: String,
    val qtdRemota: Int,
    val qtdLocalPendente: Int,
    val qtdTotalExibida: Int,
    val isAvulso: Boolean = false
)

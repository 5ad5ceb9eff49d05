/*
 * Immutable data class holding one inventory's summary; status and modoContagem are plain strings
 * whose values are not checked.
 */
package br.com.jaldatec.coletor

data class InvRemoto(
    val id: String,
    val nome: String,
    val arquivoNome: String,
    val status: String,
    val modoContagem: String,
    val totalProdutos: Int,
    val totalBlocos: Int,
    val catalogoVersao: Int,
    val itensBipados: Int,
    val pecasBipadas: Int
)

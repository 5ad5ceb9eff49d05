package br.com.jaldatec.coletor

// ─── LEITURA GS1 ──────────────────────────────────────────────────────────────
data class LeituraGs1(
    val ean: String,
    val lote: String,
    val validade: String,
    val isGs1: Boolean        // indica se a leitura era um código GS1
)

package br.com.jaldatec.coletor

/** Setor conhecido localmente. */
data class SetorLocal(val area: String, val codigo: String, val nome: String, val status: String = "aberto")

package br.com.jaldatec.coletor

/**
 * Erro de comunicação com o servidor de conferência de estoque.
 *
 * @param httpCode código HTTP retornado (0 por padrão).
 */
class ApiException(message: String, val httpCode: Int = 0) : Exception(message)

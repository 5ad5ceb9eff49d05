/*
 * Holds app-wide constants: version string, default server URL and PIN, and an action and profile
 * name.
 */
package br.com.jaldatec.coletor

object Config {
    const val APP_VERSION = "1.5.6"
    const val DEFAULT_SERVER_URL = "https://estoque-servidor.example"
    const val DEFAULT_PIN = "1234"
    const val ACTION_DATAWEDGE = "br.com.jaldatec.coletor.LEITURA"
    const val PROFILE_DATAWEDGE = "JaldaTec"
}

package br.com.jaldatec.coletor

import android.content.Context
import android.os.Build
import android.util.Log
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Confiança TLS extra no Android antigo (API < 25).
 *
 * Esta classe monta um SSLSocketFactory que confia em (a) todos os certificados
 * do sistema (AndroidCAStore) + (b) os certificados embutidos em assets/raizes.pem.
 * E o instala como padrão do HttpsURLConnection. Na API 25+ ele não faz nada.
 */
object Tls {
    @Volatile private var pronto = false

    fun preparar(ctx: Context) {
        if (pronto) return
        // From API 25 the default socket factory is left untouched and the flag is set.
        if (Build.VERSION.SDK_INT >= 25) { pronto = true; return }
        synchronized(this) {
            // Second check inside the lock so two concurrent callers build the store once. The
            // flag is @Volatile so the unlocked check above sees it.
            if (pronto) return
            try {
                // Trust store combinado: sistema + certificados do app.
                val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
                val sys = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
                // The "sys-" and "app-" prefixes keep system and bundled aliases from overwriting
                // each other in the combined store.
                for (a in sys.aliases()) ks.setCertificateEntry("sys-$a", sys.getCertificate(a))

                val cf = CertificateFactory.getInstance("X.509")
                ctx.applicationContext.assets.open("raizes.pem").use { ins ->
                    var i = 0
                    // Every certificate in the PEM file is added, numbered from 0 in file order.
                    for (cert in cf.generateCertificates(ins)) { ks.setCertificateEntry("app-${i++}", cert) }
                }

                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
                val sc = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
                // Padrão para todo HttpsURLConnection.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
            } catch (e: Exception) {
                Log.w("JaldaTec", "Aviso ao carregar raizes TLS extras", e)
            }
            // Set even after a failure, so a failed load is not retried and the platform default
            // factory stays in use.
            pronto = true
        }
    }
}

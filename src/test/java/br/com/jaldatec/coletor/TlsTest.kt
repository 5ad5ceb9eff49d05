/*
 * Checks that Tls.preparar leaves the default HTTPS socket factory as it was on the SDK this test
 * runs with, and that the bundled raizes.pem asset holds exactly one certificate, whose subject
 * names ISRG Root X1.
 */
package br.com.jaldatec.coletor

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TlsTest {
    @Test
    fun raizesExtrasSoAntesDaApi25() {
        val app = RuntimeEnvironment.getApplication()
        val padrao = HttpsURLConnection.getDefaultSSLSocketFactory()
        Tls.preparar(app)
        // assertSame requires the very same factory object, not merely an equal one.
        assertSame(padrao, HttpsURLConnection.getDefaultSSLSocketFactory())
        val raiz = app.assets.open("raizes.pem").use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
        assertTrue((raiz.single() as X509Certificate).subjectX500Principal.name.contains("CN=ISRG Root X1"))
    }
}

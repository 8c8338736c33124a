// Stands in for the app's backend's TLS certificate: a self-signed one for localhost, trusted through a PKCS12 file.
package z.adv.stubserver

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import okhttp3.tls.HeldCertificate

class StubTls {
    companion object {
        private val password = "changeit".toCharArray()

        /** Shared by file, since each Robolectric sandbox has its own statics. */
        val keyStoreFile = File(System.getProperty("java.io.tmpdir"), "adv-stub-server.p12")

        /** Makes the JVM trust the stand-in; call before the app builds its first client. */
        fun trust(): HeldCertificate {
            if (!keyStoreFile.exists()) {
                val held = HeldCertificate.Builder()
                    .commonName("localhost")
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .duration(3650, TimeUnit.DAYS)
                    .build()
                val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                ks.setKeyEntry("server", held.keyPair.private, password, arrayOf(held.certificate))
                ks.setCertificateEntry("trusted", held.certificate)
                val tmp = File.createTempFile("adv-stub-server", ".p12", keyStoreFile.parentFile)
                tmp.outputStream().use { ks.store(it, password) }
                Files.move(tmp.toPath(), keyStoreFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            // Unlike the JVM default, only this certificate is trusted afterwards; the properties
            // take no effect once the default SSL context exists.
            System.setProperty("javax.net.ssl.trustStore", keyStoreFile.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", String(password))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val ks = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, password) } }
            val cert = ks.getCertificate("server") as X509Certificate
            return HeldCertificate(KeyPair(cert.publicKey, ks.getKey("server", password) as PrivateKey), cert)
        }
    }
}

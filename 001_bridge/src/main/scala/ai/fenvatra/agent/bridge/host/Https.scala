/*
 * Turns PEM text into TLS contexts for Pekko HTTP. On the server side, httpsContext reads the two
 * files and passes their text to sslContext, which builds a key store from pemCerts and pkcs8. On
 * the client side, trustContext builds a trust store from the given certificates alone. pemDer
 * does the shared PEM parsing for both sides.
 */
package ai.fenvatra.agent.bridge.host

import org.apache.pekko.http.scaladsl.ConnectionContext

import java.io.ByteArrayInputStream
import java.nio.file.{Files, Path}
import java.security.{KeyFactory, KeyStore, SecureRandom}
import java.security.cert.{Certificate, CertificateFactory}
import java.security.spec.{InvalidKeySpecException, PKCS8EncodedKeySpec}
import java.util.Base64
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

// TLS material for the bridge wss listener and client; the private key is PKCS#8 PEM.

/** Server-side context for the wss listener (loads cert + key from files). */
def httpsContext(certPem: Path, keyPem: Path): org.apache.pekko.http.scaladsl.HttpsConnectionContext =
  // Both paths must be regular files; otherwise it throws before anything is read.
  if Files.isRegularFile(certPem) && Files.isRegularFile(keyPem) then
    ConnectionContext.httpsServer(sslContext(Files.readString(certPem), Files.readString(keyPem)))
  else throw new IllegalStateException("Bridge wss requires cert and key")

/** Client-side context that trusts exactly the given PEM certificate(s). */
def trustContext(certPem: String): org.apache.pekko.http.scaladsl.HttpsConnectionContext =
  val store = KeyStore.getInstance(KeyStore.getDefaultType)
  // Loading with a null stream starts an empty store, which must happen before any entry is added.
  store.load(null, null)
  // Each certificate gets an alias in PEM order: c0, c1, and so on. PEM text with no CERTIFICATE
  // block leaves the store empty.
  pemCerts(certPem).zipWithIndex.foreach { case (c, i) => store.setCertificateEntry(s"c$i", c) }
  val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
  tmf.init(store)
  val ctx = SSLContext.getInstance("TLS")
  ctx.init(null, tmf.getTrustManagers, new SecureRandom())
  // Hostname verification is switched off; trust rests on the pinned certificate(s) alone.
  ConnectionContext.httpsClient((host, port) =>
    val engine = ctx.createSSLEngine(host, port)
    engine.setUseClientMode(true)
    val params = engine.getSSLParameters
    params.setEndpointIdentificationAlgorithm("")
    engine.setSSLParameters(params)
    engine)

def sslContext(certPem: String, keyPem: String): SSLContext =
  val certs = pemCerts(certPem)
  val store = KeyStore.getInstance("PKCS12")
  // The same password guards the store, the key entry and the KeyManagerFactory, so all three must
  // match.
  val pass = "bridge".toCharArray
  store.load(null, pass)
  store.setKeyEntry("bridge", pkcs8(keyPem), pass, certs)
  val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
  kmf.init(store, pass)
  val ctx = SSLContext.getInstance("TLS")
  // Passing null trust managers leaves the JDK defaults in place.
  ctx.init(kmf.getKeyManagers, null, new SecureRandom())
  ctx

def pemCerts(pem: String): Array[Certificate] =
  val cf = CertificateFactory.getInstance("X.509")
  pemDer(pem, "CERTIFICATE").map(b => cf.generateCertificate(new ByteArrayInputStream(b))).toArray

def pkcs8(pem: String) =
  // Only the first "PRIVATE KEY" block is used. A "RSA PRIVATE KEY" block has a different label
  // and ends in this error.
  val der = pemDer(pem, "PRIVATE KEY").headOption.getOrElse(sys.error("PKCS#8 PRIVATE KEY block missing"))
  val spec = new PKCS8EncodedKeySpec(der)
  def fromAlg(alg: String) =
    try Some(KeyFactory.getInstance(alg).generatePrivate(spec)) catch case _: InvalidKeySpecException => None
  // An EC key fails the RSA attempt with InvalidKeySpecException and is then parsed as EC. Other
  // exceptions propagate.
  fromAlg("RSA").orElse(fromAlg("EC")).getOrElse(sys.error("PKCS#8 key is neither RSA nor EC"))

def pemDer(pem: String, label: String): scala.List[Array[Byte]] =
  val begin = s"-----BEGIN $label-----"
  val end = s"-----END $label-----"
  // drop(1) discards text before the first marker. For example, "junk BEGIN A END BEGIN B END"
  // yields two chunks.
  pem.split(begin).toList.drop(1).flatMap { chunk =>
    val idx = chunk.indexOf(end)
    // A chunk without an end marker is skipped. Whitespace is removed first because the basic
    // Base64 decoder rejects line breaks.
    if idx < 0 then None else Some(Base64.getDecoder.decode(chunk.substring(0, idx).replaceAll("\\s", "")))
  }

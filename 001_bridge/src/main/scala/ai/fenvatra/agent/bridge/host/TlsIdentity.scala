/*
 * Resolves the bridge's listeners and TLS identity. tlsFiles either loads an operator-supplied PEM
 * pair through fromPem, or calls ensureTls on a home directory. ensureTls reuses cert.pem and
 * key.pem found there, or mints them with the JDK keytool through a throwaway PKCS12 store. Each
 * result is a TlsFiles carrying a sha256 fingerprint of the certificate's DER bytes. ensureTls
 * also records that fingerprint in a note file.
 */
package ai.fenvatra.agent.bridge.host

import ai.fenvatra.agent.bridge.*

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.security.*
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters.*
import scala.util.Using

def tcpListens(ws: Option[HostPort], wss: Option[HostPort]): List[TcpListen] =
  // A ws address whose host passes isLoopback stays Plain, and any other ws address becomes Tls,
  // so plain sockets only listen on loopback. ws entries come before wss entries.
  ws.toList.map(hp => if isLoopback(hp.host) then TcpListen.Plain(hp) else TcpListen.Tls(hp)) ++
    wss.toList.map(TcpListen.Tls.apply)

/** TLS identity home: `FAST_TLS_DIR` | `FAST_HOME`/tls | `~/.fast/tls`. */
def tlsHome(): Path =
  // Empty environment values count as unset, so an empty FAST_TLS_DIR falls through to FAST_HOME.
  Option(System.getenv("FAST_TLS_DIR")).filter(_.nonEmpty).map(Paths.get(_))
    .orElse(Option(System.getenv("FAST_HOME")).filter(_.nonEmpty).map(p => Paths.get(p, "tls")))
    .getOrElse(Paths.get(System.getProperty("user.home"), ".fast", "tls"))

/** `sha256:<hex>` of the DER-encoded certificate. */
def fingerprintOf(der: Array[Byte]): String =
  "sha256:" + MessageDigest.getInstance("SHA-256").digest(der).map(b => f"${b & 0xff}%02x").mkString

/** Colon-separated uppercase pairs for display. */
def displayFingerprint(fp: String): String =
  // Non-hex characters, including existing colons, are dropped first; for example "sha256:ab01ff"
  // becomes "AB:01:FF".
  val hex = fp.stripPrefix("sha256:").replaceAll("[^0-9a-fA-F]", "").toUpperCase
  hex.grouped(2).mkString(":")

/** Load an existing PEM cert+key pair. */
def fromPem(cert: Path, key: Path): TlsFiles =
  if !Files.isRegularFile(cert) || !Files.isRegularFile(key) then
    throw new IllegalStateException("Bridge wss requires cert and key")
  val x509 = Using.resource(Files.newInputStream(cert)) { in =>
    CertificateFactory.getInstance("X.509").generateCertificate(in)
  }
  // Only the certificate is parsed; the key file is checked to be a regular file but its contents
  // are not read here.
  TlsFiles(cert, key, fingerprintOf(x509.getEncoded))

/** Resolve the TLS identity: operator-supplied PEM, or auto-mint under `home`. */
def tlsFiles(cert: Option[String], key: Option[String], home: Path = tlsHome()): TlsFiles =
  (cert, key) match
    case (Some(c), Some(k)) => fromPem(Paths.get(c), Paths.get(k))
    case (None, None)       => ensureTls(home)
    // A single supplied path is rejected rather than pairing a supplied file with a minted one.
    case _ =>
      sys.error("Bridge wss requires both --wss-cert and --wss-key, or neither (auto-mint)")

/** Idempotent: reuse `cert.pem` + `key.pem` under `home` if present, else mint. */
def ensureTls(home: Path = tlsHome()): TlsFiles =
  Files.createDirectories(home)
  restrictOwner(home.toFile, executable = true)
  val cert = home.resolve("cert.pem")
  val key = home.resolve("key.pem")
  // Both files present means reuse and neither means mint; a lone file is an error, so a
  // half-written identity is never replaced silently. The fingerprint note is rewritten on reuse
  // as well.
  if Files.isRegularFile(cert) && Files.isRegularFile(key) then
    val files = fromPem(cert, key)
    writeFingerprintNote(home, files.fingerprint)
    files
  else if !Files.exists(cert) && !Files.exists(key) then
    mintTls(home, cert, key)
  else
    sys.error(s"incomplete TLS identity under $home (need both cert.pem and key.pem)")

def mintTls(home: Path, cert: Path, key: Path): TlsFiles =
  // The store name and password are random per call, and the finally block deletes the store
  // whether minting succeeded or failed.
  val p12 = home.resolve("mint-" + java.util.UUID.randomUUID().toString.replace("-", "") + ".p12")
  val pass = java.util.UUID.randomUUID().toString.replace("-", "")
  try
    runKeytool(p12, pass)
    val store = KeyStore.getInstance("PKCS12")
    Using.resource(Files.newInputStream(p12))(in => store.load(in, pass.toCharArray))
    val alias = store.aliases().asScala.nextOption().getOrElse(
      sys.error("keytool produced an empty keystore"))
    val certificate = store.getCertificate(alias)
    val privateKey = store.getKey(alias, pass.toCharArray)
    if certificate == null || privateKey == null then
      sys.error("keytool keystore missing cert or key")
    writePem(cert, "CERTIFICATE", certificate.getEncoded)
    try
      writePem(key, "PRIVATE KEY", privateKey.getEncoded)
      restrictOwner(key.toFile); restrictOwner(cert.toFile)
    catch case e: Exception =>
      // Leaving an orphan cert.pem would make the next run fail as "incomplete".
      Files.deleteIfExists(cert)
      Files.deleteIfExists(key)
      throw e
    val fp = fingerprintOf(certificate.getEncoded)
    writeFingerprintNote(home, fp)
    TlsFiles(cert, key, fp)
  finally
    Files.deleteIfExists(p12)

def writePem(path: Path, label: String, der: Array[Byte]): Unit =
  // The MIME encoder wraps base64 at 64 characters per line with bare LF separators, the usual PEM
  // layout.
  val b64 = java.util.Base64.getMimeEncoder(64, Array[Byte](10)).encodeToString(der)
  Files.writeString(path, s"-----BEGIN $label-----\n$b64\n-----END $label-----\n")

def writeFingerprintNote(home: Path, fp: String): Unit =
  val note = home.resolve("fingerprint")
  Files.writeString(note, s"$fp\n${displayFingerprint(fp)}\n")
  restrictOwner(note.toFile)

def runKeytool(p12: Path, pass: String): Unit =
  val bin = Paths.get(System.getProperty("java.home"), "bin")
  val keytool =
    if Files.isRegularFile(bin.resolve("keytool.exe")) then bin.resolve("keytool.exe")
    else bin.resolve("keytool")
  if !Files.isRegularFile(keytool) then sys.error(s"keytool not found at $keytool")
  val cmd = List(
    keytool.toString, "-genkeypair", "-alias", "fast-bridge", "-keyalg", "EC",
    "-groupname", "secp256r1", "-validity", "3650",
    "-dname", "CN=fast-bridge",
    "-ext", "SAN=dns:localhost,ip:127.0.0.1",
    "-keystore", p12.toString, "-storetype", "PKCS12",
    "-storepass", pass, "-keypass", pass, "-noprompt")
  val pb = new ProcessBuilder(cmd.asJava)
  pb.redirectErrorStream(true)
  val proc = pb.start()
  // Stderr is merged into stdout and read fully before waiting, so keytool's output is available
  // for the failure message.
  val out = new String(proc.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
  if !proc.waitFor(60, TimeUnit.SECONDS) then
    proc.destroyForcibly()
    sys.error("keytool timed out while minting TLS identity")
  if proc.exitValue() != 0 then sys.error(s"keytool failed to mint TLS identity: $out")

def restrictOwner(file: File, executable: Boolean = false): Unit =
  // Clears read for everyone, then grants owner read and write, plus owner execute when asked. A
  // failure is only printed to stderr, never thrown.
  val ok = file.setReadable(false, false) && file.setReadable(true, true) &&
    file.setWritable(true, true) && (executable && file.setExecutable(true, true) || !executable)
  if !ok then System.err.println(s"could not restrict ${file.getPath} to owner")

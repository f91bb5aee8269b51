/*
 * Holds a certificate path, key path and certificate fingerprint together.
 */
package ai.fenvatra.agent.bridge.host

import java.nio.file.Path

final case class TlsFiles(cert: Path, key: Path, fingerprint: String)

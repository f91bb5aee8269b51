/*
 * Turns `git status --porcelain` text into a path-sorted list of changed files, one entry per
 * path. Each line is split into a two-character XY status and a path starting at column 3. For a
 * rename, only the path after the arrow is kept. The path is unquoted and normalized, and the XY
 * code is mapped to a kind. Repeated paths are merged by rank in an insertion-ordered map.
 */
package ai.fenvatra.agent.bridge.session

// When a path is reported more than once, the kind with the higher rank wins.
private[session] val gitRank: Map[GitFileKind, Int] =
  Map(GitFileKind.modified -> 1, GitFileKind.added -> 2, GitFileKind.deleted -> 3)

private[session] def normalizeGitPath(raw: String): String =
  var s = raw.trim
  if s.length >= 2 && s.startsWith("\"") && s.endsWith("\"") then
    s = unescapeGitQuoted(s.substring(1, s.length - 1))
  // Backslashes become slashes, so "./src\a/" ends up as src/a, which lets differently spelled
  // reports of one file share a map key.
  s.replace('\\', '/').stripPrefix("./").replaceAll("/+$", "")

// Decodes git's C-style quoting, where octal escapes stand for raw UTF-8 bytes.
private[session] def unescapeGitQuoted(s: String): String =
  val bytes = scala.collection.mutable.ArrayBuffer.empty[Byte]
  var i = 0
  while i < s.length do
    s.charAt(i) match
      case '\\' if i + 1 < s.length =>
        s.charAt(i + 1) match
          case '\\' => bytes += '\\'.toByte; i += 2
          case '"' => bytes += '"'.toByte; i += 2
          // An octal escape needs exactly three octal digits, and each escape gives one raw byte,
          // so \101 becomes byte 65.
          case d if d >= '0' && d <= '7' && i + 3 < s.length
              && s.charAt(i + 2) >= '0' && s.charAt(i + 2) <= '7'
              && s.charAt(i + 3) >= '0' && s.charAt(i + 3) <= '7' =>
            val oct = Integer.parseInt(s.substring(i + 1, i + 4), 8)
            bytes += oct.toByte
            i += 4
          // Other escapes such as \t are not translated: the backslash is kept as a byte, and the
          // next character is read on the next pass.
          case _ =>
            bytes += s.charAt(i).toByte
            i += 1
      // Any other character is already decoded text (non-ASCII arrives unescaped), so it adds its
      // own UTF-8 bytes.
      case _ =>
        val cp = s.codePointAt(i)
        bytes ++= String(Character.toChars(cp)).getBytes(java.nio.charset.StandardCharsets.UTF_8)
        i += Character.charCount(cp)
  String(bytes.toArray, java.nio.charset.StandardCharsets.UTF_8)

private[session] def kindFromXy(xy: String): GitFileKind =
  val x = if xy.nonEmpty then xy.charAt(0) else ' '
  val y = if xy.length > 1 then xy.charAt(1) else ' '
  // Deletion is checked first, so "AD" gives deleted, "??" gives added, and "R " or " M" give
  // modified.
  if x == 'D' || y == 'D' then GitFileKind.deleted
  else if x == '?' || y == '?' || x == 'A' || y == 'A' then GitFileKind.added
  else GitFileKind.modified

private[session] def parseGitPorcelain(porcelain: String): Vector[GitFileChange] =
  val byPath = scala.collection.mutable.LinkedHashMap.empty[String, GitFileKind]
  porcelain
    .split("\r?\n")
    .toVector
    .foreach: raw =>
      // Lines shorter than three characters, such as blank ones, hold no path and are skipped.
      if raw.length >= 3 then
        val xy = raw.substring(0, 2)
        var rest = raw.substring(3)
        // For renames only the new path is kept.
        val arrow = rest.indexOf(" -> ")
        if arrow >= 0 then
          rest = rest.substring(arrow + 4)
        val path = normalizeGitPath(rest)
        if path.nonEmpty then
          val kind = kindFromXy(xy)
          byPath.get(path) match
            case None =>
              byPath(path) = kind
            // A later report replaces the stored kind only when it ranks higher, so modified then
            // deleted ends as deleted, and deleted then added stays deleted.
            case Some(prev) if gitRank(kind) > gitRank(prev) =>
              byPath(path) = kind
            case _ => ()
  // The final sort by path discards the map's insertion order.
  byPath.toVector
    .map { case (path, kind) => GitFileChange(path, kind) }
    .sortBy(_.path)

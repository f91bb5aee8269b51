/*
 * Registers tree-sitter languages backed by separately built native grammar libraries, one lazily
 * loaded singleton per language name. `get` first checks that the name is known and that a library
 * file exists among the candidate directories. It then caches the `TSLanguage` produced by that
 * language's lazy val. Each lazy val loads its library into the JVM and wraps the pointer that the
 * matching `GrammarsNative` function returns. `versions` reads key=value pairs from the first
 * `VERSION` file found in the same directories.
 */
package ai.fenvatra.agent.lang

import org.treesitter.TSLanguage
import java.util.concurrent.ConcurrentHashMap
import java.nio.file.{Files, Path, Paths}

/** Tree-sitter 語言 singleton 註冊。
  *
  * 自候選目錄直載自編 grammar dylib（`libtree-sitter-<lang>-<platform>.<ext>`），
  * 以 `GrammarsNative.<lang>Ptr()` 所得 pointer 構 `LoadedLanguage`。
  */
object Grammars {

  /**
   * Maps each supported name to its lazy val, so `available` and `get` accept exactly these twelve
   * keys.
   */
  private val loaders: Map[String, () => TSLanguage] = Map(
    "scala"      -> (() => scala),
    "typescript" -> (() => typescript),
    "tsx"        -> (() => tsx),
    "markdown"   -> (() => markdown),
    "python"     -> (() => python),
    "java"       -> (() => java),
    "go"         -> (() => go),
    "rust"       -> (() => rust),
    "javascript" -> (() => javascript),
    "c"          -> (() => c),
    "cpp"        -> (() => cpp),
    "csharp"     -> (() => csharp)
  )

  /**
   * Caches languages by name, so a language is constructed once per name even under concurrent
   * `get` calls.
   */
  private val cache = new ConcurrentHashMap[String, TSLanguage]()

  lazy val scala: TSLanguage      = load("scala",      () => GrammarsNative.scalaPtr())
  lazy val typescript: TSLanguage = load("typescript", () => GrammarsNative.typescriptPtr())
  lazy val tsx: TSLanguage        = load("tsx",        () => GrammarsNative.tsxPtr())
  lazy val markdown: TSLanguage   = load("markdown",   () => GrammarsNative.markdownPtr())
  lazy val python: TSLanguage     = load("python",     () => GrammarsNative.pythonPtr())
  lazy val java: TSLanguage       = load("java",       () => GrammarsNative.javaPtr())
  lazy val go: TSLanguage         = load("go",         () => GrammarsNative.goPtr())
  lazy val rust: TSLanguage       = load("rust",       () => GrammarsNative.rustPtr())
  lazy val javascript: TSLanguage = load("javascript", () => GrammarsNative.javascriptPtr())
  lazy val c: TSLanguage          = load("c",          () => GrammarsNative.cPtr())
  lazy val cpp: TSLanguage        = load("cpp",        () => GrammarsNative.cppPtr())
  lazy val csharp: TSLanguage     = load("csharp",     () => GrammarsNative.csharpPtr())

  /** 取 language singleton；語言未知或 dylib 缺 → None。 */
  def get(lang: String): Option[TSLanguage] = {
    // An unknown name or a missing library gives None here instead of reaching `load`, which would
    // throw.
    if (!available(lang)) None
    else Some(cache.computeIfAbsent(lang, l => loaders(l)()))
  }

  def available(lang: String): Boolean = loaders.contains(lang) && dylibPath(lang).isDefined

  /** 候選目錄中首個 `VERSION` 檔之 key=value 版本 detail。 */
  lazy val versions: Map[String, String] = {
    val file = candidates
      .map(_.resolve("VERSION"))
      .find(Files.exists(_))
      .getOrElse(throw new IllegalStateException(s"VERSION 不存在（候选目录: ${candidates.mkString(", ")}）"))
    // Blank lines are skipped, and each line splits at its first `=`, so `k=a=b` maps `k` to
    // `a=b`; a non-blank line without `=` raises MatchError.
    Files.readString(file).linesIterator
      .map(_.trim).filter(_.nonEmpty)
      .map { line => line.split("=", 2) match { case Array(k, v) => k -> v } }
      .toMap
  }

  private def load(lang: String, ptr: () => Long): TSLanguage = {
    val path = dylibPath(lang).getOrElse(
      throw new IllegalStateException(
        s"grammar dylib 不存在: libtree-sitter-$lang-$platform.$libExt（候选: ${candidates.mkString(", ")}）"
          + "——先跑 modules/lib/native/treesitter/build.sh")
    )
    // The library is loaded into the JVM before `ptr()` is invoked.
    System.load(path.toAbsolutePath.toString)
    new LoadedLanguage(ptr())
  }

  private def dylibPath(lang: String): Option[Path] = {
    val file = s"libtree-sitter-$lang-$platform.$libExt"
    // Returns the first existing match in candidate order, e.g.
    // `libtree-sitter-scala-linux-x64.so`.
    candidates.map(_.resolve(file)).find(Files.exists(_))
  }

  /** 候選鏈（由先到後）：`codeindex.treesitter.dir` 屬性 → 錨點（jar code-source 所在 + cwd）
    * 向上搜 `native/treesitter` → 錨點向上搜 `modules/lib/native/treesitter`。
    */
  private def candidates: Seq[Path] = {
    // Recomputed on every call, so changing the property later changes the search.
    val fromProp = sys.props.get("codeindex.treesitter.dir").map(s => Paths.get(s).toAbsolutePath.normalize).toSeq
    fromProp ++ anchors.flatMap(a => walk(a, Paths.get("native", "treesitter"))) ++
      anchors.flatMap(a => walk(a, Paths.get("modules", "lib", "native", "treesitter")))
  }

  private def anchors: Seq[Path] = codeSourceDir.toSeq ++ Seq(Paths.get(sys.props.getOrElse("user.dir", ".")).toAbsolutePath.normalize)

  private def codeSourceDir: Option[Path] =
    try {
      val loc = this.getClass.getProtectionDomain.getCodeSource.getLocation
      val p = Paths.get(loc.toURI).toAbsolutePath.normalize
      // file:.../target/classes/ 為目錄；jar 為 file → 取其父
      Some(if (p.toString.endsWith(".jar")) p.getParent else p)
    } catch { case _: Exception => None }

  /**
   * From `/a/b` this yields `/a/b/rel`, `/a/rel` and `/rel`, stopping at the root or after twelve
   * levels.
   */
  private def walk(start: Path, rel: Path): Seq[Path] =
    Iterator.iterate(start)(_.getParent).takeWhile(_ != null).take(12).map(_.resolve(rel).normalize).toSeq

  private def platform: String = {
    val os = sys.props("os.name").toLowerCase
    val arch = sys.props("os.arch").toLowerCase
    // An OS that is neither mac nor linux maps to win32, and any arch other than aarch64 or arm64
    // maps to x64; e.g. Mac OS X on aarch64 gives `darwin-arm64`.
    val osPart = if (os.contains("mac")) "darwin" else if (os.contains("linux")) "linux" else "win32"
    val archPart = if (arch == "aarch64" || arch == "arm64") "arm64" else "x64"
    s"$osPart-$archPart"
  }

  /**
   * Every non-mac OS, win32 included, gets `so`.
   */
  private def libExt: String = if (sys.props("os.name").toLowerCase.contains("mac")) "dylib" else "so"
}

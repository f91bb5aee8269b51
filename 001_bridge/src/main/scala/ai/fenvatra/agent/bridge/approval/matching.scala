/*
 * Decides whether an approval rule covers a context string; argument rules never match.
 */
package ai.fenvatra
package agent
package bridge
package approval

import java.nio.file.Path

def commandPrefixMatches(prefix: String, context: String): Boolean =
  // Needing a space or tab after the prefix stops "git" from matching "gitk".
  context == prefix || context.startsWith(s"$prefix ") || context.startsWith(s"$prefix\t")

def normalizedPathStartsWith(target: String, prefix: String): Boolean =
  // Path.startsWith compares whole components after normalize folds "..", so "/a/bc" is not under
  // "/a/b".
  Path.of(target).normalize.startsWith(Path.of(prefix).normalize)

def matches(kind: RuleKind, context: String): Boolean =
  kind match
    case RuleKind.Cmd(prefix) => commandPrefixMatches(prefix, context)
    case RuleKind.Path(prefix) => normalizedPathStartsWith(context, prefix)
    case RuleKind.Args(_) => false

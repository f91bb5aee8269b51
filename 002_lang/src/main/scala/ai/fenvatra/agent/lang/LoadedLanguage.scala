/*
 * Wraps a raw native language pointer as a tree-sitter language.
 */
package ai.fenvatra.agent.lang

private final class LoadedLanguage(ptr: Long)
    extends org.treesitter.AnonymousLanguage(ptr)

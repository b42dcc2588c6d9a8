/*
 * Single punctuation character matched literally, optionally repeated.
 */
package ch.selvomex.intuitivedsl.grammar;

public record DelimiterNode(
    String value,
    boolean isRepeatable
) implements SyntaxNode {
}

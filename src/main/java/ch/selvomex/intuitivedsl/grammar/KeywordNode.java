/*
 * Fixed word, or a space-joined run of uppercase words.
 */
package ch.selvomex.intuitivedsl.grammar;

public record KeywordNode(
    String word,
    boolean isRepeatable
) implements SyntaxNode {
}

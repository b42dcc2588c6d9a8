/*
 * Named slot filled by one word or string token.
 */
package ch.selvomex.intuitivedsl.grammar;

public record ParameterNode(
    String name,
    boolean isRepeatable
) implements SyntaxNode {
}

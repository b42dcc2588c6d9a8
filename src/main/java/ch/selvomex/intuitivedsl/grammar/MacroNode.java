/*
 * Placeholder whose allowed values are looked up by name.
 */
package ch.selvomex.intuitivedsl.grammar;

public record MacroNode(
    String macroName,
    boolean isRepeatable
) implements SyntaxNode {
}

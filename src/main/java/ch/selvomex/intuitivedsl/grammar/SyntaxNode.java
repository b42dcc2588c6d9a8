/*
 * Closed set of six grammar node kinds, each reporting whether it repeats.
 */
package ch.selvomex.intuitivedsl.grammar;

public sealed interface SyntaxNode
    permits KeywordNode,
            ParameterNode,
            DelimiterNode,
            GroupNode,
            AlternativeNode,
            MacroNode {

    boolean isRepeatable();
}

/*
 * Ordered sequence of nodes; children copied immutably, null becoming empty.
 */
package ch.selvomex.intuitivedsl.grammar;

import java.util.List;

public record AlternativeNode(
    List<SyntaxNode> children,
    boolean isRepeatable
) implements SyntaxNode {
    public AlternativeNode {
        children = children == null ? List.of() : List.copyOf(children);
    }
}

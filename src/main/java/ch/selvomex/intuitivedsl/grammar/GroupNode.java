/*
 * Required or optional set of alternative branches; children copied immutably.
 */
package ch.selvomex.intuitivedsl.grammar;

import java.util.List;

public record GroupNode(
    GroupType type,
    List<SyntaxNode> children,
    boolean isRepeatable
) implements SyntaxNode {
    public GroupNode {
        children = children == null ? List.of() : List.copyOf(children);
    }
}

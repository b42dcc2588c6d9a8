/*
 * Compiles syntax strings and compares the results with hand-built node trees. The root helper
 * wraps nodes as the single alternative of a required, non-repeating top group.
 */
package ch.selvomex.intuitivedsl.grammar;

import ch.selvomex.intuitivedsl.exception.DslDefinitionException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GrammarCompilerTest {

    private final GrammarCompiler compiler = new GrammarCompiler();

    private static GroupNode root(SyntaxNode... nodes) {
        return new GroupNode(GroupType.REQUIRED, List.of(new AlternativeNode(List.of(nodes), false)), false);
    }

    @Test
    void compilesPhrasesParametersGroupsAndRepetitions() {
        // Adjacent upper-case words merge into one keyword phrase and a lower-case word is a
        // parameter. A trailing ellipsis sets the repeat flag on the bracketed group, and <col>
        // compiles to a macro, like ${m}.
        assertEquals(root(new KeywordNode("START SYSTEM", false), new ParameterNode("name", false),
                new GroupNode(GroupType.OPTIONAL, List.of(new AlternativeNode(
                    List.of(new DelimiterNode(",", false), new MacroNode("col", false)), false)), true)),
            compiler.compile("START SYSTEM name [, <col>]..."));
        // The ellipsis repeats the whole phrase A B, and 42 becomes a parameter.
        assertEquals(root(new KeywordNode("A B", true), new ParameterNode("42", false), new MacroNode("m", false)),
            compiler.compile("A B... 42 ${m}"));
        // An ellipsis also ends a phrase, so A repeats on its own and B is a separate keyword.
        assertEquals(root(new KeywordNode("A", true), new KeywordNode("B", false)), compiler.compile("A... B"));
    }

    @Test
    void splitsAlternativesOnlyOutsideBrackets() {
        GroupNode node = compiler.compile("A {x | y} | B");
        assertEquals(2, node.children().size());
        GroupNode choice = (GroupNode) ((AlternativeNode) node.children().get(0)).children().get(1);
        assertEquals(GroupType.REQUIRED, choice.type());
        assertEquals(2, choice.children().size());
    }

    @Test
    void rejectsMalformedSyntax() {
        // Blank text, unbalanced brackets, empty groups or alternatives, a leading ellipsis and
        // unclosed or empty macro names each fail.
        for (String bad : List.of(" ", "A [B", "A ]", "A {}", "A [ ]", "A | ", "| A", "A || B", "... A",
                "A ${x", "A <x", "A ${}")) {
            assertThrows(DslDefinitionException.class, () -> compiler.compile(bad), bad);
        }
    }
}

/*
 * Runs the parser on compiled syntaxes with a resolver that offers x y and x for any macro. It
 * flattens the bound parameters to name@context=value strings for comparison.
 */
package ch.selvomex.intuitivedsl.parser;

import ch.selvomex.intuitivedsl.exception.DslSyntaxException;
import ch.selvomex.intuitivedsl.grammar.GrammarCompiler;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AstNavigatorTest {

    private ParseResult parse(String syntax, String input) {
        return new AstNavigator().parse(input, new Lexer().tokenize(input),
            new GrammarCompiler().compile(syntax), name -> List.of("x y", "x"));
    }

    private static List<String> bound(ParseResult result) {
        return result.getParameters().stream().map(p -> p.name() + "@" + p.context() + "=" + p.value()).toList();
    }

    @Test
    void backtracksOverOptionalGroupsAndChoiceBranches() {
        // With a single word, the optional group is dropped so that y gets v.
        assertEquals(List.of("y@=v"), bound(parse("[x] y", "v")));
        // Branch a fails at q, so the parser retries with a b; with no keyword before them, the
        // context is empty.
        assertEquals(List.of("a@=p", "b@=q"), bound(parse("{a | a b} C", "p q c")));
        assertEquals(List.of("a@FROM=1", "a@TO=2"), bound(parse("FROM a TO a", "from 1 to 2")));
        // Each repetition takes the longest macro choice, X Y before x, and binds the resolver's
        // spelling.
        assertEquals(List.of("m@GO=x y", "m@GO=x"), bound(parse("GO ${m}...", "go X Y x")));
    }

    @Test
    void reportsTheMismatchingPartOfAKeywordPhrase() {
        DslSyntaxException e = assertThrows(DslSyntaxException.class, () -> parse("START SYSTEM", "start foo"));
        // Only the word that broke the phrase is reported, foo at offset 6, with SYSTEM expected
        // rather than the whole phrase.
        assertEquals(new Token("foo", TokenType.WORD, 6), e.getUnexpectedToken());
        assertEquals(List.of("SYSTEM"), e.getExpectedPossibilities());
    }
}

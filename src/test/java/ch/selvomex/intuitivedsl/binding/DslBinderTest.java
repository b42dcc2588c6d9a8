/*
 * Drives DslBinder directly with hand-built ParseResults to check how the parameters reach the
 * fields and methods of Move. Each parameter carries a name, the keyword it followed and its
 * value.
 */
package ch.selvomex.intuitivedsl.binding;

import ch.selvomex.intuitivedsl.annotation.Bind;
import ch.selvomex.intuitivedsl.exception.DslDefinitionException;
import ch.selvomex.intuitivedsl.parser.ParseResult;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DslBinderTest {

    static class Move {
        @Bind(value = "x", after = "to") String target;
        @Bind("X") String last;
        final List<String> all = new ArrayList<>();
        @Bind("x") void each(String v) { all.add(v); }
        @Bind("ratio") double ratio;
    }

    @Test
    void filtersByContextAndAppliesEveryMatchInOrder() {
        ParseResult result = new ParseResult();
        result.addParameter("x", "MOVE", "a");
        result.addParameter("x", "TO", "b");
        result.addParameter("x", "MOVE", "c");
        Move move = new Move();
        // Matches ignore case: after = "to" takes only the TO value b, the field named X receives
        // every x value and keeps the last, c, and the method receives a, b, c in order.
        new DslBinder(Move.class).bind(move, result);
        assertEquals("b", move.target);
        assertEquals("c", move.last);
        assertEquals(List.of("a", "b", "c"), move.all);
    }

    @Test
    void typeWithoutConverterFailsOnlyWhenBound() {
        // Building the binder for Move, with its double field, succeeds; the missing converter
        // fails only once 0.5 is bound, and arrives as the cause of a RuntimeException.
        DslBinder binder = new DslBinder(Move.class);
        ParseResult result = new ParseResult();
        result.addParameter("ratio", "", "0.5");
        RuntimeException e = assertThrows(RuntimeException.class, () -> binder.bind(new Move(), result));
        assertInstanceOf(DslDefinitionException.class, e.getCause());
    }
}

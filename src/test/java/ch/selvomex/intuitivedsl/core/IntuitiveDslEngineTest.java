/*
 * Exercises the library end to end through the public engine calls. Each test registers nested
 * command classes, and where needed factories, macros and converters, then calls execute. Execute
 * either returns the command object after binding and running it, or throws DslSyntaxException.
 * The fixtures below cover each grammar feature and each kind of definition error, and the tests
 * assert on the fields the binder filled.
 */
package ch.selvomex.intuitivedsl.core;

import ch.selvomex.intuitivedsl.annotation.Bind;
import ch.selvomex.intuitivedsl.annotation.DslCommand;
import ch.selvomex.intuitivedsl.annotation.OnClause;
import ch.selvomex.intuitivedsl.exception.DslDefinitionException;
import ch.selvomex.intuitivedsl.exception.DslSyntaxException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One test a job of the library, through the engine as a caller uses it.
 */
class IntuitiveDslEngineTest {

    /**
     * JUnit creates a new test instance per method by default, so each test starts with an engine
     * that holds no registrations.
     */
    private final IntuitiveDslEngine engine = new IntuitiveDslEngine();

    @DslCommand(name = "start", syntax = "START SYSTEM name [FOR dur]")
    public static class Start implements Runnable {
        @Bind("name") String name;
        @Bind(value = "dur", after = "FOR") long dur;
        /**
         * Counts run calls so a test can check that execute ran the command once.
         */
        int runs;
        public void run() { runs++; }
    }

    @DslCommand(name = "select", syntax = "SELECT column [, column]... FROM ${table} [WHERE field] [LIMIT value]")
    public static class Select {
        final List<String> columns = new ArrayList<>();
        @Bind("table") String table;
        /**
         * A wrapper type converts too, so LIMIT 7 arrives here as 7.
         */
        @Bind("value") Integer limit;
        @OnClause("WHERE") boolean filtered;
        /**
         * Holds whatever context execute passed to run(ExecutionContext).
         */
        ExecutionContext seen;
        @Bind("column") void column(String c) { columns.add(c); }
        public void run(ExecutionContext context) { seen = context; }
    }

    @DslCommand(name = "add", syntax = "ADD item...")
    public static class Add implements Runnable {
        final List<String> items = new ArrayList<>();
        @Bind("item") void item(String i) { items.add(i); }
        public void run() { }
    }

    @DslCommand(name = "call", syntax = "CALL fn ( {NONE | arg} ) [SAY text]")
    public static class Call implements Runnable {
        @Bind("fn") String fn;
        @Bind("arg") String arg;
        @Bind("text") String text;
        /**
         * A Boolean wrapper: the test expects false, not null, when the arg branch is taken, so
         * the binder writes the flag in both outcomes.
         */
        @OnClause("NONE") Boolean none;
        public void run() { }
    }

    @DslCommand(name = "pair", syntax = "PAIR a b")
    public static class Pair implements Runnable {
        /**
         * Point has no built-in conversion; a test registers one for it.
         */
        @Bind("a") Point point;
        @Bind("b") boolean flag;
        public void run() { }
    }

    public record Point(int x) {}

    @DslCommand(name = "greet", syntax = "GREET <city>")
    public static class Greet implements Runnable {
        @Bind("city") String city;
        int loud;
        /**
         * A clause trigger may be a no-argument method; it is called for a matched GREET, and loud
         * counts the calls.
         */
        @OnClause("GREET") void shout() { loud++; }
        public void run() { }
    }

    @Test
    void registerChecksNamesAndUsesTheFactory() {
        Start made = new Start();
        // With a factory, execute returns the exact object the factory supplied, and a null
        // context is accepted for a Runnable command.
        engine.register(Start.class, () -> made);
        assertSame(made, engine.execute("start system a", null));

        IntuitiveDslEngine byConstructor = new IntuitiveDslEngine();
        byConstructor.register(Add.class);
        assertInstanceOf(Add.class, byConstructor.execute("add x", null));
    }

    @Test
    void executeRunsTheFirstMatchingCommandWithTheCallersContext() {
        engine.register(Start.class);
        engine.register(Select.class);
        engine.registerMacro("table", r -> List.of("users"));
        ExecutionContext context = new ExecutionContext();

        // Keywords match regardless of case, as START and select show.
        Start start = engine.execute("START system alpha", context);
        assertEquals(1, start.runs);
        Select select = engine.execute("select a from users", context);
        // The same context object reaches run(ExecutionContext) unchanged.
        assertSame(context, select.seen);
    }

    @Test
    void grammarHandlesPhrasesStringsChoicesAndDelimiters() {
        engine.register(Call.class);
        // The doubled quote inside the literal becomes one quote, and because the arg branch was
        // taken, the NONE flag is false.
        Call withArg = engine.execute("call f('it''s')", null);
        assertEquals("f", withArg.fn);
        assertEquals("it's", withArg.arg);
        assertFalse(withArg.none);
        Call withNone = engine.execute("Call g(none) say hi", null);
        assertTrue(withNone.none);
        assertEquals("hi", withNone.text);
        // Without the parentheses the line does not match the syntax.
        assertThrows(DslSyntaxException.class, () -> engine.execute("call f 1", null));
    }

    @Test
    void trailingOptionalClauseIsMatchedWhenUsedAndWhenLeftOut() {
        engine.register(Start.class);
        Start without = engine.execute("start system alpha", null);
        assertEquals("alpha", without.name);
        // The primitive long stays at its default when FOR is omitted.
        assertEquals(0, without.dur);
        Start with = engine.execute("start system alpha for 10", null);
        assertEquals("alpha", with.name);
        assertEquals(10, with.dur);
    }

    @Test
    void trailingRepetitionTakesEveryOccurrence() {
        engine.register(Add.class);
        Add add = engine.execute("add a b c", null);
        assertEquals(List.of("a", "b", "c"), add.items);
    }

    @Test
    void unknownWordAfterTheLastClauseNamesTheClausesAndEof() {
        engine.register(Select.class);
        engine.registerMacro("table", r -> List.of("users"));
        // Each comma-separated column is passed to the column method in order.
        assertEquals(List.of("a", "b"),
            engine.<Select>execute("select a, b from users where x limit 5", null).columns);

        DslSyntaxException e = assertThrows(DslSyntaxException.class,
            () -> engine.execute("select a from users zzz", null));
        assertEquals("zzz", e.getUnexpectedToken().value());
        // zzz follows a complete command, so the error lists both optional clauses still allowed
        // there and the end-of-command marker.
        assertTrue(e.getExpectedPossibilities().containsAll(List.of("WHERE", "LIMIT", "EOF (End Of Command)")));
    }

    @Test
    void bindConvertsValuesAndReportsAFailedConversionByName() {
        engine.register(Select.class);
        engine.register(Start.class);
        engine.registerMacro("table", r -> List.of("users"));
        Select select = engine.execute("select a from users limit 7", null);
        assertEquals(7, select.limit);

        RuntimeException e = assertThrows(RuntimeException.class,
            () -> engine.execute("start system a for soon", null));
        // soon cannot become a long, and the failure message names the parameter in quotes.
        assertTrue(e.getMessage().contains("'dur'"), e.getMessage());
    }

    @Test
    void clauseFlagsAreResetWhenAnInstanceIsBoundAgain() {
        Select shared = new Select();
        // The factory returns one shared instance, so the second execute must clear the WHERE flag
        // left by the first.
        engine.register(Select.class, () -> shared);
        engine.registerMacro("table", r -> List.of("users"));
        engine.execute("select a from users where x", null);
        assertTrue(shared.filtered);
        engine.execute("select a from users", null);
        assertFalse(shared.filtered);

        Greet greet = new Greet();
        engine.register(Greet.class, () -> greet);
        engine.registerMacro("city", r -> List.of("Bern"));
        engine.execute("greet bern", null);
        assertEquals(1, greet.loud);
    }

    @Test
    void convertersWorkWhetherRegisteredBeforeOrAfterTheCommand() {
        // Point's converter is registered before the command and boolean's after it; both take
        // effect, and the boolean one maps yes to true.
        engine.registerConverter(Point.class, v -> new Point(Integer.parseInt(v)));
        engine.register(Pair.class);
        engine.registerConverter(boolean.class, "yes"::equals);
        Pair pair = engine.execute("pair 4 yes", null);
        assertEquals(new Point(4), pair.point);
        assertTrue(pair.flag);
    }

    @Test
    void macrosAreResolvedAtEachParseLongestChoiceFirst() {
        // A mutable list that the resolver hands back on every parse, so the later Zug addition is
        // seen without registering again.
        List<String> cities = new ArrayList<>(List.of("New", "New York"));
        engine.register(Greet.class);
        engine.registerMacro("city", r -> cities);
        // Both New and New York fit; the longer choice wins, the extra space between words is
        // ignored, and the bound value uses the resolver's spelling.
        assertEquals("New York", engine.<Greet>execute("greet new  york", null).city);
        cities.add("Zug");
        assertEquals("Zug", engine.<Greet>execute("greet zug", null).city);

        IntuitiveDslEngine noResolver = new IntuitiveDslEngine();
        noResolver.register(Greet.class);
        DslSyntaxException e = assertThrows(DslSyntaxException.class, () -> noResolver.execute("greet zug", null));
        // With no resolver the macro has no choices, so the error expects the placeholder itself.
        assertEquals(List.of("<city>"), e.getExpectedPossibilities());
    }

    @Test
    void syntaxErrorsReportTheFurthestPointMergedAcrossCommands() {
        // With nothing registered, any line is a syntax error.
        assertThrows(DslSyntaxException.class, () -> engine.execute("anything", null));

        engine.register(Start.class);
        engine.register(Add.class);
        DslSyntaxException first = assertThrows(DslSyntaxException.class, () -> engine.execute("stop", null));
        assertEquals("stop", first.getUnexpectedToken().value());
        // Expected words from every registered command are merged, in registration order.
        assertEquals(List.of("START", "ADD"), first.getExpectedPossibilities());

        DslSyntaxException atEnd = assertThrows(DslSyntaxException.class, () -> engine.execute("start", null));
        assertNull(atEnd.getUnexpectedToken());
        // At the end of input there is no unexpected token, and only the missing rest of the
        // phrase, SYSTEM, is expected.
        assertEquals(List.of("SYSTEM"), atEnd.getExpectedPossibilities());
        assertEquals(List.of("<item>"), assertThrows(DslSyntaxException.class,
            () -> engine.execute("add", null)).getExpectedPossibilities());
        // The caret sits under col 5, the length of start: the seven characters of the Input label
        // plus five give twelve spaces before it.
        assertEquals("""
            Syntax Error at col 5: Unexpected token 'EOF'.
            Input: start
                        ^
            Expected: { SYSTEM }""", atEnd.getRichMessage());

        DslSyntaxException quote = assertThrows(DslSyntaxException.class, () -> engine.execute("add 'x", null));
        // Even the lexer's unclosed-quote error echoes the whole input line.
        assertTrue(quote.getRichMessage().contains("Input: add 'x\n"), quote.getRichMessage());
    }

    /**
     * Each fixture from here on breaks one definition rule: an unclosed bracket, no annotation, no
     * run method, a bind, after or clause naming something absent from the syntax, a String clause
     * flag, a bind method without an argument, and a trigger method with one.
     */
    @DslCommand(name = "bad", syntax = "BAD [x")
    public static class BadSyntax implements Runnable { public void run() { } }

    public static class NoAnnotation implements Runnable { public void run() { } }

    @DslCommand(name = "norun", syntax = "NORUN")
    public static class NoRun { }

    @DslCommand(name = "unknown", syntax = "GO x")
    public static class UnknownBind implements Runnable { @Bind("y") String y; public void run() { } }

    @DslCommand(name = "after", syntax = "GO x")
    public static class UnknownAfter implements Runnable { @Bind(value = "x", after = "TO") String x; public void run() { } }

    @DslCommand(name = "clause", syntax = "GO x")
    public static class UnknownClause implements Runnable { @OnClause("FAST") boolean fast; public void run() { } }

    @DslCommand(name = "type", syntax = "GO [FAST]")
    public static class ClauseOnString implements Runnable { @OnClause("FAST") String fast; public void run() { } }

    @DslCommand(name = "arity", syntax = "GO x")
    public static class BindWithoutArgument implements Runnable { @Bind("x") void x() { } public void run() { } }

    @DslCommand(name = "trigger", syntax = "GO [FAST]")
    public static class TriggerWithArgument implements Runnable { @OnClause("FAST") void fast(int v) { } public void run() { } }

    @Test
    void definitionErrorsAreRejectedAtRegistration() {
        for (Class<?> bad : List.of(BadSyntax.class, NoAnnotation.class, NoRun.class, UnknownBind.class,
                UnknownAfter.class, UnknownClause.class, ClauseOnString.class, BindWithoutArgument.class,
                TriggerWithArgument.class)) {
            assertThrows(DslDefinitionException.class, () -> engine.register(bad), bad.getSimpleName());
        }
        // GO [FAST] would accept go, so this error also shows that the rejected classes were not
        // left registered.
        assertThrows(DslSyntaxException.class, () -> engine.execute("go", null));
    }
}

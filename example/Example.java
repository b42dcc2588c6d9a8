/*
 * Registers the two annotated command classes and a table macro with one engine, then treats each
 * program argument as one input line. For each line it echoes it, lets the engine match the line
 * against the registered syntaxes, bind the words into a new command object and run it, and prints
 * the rich message when the line fails to parse. Start is run through Runnable, while Select is
 * run through run(ExecutionContext).
 */
import ch.selvomex.intuitivedsl.annotation.Bind;
import ch.selvomex.intuitivedsl.annotation.DslCommand;
import ch.selvomex.intuitivedsl.annotation.OnClause;
import ch.selvomex.intuitivedsl.core.ExecutionContext;
import ch.selvomex.intuitivedsl.core.IntuitiveDslEngine;
import ch.selvomex.intuitivedsl.exception.DslSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes each argument as one input line and prints what the command received.
 * Run after the build: java -cp target/classes example/Example.java "start system alpha for 10"
 */
public class Example {

    @DslCommand(name = "start", syntax = "START SYSTEM name [FOR dur]")
    public static class Start implements Runnable {
        @Bind("name") String name;
        /**
         * Bound only from a value that follows FOR, so it stays 0 when the optional clause is left
         * out.
         */
        @Bind(value = "dur", after = "FOR") long dur;

        public void run() { System.out.println("start: name=" + name + ", dur=" + dur); }
    }

    @DslCommand(name = "select", syntax = "SELECT column [, column]... FROM ${table} [WHERE field] [LIMIT value]")
    public static class Select {
        final List<String> columns = new ArrayList<>();
        @Bind("table") String table;
        @Bind("field") String field;
        @Bind(value = "value", after = "LIMIT") int limit;
        /**
         * Set true when the WHERE clause appears in the input; field is printed only in that case.
         */
        @OnClause("WHERE") boolean filtered;

        @Bind("column") void column(String c) { columns.add(c); }

        public void run(ExecutionContext context) {
            System.out.println("select: columns=" + columns + ", table=" + table + ", filtered=" + filtered
                + (filtered ? ", field=" + field : "") + ", limit=" + limit);
        }
    }

    public static void main(String[] args) {
        IntuitiveDslEngine engine = new IntuitiveDslEngine();
        engine.register(Start.class);
        engine.register(Select.class);
        // A macro choice may span words, so FROM order items is accepted as one table name.
        engine.registerMacro("table", registry -> List.of("users", "order items"));

        for (String line : args) {
            System.out.println("> " + line);
            try {
                engine.execute(line, new ExecutionContext());
            } catch (DslSyntaxException e) {
                // Only syntax errors are caught here; any other exception, such as a value that
                // fails to convert, leaves main and ends the loop.
                System.out.println(e.getRichMessage());
            }
        }
    }
}

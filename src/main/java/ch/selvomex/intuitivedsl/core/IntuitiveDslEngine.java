/*
 * Tokenizes the input once, then tries each registered command in registration order against its
 * compiled grammar. The first command that parses is created through its factory, bound and run,
 * and its instance is returned. Failed parses are ranked by how far into the input they got, so
 * the thrown syntax error belongs to the command that got furthest, with expected alternatives
 * merged on ties. With no commands registered, a syntax error with no token and no expectations is
 * thrown.
 */
package ch.selvomex.intuitivedsl.core;

import ch.selvomex.intuitivedsl.binding.TypeConverter;
import ch.selvomex.intuitivedsl.exception.DslSyntaxException;
import ch.selvomex.intuitivedsl.parser.AstNavigator;
import ch.selvomex.intuitivedsl.parser.Lexer;
import ch.selvomex.intuitivedsl.parser.ParseResult;
import ch.selvomex.intuitivedsl.parser.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Entry point for the IntuitiveDSL.
 */
public class IntuitiveDslEngine {

    private final DslRegistry   registry  = new DslRegistry();
    private final Lexer         lexer     = new Lexer();
    private final AstNavigator  navigator = new AstNavigator();

    public void register(Class<?> commandClass) { registry.register(commandClass); }

    public void register(Class<?> commandClass, Supplier<Object> factory) {
        registry.register(commandClass, factory);
    }

    public void registerMacro(String name, DslRegistry.MacroResolver res) {
        registry.registerMacro(name, res);
    }

    public <T> void registerConverter(Class<T> type, TypeConverter<T> conv) {
        registry.registerConverter(type, conv);
    }

    @SuppressWarnings("unchecked")
    public <T> T execute(String input, ExecutionContext context) {
        List<Token>      tokens = lexer.tokenize(input);
        DslSyntaxException furthestError = null;

        for (DslRegistry.CommandDefinition def : registry.getCommands()) {
            ParseResult result;
            try {
                // Macros are resolved through the registry during each parse, so a resolver sees
                // the current state.
                result = navigator.parse(input, tokens, def.ast(), registry::resolveMacro);
            } catch (DslSyntaxException e) {
                // An error without a token counts as input.length(); for "READ x", an error at
                // position 5 loses to one at the end, 6.
                int errPos      = e.getUnexpectedToken() != null ? e.getUnexpectedToken().position() : input.length();
                // An error without a token happened at the end of the input
                int furthestPos = furthestError != null
                                   ? (furthestError.getUnexpectedToken() != null
                                      ? furthestError.getUnexpectedToken().position() : input.length())
                                   : -1;

                // Only a strictly further position replaces the best error; an equal one is merged
                // below.
                if (furthestError == null || errPos > furthestPos) {
                    // This command got further → it is the new best candidate
                    furthestError = e;
                } else if (errPos == furthestPos) {
                    // Equal depth → merge all tried alternatives so the developer
                    // sees every option that was attempted, not just the one that
                    // happened to be registered last.
                    if (furthestError != null) {
                        List<String> merged = new ArrayList<>(furthestError.getExpectedPossibilities());
                        merged.addAll(e.getExpectedPossibilities());
                        List<String> distinct = merged.stream().distinct().toList();
                        // The current command's expectations follow the earlier ones, and
                        // duplicates are dropped: ["LIMIT"] and ["LIMIT", "ORDER BY"] give
                        // ["LIMIT", "ORDER BY"].
                        furthestError = new DslSyntaxException(input, e.getUnexpectedToken(), distinct);
                    }
                }
                continue;
            }

            // Each execution gets a fresh instance from the factory.
            Object instance = def.factory().get();
            if (instance == null)
                throw new RuntimeException("Command factory returned null for " + def.commandClass().getName());
            if (!def.commandClass().isInstance(instance))
                throw new RuntimeException("Command factory returned wrong type");

            // A binding failure propagates at once, and no further commands are tried.
            def.binder().bind(instance, result);
            try {
                if (instance instanceof Runnable r)      r.run();
                else if (def.runHandle() != null)        def.runHandle().invoke(instance, context);
                // The cast is not checked here, so a wrong T fails with ClassCastException where
                // the caller stores the result.
                return (T) instance;
            } catch (Throwable t) {
                // Errors and unchecked exceptions are rethrown as they are, and only checked ones
                // get wrapped.
                if (t instanceof Error err) {
                    throw err;
                } else if (t instanceof RuntimeException re) {
                    throw re;
                } else {
                    throw new RuntimeException("Command execution failed", t);
                }
            }
        }

        // Reached only when no command parsed; this throws the error of the furthest attempt.
        if (furthestError != null) throw furthestError;
        throw new DslSyntaxException(input, null, Collections.emptyList());
    }
}

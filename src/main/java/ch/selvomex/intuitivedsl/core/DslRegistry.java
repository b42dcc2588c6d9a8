/*
 * Holds command definitions, macro resolvers and custom converters. A registration compiles the
 * DslCommand syntax, scans the class with a DslBinder, copies in the custom converters and checks
 * that every Bind name, every Bind after keyword and every OnClause keyword appears in the
 * grammar. Mutations share one lock, so whether a converter or a command is registered first,
 * every binder ends up with all custom converters. Reads use the concurrent collections without
 * the lock, and commands keep registration order, which the engine follows when trying them.
 */
package ch.selvomex.intuitivedsl.core;

import ch.selvomex.intuitivedsl.annotation.DslCommand;
import ch.selvomex.intuitivedsl.binding.DslBinder;
import ch.selvomex.intuitivedsl.binding.TypeConverter;
import ch.selvomex.intuitivedsl.exception.DslDefinitionException;
import ch.selvomex.intuitivedsl.grammar.AlternativeNode;
import ch.selvomex.intuitivedsl.grammar.GrammarCompiler;
import ch.selvomex.intuitivedsl.grammar.GroupNode;
import ch.selvomex.intuitivedsl.grammar.KeywordNode;
import ch.selvomex.intuitivedsl.grammar.MacroNode;
import ch.selvomex.intuitivedsl.grammar.ParameterNode;
import ch.selvomex.intuitivedsl.grammar.SyntaxNode;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Central registry for DSL commands, macros, and converters.
 */
public class DslRegistry {

    private final Object mutationLock = new Object();

    /**
     * Iteration works on a snapshot, so a registration during a running execute neither throws nor
     * changes that loop.
     */
    private final List<CommandDefinition> commands = new CopyOnWriteArrayList<>();
    private final Map<String, MacroResolver> macros = new ConcurrentHashMap<>();
    private final Map<Class<?>, TypeConverter<?>> customConverters = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface MacroResolver {
        /**
         * Called on every resolveMacro request, so the result is not cached.
         */
        List<String> resolve(DslRegistry registry);
    }

    /**
     * runHandle is null when the class implements Runnable, and factory is called once per
     * successful parse.
     */
    public record CommandDefinition(
        String name,
        GroupNode ast,
        Class<?> commandClass,
        Supplier<Object> factory,
        DslBinder binder,
        MethodHandle runHandle
    ) {}

    public void registerMacro(String macroName, MacroResolver resolver) {
        synchronized (mutationLock) {
            macros.put(macroName, resolver);
        }
    }

    public <T> void registerConverter(Class<T> type, TypeConverter<T> converter) {
        synchronized (mutationLock) {
            // Stored for future registrations and pushed into every existing binder, so the
            // converter reaches old and new commands alike.
            customConverters.put(type, converter);
            for (CommandDefinition def : commands)
                def.binder().registerConverter(type, converter);
        }
    }

    public void register(Class<?> commandClass) {
        // The default factory needs a no-argument constructor; if it is missing, the failure only
        // appears at execute time as "Factory failed".
        register(commandClass, () -> {
            try { return commandClass.getDeclaredConstructor().newInstance(); }
            catch (Exception e) { throw new RuntimeException("Factory failed", e); }
        });
    }

    public void register(Class<?> commandClass, Supplier<Object> factory) {
        synchronized (mutationLock) {
            DslCommand annotation = commandClass.getAnnotation(DslCommand.class);
            if (annotation == null)
                throw new DslDefinitionException("Missing @DslCommand annotation on " + commandClass.getName());

            GrammarCompiler compiler  = new GrammarCompiler();
            GroupNode       ast       = compiler.compile(annotation.syntax());
            DslBinder       binder    = new DslBinder(commandClass);

            // Raw cast because the map holds wildcard converters; these replace the binder's
            // defaults for the same type.
            customConverters.forEach((type, conv) -> binder.registerConverter(type, (TypeConverter) conv));
            // Validation runs before the add, so a class that fails it is never registered.
            validateMetadata(ast, binder, commandClass);

            MethodHandle runHandle = null;
            // Runnable takes priority: a class implementing it only ever has run() called, even if
            // it also declares run(ExecutionContext).
            if (!Runnable.class.isAssignableFrom(commandClass)) {
                try {
                    Method m = commandClass.getMethod("run", ExecutionContext.class);
                    // getMethod finds only public methods and publicLookup needs a public class,
                    // so either shortfall ends in the same definition error.
                    runHandle = MethodHandles.publicLookup().unreflect(m);
                } catch (Exception e) {
                    throw new DslDefinitionException("Command must define public run(ExecutionContext)");
                }
            }
            commands.add(new CommandDefinition(annotation.name(), ast, commandClass, factory, binder, runHandle));
        }
    }

    private void validateMetadata(GroupNode ast, DslBinder binder, Class<?> clazz) {
        List<String> params   = new ArrayList<>();
        List<String> keywords = new ArrayList<>();
        extractTokens(ast, params, keywords);

        binder.getBindTargetNames().forEach(name -> {
            // Grammar parameters are stored lowercase and the name is lowercased, so
            // @Bind("Value") matches [value]; macro names also count as parameters here.
            if (!params.contains(name.toLowerCase()))
                throw new DslDefinitionException("@Bind('" + name + "') not found in grammar");
        });
        binder.getBindTargetContexts().forEach(context -> {
            // Compared with single keyword words uppercased, so the after text must equal one
            // keyword node's word exactly, apart from case.
            if (context != null && !context.isEmpty()
                    && !keywords.contains(context.toUpperCase()))
                throw new DslDefinitionException("@Bind(after='" + context + "') references an unknown keyword in grammar");
        });
        binder.getClauseTargetNames().forEach(clause -> {
            if (!keywords.contains(clause.toUpperCase()))
                throw new DslDefinitionException("@OnClause('" + clause + "') not found as an exact keyword in grammar");
        });
    }

    /**
     * Recurses through groups and alternatives; other node types add nothing, and duplicates are
     * kept.
     */
    private void extractTokens(SyntaxNode node, List<String> params, List<String> keywords) {
        if (node == null) return;
        if (node instanceof ParameterNode p)   params.add(p.name().toLowerCase());
        else if (node instanceof KeywordNode k) keywords.add(k.word().toUpperCase());
        else if (node instanceof MacroNode m)  params.add(m.macroName().toLowerCase());
        else if (node instanceof GroupNode g)
            for (SyntaxNode s : g.children()) extractTokens(s, params, keywords);
        else if (node instanceof AlternativeNode a)
            for (SyntaxNode s : a.children()) extractTokens(s, params, keywords);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<CommandDefinition> getCommands()                   { return commands; }
    public List<String>            resolveMacro(String macroName)  {
        MacroResolver resolver = macros.get(macroName);
        // An unknown macro name resolves to an empty list rather than failing.
        return resolver != null ? resolver.resolve(this) : List.of();
    }
}

/*
 * Builds, once per command class, a list of handles for every field and method carrying Bind or
 * OnClause, then writes a parsed result onto an instance on each bind call. The constructor
 * installs the default converters before scanning, and the scan rejects misshapen targets with
 * DslDefinitionException. In bind, clause targets run first: boolean fields are reset to false and
 * set to true when their keyword appears, and methods fire only when it appears. Bind targets then
 * receive every matching parameter, converted through the converter map keyed by the exact
 * declared type.
 */
package ch.selvomex.intuitivedsl.binding;

import ch.selvomex.intuitivedsl.annotation.Bind;
import ch.selvomex.intuitivedsl.annotation.OnClause;
import ch.selvomex.intuitivedsl.exception.DslDefinitionException;
import ch.selvomex.intuitivedsl.parser.ParseResult;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resolves grammar bindings onto a target command instance.
 * <p>Scans fields and methods for {@link Bind} and {@link OnClause}, resolves
 * their MethodHandles once, then maps the parsed keywords and parameters of a
 * {@link ParseResult} to the correct targets at execution time.</p>
 */
public class DslBinder {

    /**
     * paramName and context come straight from the annotation's value and after; type is the field
     * type or the single method parameter type, and it selects the converter.
     */
    private record BindTarget(String paramName, String context, MethodHandle handle,
                               Class<?> type, boolean isMethod) {}
    /**
     * For methods, type is void.class and the handle takes only the instance; for fields, the
     * handle is a setter taking the instance and a boolean.
     */
    private record OnClauseTarget(String keyword, MethodHandle handle,
                                   Class<?> type, boolean isMethod) {}
    private record TargetCache(List<BindTarget> bindTargets, List<OnClauseTarget> clauseTargets) {}

    /**
     * Fixed after construction; in both lists all field targets come before all method targets.
     */
    private final List<BindTarget> bindTargets;
    private final List<OnClauseTarget> clauseTargets;
    /**
     * Keyed by exact Class, so int and Integer need separate entries, and a later registration for
     * the same type replaces the earlier one.
     */
    private final ConcurrentMap<Class<?>, TypeConverter<?>> converters = new ConcurrentHashMap<>();

    public DslBinder(Class<?> targetClass) {
        // Defaults go in before scanning, so a custom converter registered afterwards for String,
        // int, long or boolean replaces the default.
        registerDefaultConverters();
        TargetCache cache = cacheHandles(targetClass);
        this.bindTargets   = List.copyOf(cache.bindTargets());
        this.clauseTargets = List.copyOf(cache.clauseTargets());
    }

    /**
     * These three lists mirror the cached targets, one entry per annotated member with duplicates
     * kept; DslRegistry checks them against the grammar.
     */
    public List<String> getBindTargetNames() {
        return bindTargets.stream().map(BindTarget::paramName).toList();
    }
    public List<String> getBindTargetContexts() {
        return bindTargets.stream().map(BindTarget::context).toList();
    }
    public List<String> getClauseTargetNames() {
        return clauseTargets.stream().map(OnClauseTarget::keyword).toList();
    }

    public <T> void registerConverter(Class<T> type, TypeConverter<T> converter) {
        converters.put(type, converter);
    }

    public void bind(Object instance, ParseResult result) {

        // ── @OnClause binding ──────────────────────────────────────────────
        for (OnClauseTarget target : clauseTargets) {
            try {
                // Field targets are reset to false on every call, so an instance bound twice does
                // not keep a true from earlier input; method targets get no reset.
                if (!target.isMethod()) target.handle().invoke(instance, false);
                if (result.hasKeyword(target.keyword())) {
                    if (target.isMethod()) target.handle().invoke(instance);
                    else                   target.handle().invoke(instance, true);
                }
            } catch (Throwable t) {
                // Any handle failure is wrapped in an unchecked exception and skips every binding
                // still to come.
                throw new RuntimeException("OnClause binding failed", t);
            }
        }

        // ── @Bind parameter matching ───────────────────────────────────────
        for (BindTarget target : bindTargets) {
            // A target may match several parameters, and each is converted and written in turn: a
            // field keeps the last one, while a method is called once per match. Two [value]
            // parameters "3" and "7" leave an int field at 7.
            List<ParseResult.BoundParameter> matches = findMatching(target, result.getParameters());
            for (ParseResult.BoundParameter p : matches) {
                try {
                    // A conversion error, such as NumberFormatException from "abc" into int,
                    // surfaces as the wrapped exception naming the parameter.
                    Object val = convert(p.value(), target.type());
                    target.handle().invoke(instance, val);
                } catch (Throwable t) {
                    throw new RuntimeException(
                        "Failed to bind parameter '" + target.paramName() + "': " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Finds all ParseResult.BoundParameters that satisfy target's name + context requirement.
     *
     * <p>Rule: names are compared case-insensitively. If the target declares an
     * 'after' keyword, only parameters whose context equals that keyword
     * (case-insensitive) are matched; otherwise the context is ignored.</p>
     */
    private List<ParseResult.BoundParameter> findMatching(
            BindTarget target,
            List<ParseResult.BoundParameter> parameters) {

        // Target ("value", "LIMIT") matches parameter (VALUE, limit) but not (value, ORDER BY);
        // with an empty context it matches both. A parameter whose context is null never matches a
        // target that has a context.
        return parameters.stream()
            .filter(p -> p.name().equalsIgnoreCase(target.paramName()))
            .filter(p -> target.context().isEmpty() || target.context().equalsIgnoreCase(p.context()))
            .toList();
    }

    private Object convert(String value, Class<?> type) throws Exception {
        // A type with no registered converter, such as double, fails here at bind time rather than
        // when the class is registered.
        TypeConverter<?> conv = converters.get(type);
        if (conv == null)
            throw new DslDefinitionException("No converter for " + type.getName());
        return conv.convert(value);
    }

    private TargetCache cacheHandles(Class<?> clazz) {
        try {
            // A private lookup lets the handles reach private fields and methods; if access is
            // refused, the IllegalAccessException becomes a DslDefinitionException below.
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(clazz, MethodHandles.lookup());
            List<BindTarget>   bind    = new ArrayList<>();
            List<OnClauseTarget> clause = new ArrayList<>();

            for (Field f : clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(Bind.class)) {
                    Bind b = f.getAnnotation(Bind.class);
                    // unreflectSetter refuses final fields, so a Bind on a final field fails
                    // registration here.
                    bind.add(new BindTarget(b.value(), b.after(), lookup.unreflectSetter(f), f.getType(), false));
                }
                if (f.isAnnotationPresent(OnClause.class)) {
                    // Both primitive and wrapper types are accepted; the boolean passed in bind is
                    // boxed or unboxed as the handle needs.
                    if (f.getType() != boolean.class && f.getType() != Boolean.class)
                        throw new DslDefinitionException(
                            "@OnClause on field '" + f.getName() + "' must be of type boolean or java.lang.Boolean.");
                    clause.add(new OnClauseTarget(
                        f.getAnnotation(OnClause.class).value(), lookup.unreflectSetter(f), f.getType(), false));
                }
            }
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Bind.class)) {
                    // Bind calls the handle with the instance and one converted value, so any
                    // other arity could not be invoked.
                    if (m.getParameterCount() != 1)
                        throw new DslDefinitionException("@Bind method requires exactly 1 parameter.");
                    Bind b = m.getAnnotation(Bind.class);
                    bind.add(new BindTarget(b.value(), b.after(), lookup.unreflect(m), m.getParameterTypes()[0], true));
                }
                if (m.isAnnotationPresent(OnClause.class)) {
                    if (m.getParameterCount() != 0)
                        throw new DslDefinitionException("@OnClause method requires 0 parameters.");
                    OnClause o = m.getAnnotation(OnClause.class);
                    // The method's return value is ignored; bind invokes the handle with just the
                    // instance.
                    clause.add(new OnClauseTarget(o.value(), lookup.unreflect(m), void.class, true));
                }
            }
            return new TargetCache(bind, clause);
        } catch (DslDefinitionException e) {
            throw e;
        } catch (Exception e) {
            throw new DslDefinitionException("Handle resolution failed", e);
        }
    }

    private void registerDefaultConverters() {
        // Only String, int, long, boolean and their wrappers are covered; Boolean parsing turns
        // any text other than "true" (in any case) into false instead of failing.
        registerConverter(String.class,   v -> v);
        registerConverter(Integer.class,  Integer::valueOf);
        registerConverter(int.class,      Integer::parseInt);
        registerConverter(Boolean.class,  Boolean::valueOf);
        registerConverter(boolean.class,  Boolean::parseBoolean);
        registerConverter(Long.class,     Long::valueOf);
        registerConverter(long.class,     Long::parseLong);
    }
}

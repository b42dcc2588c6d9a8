package ch.selvomex.intuitivedsl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a grammar parameter to a field or method argument.
 * Supports two modes:
 * 1. Simple Mode: Just provide the parameter name (value). Every parameter with that name is bound.
 * 2. Ambiguity Resolution: Optionally provide a 'after' keyword to only bind if 
 * this parameter follows that specific keyword.
 * Example: @Bind("value") binds anything.
 * Example: @Bind(value="value", after="LIMIT") binds only if LIMIT exists before it.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Bind {
    /**
     * The name of the placeholder in the grammar string (case-insensitive).
     */
    String value();

    /**
     * Optional: The keyword that must precede this parameter.
     * If empty, the parameter is bound regardless of the preceding keyword.
     * Example: "ORDER BY"
     */
    String after() default "";
}

package ch.selvomex.intuitivedsl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a grammar keyword to a boolean field or a method trigger.
 * Supports two modes:
 * 1. Boolean Field: Sets to true if present, false otherwise.
 * Example: @OnClause("LIMIT_1") private boolean limitOne;
 * 2. Method Trigger: Executes the method only if the keyword is present.
 * Example: @OnClause("ASC") public void setAscending() { this.sort = SORT.ASC; }
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClause {
    /**
     * The keyword in the grammar (case-insensitive).
     */
    String value();
}

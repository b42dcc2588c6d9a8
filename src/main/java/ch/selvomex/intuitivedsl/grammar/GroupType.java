/*
 * Whether a group must match or may be skipped.
 */
package ch.selvomex.intuitivedsl.grammar;

public enum GroupType {
    REQUIRED,
    OPTIONAL
}

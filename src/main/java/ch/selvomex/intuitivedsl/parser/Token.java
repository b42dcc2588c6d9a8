/*
 * Immutable token holding its text, its kind and its starting offset in the input.
 */
package ch.selvomex.intuitivedsl.parser;

public record Token(String value, TokenType type, int position) {}

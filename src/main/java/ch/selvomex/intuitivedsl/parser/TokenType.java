/*
 * Kinds of token the lexer emits; EOF marks the end of input.
 */
package ch.selvomex.intuitivedsl.parser;

public enum TokenType {
    WORD,
    STRING,
    DELIMITER,
    EOF
}

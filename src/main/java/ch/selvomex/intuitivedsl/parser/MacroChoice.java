/*
 * One macro value: its text, its tokens and their space-joined values.
 */
package ch.selvomex.intuitivedsl.parser;

import java.util.List;

record MacroChoice(
    String original,
    List<Token> tokens,
    String normalizedBindingValue
) {
}

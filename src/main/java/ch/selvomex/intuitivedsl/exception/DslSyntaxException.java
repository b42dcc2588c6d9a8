/*
 * Carries the details of user input that no command matched: the raw input, the token where
 * matching stopped (null meaning end of input) and the alternatives that were expected there.
 * getRichMessage turns these into a report with a column number, the input, a caret line under the
 * token and the expected set.
 */
package ch.selvomex.intuitivedsl.exception;

import ch.selvomex.intuitivedsl.parser.Token;

import java.util.List;

/**
 * Exception thrown when user input does not match any DSL command.
 * Provides detailed context about what went wrong.
 */
public class DslSyntaxException extends RuntimeException {

    private final String input;
    private final transient Token unexpectedToken;
    private final List<String> expectedPossibilities;

    public DslSyntaxException(String input, Token unexpectedToken, List<String> expectedPossibilities) {
        super("Syntax error: unexpected token '" + (unexpectedToken != null ? unexpectedToken.value() : "EOF") + "'");
        this.input = input;
        this.unexpectedToken = unexpectedToken;
        this.expectedPossibilities = expectedPossibilities;
    }

    public Token getUnexpectedToken() {
        return unexpectedToken;
    }

    public List<String> getExpectedPossibilities() {
        return expectedPossibilities;
    }

    public String getRichMessage() {
        StringBuilder sb = new StringBuilder();
        // A null token means matching ran past the last token, so the column becomes the input
        // length and the caret sits just after the text.
        int pos = unexpectedToken != null ? unexpectedToken.position() : input.length();
        String tokenVal = unexpectedToken != null ? unexpectedToken.value() : "EOF";

        sb.append("Syntax Error at col ").append(pos).append(": Unexpected token '").append(tokenVal).append("'.\n");
        sb.append("Input: ").append(input).append("\n");
        // Seven spaces match the width of the "Input: " prefix, so the pos spaces that follow
        // place the caret pos columns into the echoed input.
        sb.append("       ").append(" ".repeat(Math.max(0, pos)));

        // Caret marker under the offending token (one caret for EOF)
        int length = tokenVal.equals("EOF") ? 1 : tokenVal.length();
        sb.append("^".repeat(length)).append("\n");

        // The expected line is left out when the list is null or empty.
        if (expectedPossibilities != null && !expectedPossibilities.isEmpty()) {
            sb.append("Expected: { ").append(String.join(" | ", expectedPossibilities)).append(" }");
        }

        return sb.toString();
    }
}

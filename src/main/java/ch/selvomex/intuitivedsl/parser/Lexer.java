/*
 * Splits input text into a flat list of tokens in one left-to-right scan. Each token is tagged
 * WORD, STRING or DELIMITER and carries its starting character offset, and a single EOF token
 * closes the list. Whitespace only separates tokens and is dropped. Null input yields an empty
 * list with no EOF token.
 */
package ch.selvomex.intuitivedsl.parser;

import ch.selvomex.intuitivedsl.exception.DslSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexer to tokenize the input text.
 * Handles:
 * - Whitespace separation
 * - String literals (single quotes)
 * - Delimiters ((), ?, -, ...)
 */
public class Lexer {

    /**
     * Each of these characters becomes a one-character DELIMITER token and also ends any word; the
     * space listed here is consumed earlier by the whitespace skip.
     */
    private static final String DELIMITERS = "().,;:?!-+/ *@[]{}|";

    public List<Token> tokenize(String input) {
        List<Token> tokens = new ArrayList<>();
        if (input == null) return tokens;

        int pos = 0;
        int length = input.length();

        while (pos < length) {
            char c = input.charAt(pos);

            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }

            // Handle string literals
            if (c == '\'') {
                // The token's position is the offset of the opening quote, not of the literal's
                // first character.
                int start = pos;
                pos++; // skip opening quote
                StringBuilder sb = new StringBuilder();
                boolean closed = false;

                while (pos < length) {
                    char current = input.charAt(pos);
                    if (current == '\'') {
                        // Check for escaped quote ('')
                        if (pos + 1 < length && input.charAt(pos + 1) == '\'') {
                            sb.append('\'');
                            pos += 2;
                        } else {
                            // End of string
                            pos++; // skip closing quote
                            closed = true;
                            break;
                        }
                    } else {
                        sb.append(current);
                        pos++;
                    }
                }

                if (!closed) {
                    // Reached when the input ends inside a literal, e.g. 'abc with no closing
                    // quote.
                    throw new DslSyntaxException(input, null, List.of("closing quote (')"));
                }

                tokens.add(new Token(sb.toString(), TokenType.STRING, start));
                continue;
            }

            // Handle the '...' delimiter
            if (c == '.' && pos + 2 < length && input.charAt(pos+1) == '.' && input.charAt(pos+2) == '.') {
                tokens.add(new Token("...", TokenType.DELIMITER, pos));
                pos += 3;
                continue;
            }

            // Handle single delimiters
            if (DELIMITERS.indexOf(c) != -1) {
                tokens.add(new Token(String.valueOf(c), TokenType.DELIMITER, pos));
                pos++;
                continue;
            }

            // Handle words
            int start = pos;
            StringBuilder sb = new StringBuilder();
            while (pos < length) {
                char current = input.charAt(pos);
                // A quote also ends a word, so abc'x' gives the WORD abc followed by the STRING x.
                if (Character.isWhitespace(current) || DELIMITERS.indexOf(current) != -1 || current == '\'') {
                    break;
                }
                // Stop at the start of '...'
                if (current == '.' && pos + 2 < length && input.charAt(pos+1) == '.' && input.charAt(pos+2) == '.') {
                     break;
                }

                sb.append(current);
                pos++;
            }

            // The word is never empty, because its first character passed every test above, so
            // each pass of the outer loop advances pos.
            tokens.add(new Token(sb.toString(), TokenType.WORD, start));
        }

        // The EOF position equals the input length, e.g. 5 for "ab cd".
        tokens.add(new Token("EOF", TokenType.EOF, pos));
        return tokens;
    }
}

/*
 * Checks how the lexer splits a line into tokens and how it reports an unclosed string.
 */
package ch.selvomex.intuitivedsl.parser;

import ch.selvomex.intuitivedsl.exception.DslSyntaxException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LexerTest {

    private final Lexer lexer = new Lexer();

    @Test
    void splitsWordsStringsAndDelimiters() {
        List<Token> tokens = lexer.tokenize("f(a,'it''s')... 1.5 ab'x'");
        // An ellipsis is one token but 1.5 splits at the dot, and a string right after a word is a
        // separate token.
        assertEquals(List.of("f", "(", "a", ",", "it's", ")", "...", "1", ".", "5", "ab", "x", "EOF"),
            tokens.stream().map(Token::value).toList());
        assertEquals(new Token("it's", TokenType.STRING, 4), tokens.get(4));
        // Positions are character offsets: the string starts at its opening quote, 4, and EOF sits
        // at the input length, 25.
        assertEquals(new Token("EOF", TokenType.EOF, 25), tokens.get(12));
    }

    @Test
    void quoteClosedOnlyByADoubledQuoteIsUnclosed() {
        // The doubled quote is read as an escaped quote, so the string never closes and no token
        // is blamed.
        DslSyntaxException e = assertThrows(DslSyntaxException.class, () -> lexer.tokenize("say 'ab''"));
        assertNull(e.getUnexpectedToken());
        assertEquals(List.of("closing quote (')"), e.getExpectedPossibilities());
    }
}

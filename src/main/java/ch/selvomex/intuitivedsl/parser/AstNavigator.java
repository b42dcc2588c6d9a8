package ch.selvomex.intuitivedsl.parser;

import ch.selvomex.intuitivedsl.exception.DslSyntaxException;
import ch.selvomex.intuitivedsl.grammar.AlternativeNode;
import ch.selvomex.intuitivedsl.grammar.DelimiterNode;
import ch.selvomex.intuitivedsl.grammar.GroupNode;
import ch.selvomex.intuitivedsl.grammar.GroupType;
import ch.selvomex.intuitivedsl.grammar.KeywordNode;
import ch.selvomex.intuitivedsl.grammar.MacroNode;
import ch.selvomex.intuitivedsl.grammar.ParameterNode;
import ch.selvomex.intuitivedsl.grammar.SyntaxNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Matches a stream of tokens directly against the SyntaxNode AST.
 * Handles groups, alternatives, optionality, and repetitions.
 */
public class AstNavigator {

    /**
     * The root must consume every token up to EOF. Otherwise a DslSyntaxException reports the
     * farthest failure position and what was expected there.
     */
    public ParseResult parse(String rawInput, List<Token> tokens, SyntaxNode rootAst, Function<String, List<String>> macroResolver) {
        ParsingContext ctx = new ParsingContext(tokens, macroResolver);
        // A command's own sequence already ends only at EOF; this check covers any other root.
        if (matchNodeRepeatable(rootAst, ctx) && ctx.matchEnd()) return ctx.result;

        // A failure recorded at the EOF token or past the last token is reported with a null
        // token, shown as EOF.
        Token unexpected = ctx.maxCursor < tokens.size() && tokens.get(ctx.maxCursor).type() != TokenType.EOF
                           ? tokens.get(ctx.maxCursor) : null;
        throw new DslSyntaxException(rawInput, unexpected, new ArrayList<>(ctx.expectedAtMaxCursor));
    }

    /**
     * Recursively matches a SyntaxNode and its trailing repetitions.
     */
    private boolean matchNodeRepeatable(SyntaxNode node,ParsingContext ctx) {
        // Repetitions here are greedy and never give back occurrences. Backtracking over the
        // repeat count is done only in matchAlternativeSequence.
        int startCursor = ctx.cursor;
        if (!matchSingleNode(node, ctx)) return false;

        if (node.isRepeatable()) {
            if (ctx.cursor == startCursor) return true; // Match 0 elements safely

            int savedCursor;
            ParseResult savedResult;
            String savedKeyword;

            do {
                savedCursor = ctx.cursor;
                // Snapshot taken so that the final, unsuccessful attempt leaves no partial state
                // behind.
                savedResult = ctx.result.copy();
                savedKeyword = ctx.activeKeyword;

                if (!matchSingleNode(node, ctx)) {
                    // Match failed, roll back and return success (we at least matched 1)
                    ctx.cursor = savedCursor;
                    ctx.result = savedResult;
                    ctx.activeKeyword = savedKeyword;
                    return true;
                }

                // Safeguard: if cursor didn't move but it didn't fail... stop
                if (ctx.cursor == savedCursor) {
                    ctx.cursor = savedCursor;
                    ctx.result = savedResult;
                    ctx.activeKeyword = savedKeyword;
                    return true;
                }
            } while (true);
        }
        return true;
    }

    /**
     * Attempts to match a single instance of a SyntaxNode at the current cursor.
     */
    private boolean matchSingleNode(SyntaxNode node, ParsingContext ctx) {
        if (node instanceof KeywordNode kw) {
            // Each part must equal the next token, ignoring case. For example, "START SYSTEM"
            // matches the tokens "start" and "system".
            String[] parts = kw.word().split(" ");
            boolean match = true;
            int mismatchIndex = 0;

            for (int i = 0; i < parts.length; i++) {
                if (ctx.cursor + i >= ctx.tokens.size() ||
                        !ctx.tokens.get(ctx.cursor + i).value().equalsIgnoreCase(parts[i])) {
                    match = false;
                    mismatchIndex = i;
                    break;
                }
            }
            if (match) {
                // Parameters matched after this point are bound under this whole keyword phrase.
                ctx.activeKeyword = kw.word();
                ctx.result.addKeyword(kw.word());
                ctx.cursor += parts.length;
                return true;
            } else {
                // Record expectation for the mismatching part
                int originalCursor = ctx.cursor;
                // The expectation is recorded at the mismatching part's position. For example,
                // "START FOO" reports SYSTEM as expected at the second token.
                ctx.cursor += mismatchIndex;
                ctx.registerFailure(parts[mismatchIndex].toUpperCase());
                ctx.cursor = originalCursor;
                return false;
            }
        } else if (node instanceof ParameterNode param) {
            if (ctx.cursor < ctx.tokens.size()) {
                Token t = ctx.tokens.get(ctx.cursor);
                if (t.type() == TokenType.WORD || t.type() == TokenType.STRING) {
                    ctx.result.addParameter(param.name(), ctx.activeKeyword, t.value());
                    ctx.cursor++;
                    return true;
                }
            }
            ctx.registerFailure("<" + param.name() + ">");
            return false;
        } else if (node instanceof DelimiterNode del) {
            // Delimiter values are compared case-sensitively.
            if (ctx.cursor < ctx.tokens.size() && ctx.tokens.get(ctx.cursor).value().equals(del.value())) {
                ctx.cursor++;
                return true;
            }
            ctx.registerFailure("'" + del.value() + "'");
            return false;
        } else if (node instanceof MacroNode mac) {
            return matchMacroNode(mac, ctx);
        } else if (node instanceof AlternativeNode alt) {
            return matchAlternativeSequence(alt.children(), 0, ctx);
        } else if (node instanceof GroupNode grp) {
            // The first branch that matches wins, with no backtracking against later nodes. State
            // is restored between branch attempts.
            for (SyntaxNode altBranch : grp.children()) {
                int savedCursor = ctx.cursor;
                ParseResult savedResult = ctx.result.copy();
                String savedKeyword = ctx.activeKeyword;

                if (matchNodeRepeatable(altBranch, ctx)) return true;

                ctx.cursor = savedCursor;
                ctx.result  = savedResult;
                ctx.activeKeyword = savedKeyword;
            }
            // On this path an optional group consumes nothing.
            return grp.type() == GroupType.OPTIONAL; // Optional groups match if none of the alternatives match.
        }
        return false;
    }

    /**
     * Matches children[index..] as a sequence, with backtracking.
     * 1. Optional group: first try the rest of the sequence with the group absent, then as present.
     * 2. Non-repeatable group: each branch is spliced with the rest of the sequence and tried in turn.
     * 3. Repeatable group or node: consume one occurrence at a time and try the rest after each.
     * 4. Plain node: match it once, then the rest.
     * On failure the context is restored to its state on entry.
     */
    private boolean matchAlternativeSequence(List<SyntaxNode> children, int index, ParsingContext ctx) {
        // Inside a repetition a sequence may end anywhere. The command's own sequence must end at
        // EOF, so that while tokens are left the next choice (clause present, one more
        // occurrence) is tried.
        if (index >= children.size()) return ctx.repeatDepth > 0 || ctx.matchEnd();

        SyntaxNode node = children.get(index);
        int originalCursor = ctx.cursor;
        // Snapshot of the state on entry. Every failure path restores it, and branches start from
        // fresh copies.
        ParseResult originalResult = ctx.result.copy();
        String originalKeyword = ctx.activeKeyword;

        if (node instanceof GroupNode grp) {
            // Optional group: try absent first
            if (grp.type() == GroupType.OPTIONAL) {
                ctx.cursor = originalCursor;
                ctx.result = originalResult.copy();
                ctx.activeKeyword = originalKeyword;
                // Trying the absent case first lets "[<x>] <y>" on the single token "v" bind y,
                // not x.
                if (matchAlternativeSequence(children, index + 1, ctx)) return true;
            }

            if (!grp.isRepeatable()) {
                // Splicing lets a branch's tail backtrack against the rest of the sequence. For
                // example, "{<a> | <a> <b>} C" still matches "p q C".
                List<SyntaxNode> continuation = children.subList(index + 1, children.size());

                for (SyntaxNode altBranch : grp.children()) {
                    ctx.cursor = originalCursor;
                    ctx.result  = originalResult.copy();
                    ctx.activeKeyword = originalKeyword;

                    // [Branch Children] + [Continuation]
                    List<SyntaxNode> spliced = spliceBranchWithContinuation(altBranch, continuation);
                    if (matchAlternativeSequence(spliced, 0, ctx)) return true;
                }

                ctx.cursor = originalCursor;
                ctx.result = originalResult;
                ctx.activeKeyword = originalKeyword;
                return false;
            }

            // Repeatable group: one consuming occurrence at a time
            int currentCursor = originalCursor;
            // Tries the rest after 1, then 2, and so on, occurrences, so the fewest repetitions
            // win. Zero occurrences of an optional group were already tried above.
            ParseResult accumulated = originalResult.copy();
            String accumulatedKeyword = originalKeyword;

            while (true) {
                ctx.cursor = currentCursor;
                ctx.result = accumulated.copy();
                ctx.activeKeyword = accumulatedKeyword;

                // Each occurrence must consume a token, so the loop is bounded by the token count.
                if (!matchOneConsumingGroupOccurrence(grp, ctx)) {
                    ctx.cursor = originalCursor;
                    ctx.result = originalResult;
                    ctx.activeKeyword = originalKeyword;
                    return false;
                }

                int afterOccurrenceCursor = ctx.cursor;
                ParseResult afterOccurrenceResult = ctx.result.copy();
                String afterOccurrenceKeyword = ctx.activeKeyword;

                if (matchAlternativeSequence(children, index + 1, ctx)) return true;

                // Failed with this many repetitions, consume one more on the next iteration
                currentCursor = afterOccurrenceCursor;
                accumulated = afterOccurrenceResult;
                accumulatedKeyword = afterOccurrenceKeyword;
            }
        }

        if (!node.isRepeatable()) {
            if (!matchSingleNode(node, ctx)) {
                ctx.cursor = originalCursor;
                ctx.result = originalResult;
                ctx.activeKeyword = originalKeyword;
                return false;
            }

            // Now try the rest of the sequence
            if (matchAlternativeSequence(children, index + 1, ctx)) return true;

            // Failed -> Backtrack and fail this node position
            ctx.cursor = originalCursor;
            ctx.result = originalResult;
            ctx.activeKeyword = originalKeyword;
            return false;
        }

        // A repeatable plain node needs at least one occurrence and is also tried shortest-first.
        int currentCursor = originalCursor;
        ParseResult accumulated = originalResult.copy();
        String accumulatedKeyword = originalKeyword;

        while (true) {
            ctx.cursor = currentCursor;
            ctx.result = accumulated.copy();
            ctx.activeKeyword = accumulatedKeyword;

            // Stop when no further occurrence matches or nothing was consumed
            if (!matchSingleNode(node, ctx) || ctx.cursor == currentCursor) {
                ctx.cursor = originalCursor;
                ctx.result = originalResult;
                ctx.activeKeyword = originalKeyword;
                return false;
            }

            int afterOccurrenceCursor = ctx.cursor;
            ParseResult afterOccurrenceResult = ctx.result.copy();
            String afterOccurrenceKeyword = ctx.activeKeyword;

            // For each successful match of the repetitive node, we try the REST
            if (matchAlternativeSequence(children, index + 1, ctx)) return true;

            currentCursor = afterOccurrenceCursor;
            accumulated = afterOccurrenceResult;
            accumulatedKeyword = afterOccurrenceKeyword;
        }
    }

    /**
     * Builds the sequence of a group branch followed by the continuation;
     * a sequence branch is flattened into its children.
     */
    private List<SyntaxNode> spliceBranchWithContinuation(SyntaxNode altBranch, List<SyntaxNode> continuation) {
        // A sequence branch is flattened so its children can backtrack against the continuation.
        List<SyntaxNode> combined = new ArrayList<>();
        if (altBranch instanceof AlternativeNode alt) {
            combined.addAll(alt.children());
        } else {
            combined.add(altBranch);
        }
        combined.addAll(continuation);
        return combined;
    }

    /**
     * Matches a single "consuming" instance of a GroupNode.
     * It tries each of its internal alternative branches until one results in progress (cursor moved).
     */
    private boolean matchOneConsumingGroupOccurrence(GroupNode grp, ParsingContext ctx) {
        // A branch that succeeds without consuming is skipped. This keeps repetitions making
        // progress.
        int originalCursor = ctx.cursor;
        ParseResult originalResult = ctx.result.copy();
        String originalKeyword = ctx.activeKeyword;

        for (SyntaxNode altBranch : grp.children()) {
            ctx.cursor = originalCursor;
            ctx.result = originalResult.copy();
            ctx.activeKeyword = originalKeyword;

            ctx.repeatDepth++;
            boolean matched = matchNodeRepeatable(altBranch, ctx);
            ctx.repeatDepth--;
            if (matched && ctx.cursor > originalCursor) return true;
        }
        
        ctx.cursor = originalCursor;
        ctx.result = originalResult;
        ctx.activeKeyword = originalKeyword;
        return false;
    }

    private boolean matchMacroNode(MacroNode mac, ParsingContext ctx) {
        // The resolver is called on every attempt, including retries after backtracking. A null
        // result is treated as no choices.
        List<String> rawChoices = ctx.macroResolver.apply(mac.macroName());
        if (rawChoices == null) rawChoices = List.of();

        // Choices are trimmed, and blank or duplicate entries are dropped, keeping the first
        // occurrence.
        List<String> validChoices = rawChoices.stream()
            .filter(c -> c != null && !c.trim().isEmpty())
            .map(String::trim)
            .distinct()
            .toList();

        if (validChoices.isEmpty()) {
            ctx.registerFailure("<" + mac.macroName() + ">");
            return false;
        }
        
        Lexer tempLexer = new Lexer();
        // Choices are tokenized like input and ordered longest first, so "NEW YORK" beats "NEW"
        // when both fit. The sort is stable, so equal lengths keep the resolver's order.
        List<MacroChoice> macroChoices = validChoices.stream()
            .map(choiceText -> {
                List<Token> choiceTokens = tempLexer.tokenize(choiceText).stream()
                    .filter(t -> t.type() != TokenType.EOF)
                    .toList();

                // Token values are joined with single spaces. For example, the tokens "new" and
                // "york" bind "new york".
                String normalizedBindingValue = choiceTokens.stream()
                    .map(Token::value)
                    .reduce((left, right) -> left + " " + right)
                    .orElse("");

                return new MacroChoice(choiceText, choiceTokens, normalizedBindingValue);
            })
            .sorted((a, b) -> Integer.compare(b.tokens().size(), a.tokens().size()))
            .toList();

        for (MacroChoice choice : macroChoices) {
            boolean match = true;
            for (int i = 0; i < choice.tokens().size(); i++) {
                // Comparison ignores case, but the bound value uses the choice's spelling rather
                // than the input's.
                if (ctx.cursor + i >= ctx.tokens.size() || 
                    !ctx.tokens.get(ctx.cursor + i).value().equalsIgnoreCase(choice.tokens().get(i).value())) {
                    match = false;
                    break;
                }
            }
            if (match) {
                ctx.cursor += choice.tokens().size();
                ctx.result.addParameter(mac.macroName(), ctx.activeKeyword, choice.normalizedBindingValue());
                return true;
            }
        }
        
        ctx.registerFailure("<" + mac.macroName() + ">");
        return false;
    }

    /**
     * Mutable state shared across one parse. Backtracking code saves and restores cursor, result
     * and activeKeyword together.
     */
    static class ParsingContext {
        final List<Token> tokens;
        final Function<String, List<String>> macroResolver;
        int cursor = 0;
        /**
         * Stays -1 until the first failure is recorded.
         */
        int maxCursor = -1;
        final Set<String> expectedAtMaxCursor = new LinkedHashSet<>();
        ParseResult result = new ParseResult();
        String activeKeyword = "";
        /**
         * Greater than 0 while one occurrence of a repeated group is matched.
         */
        int repeatDepth = 0;

        ParsingContext(List<Token> tokens, Function<String, List<String>> macroResolver) {
            this.tokens = tokens;
            this.macroResolver = macroResolver;
        }

        /**
         * Keeps only the expectations at the farthest cursor reached. A LinkedHashSet keeps them
         * in first-seen order and drops duplicates.
         */
        void registerFailure(String expected) {
            if (cursor > maxCursor) {
                maxCursor = cursor;
                expectedAtMaxCursor.clear();
                expectedAtMaxCursor.add(expected);
            } else if (cursor == maxCursor) {
                expectedAtMaxCursor.add(expected);
            }
        }

        /**
         * True at an EOF token or past the last token; otherwise records EOF as expected here.
         */
        boolean matchEnd() {
            if (cursor >= tokens.size() || tokens.get(cursor).type() == TokenType.EOF) return true;
            registerFailure("EOF (End Of Command)");
            return false;
        }
    }
}

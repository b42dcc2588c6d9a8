/*
 * Turns a syntax definition string into a tree of syntax nodes. compile trims the text and passes
 * it to parseGroup, which splits top-level '|' alternatives in parseAlternatives and turns each
 * branch into a sequence through parseSequence. parseSequence recurses into parseGroup for every
 * bracketed or braced section. Square brackets produce optional groups, while braces and the root
 * produce required groups. A trailing '...' marks the node before it as repeatable, and any
 * malformed definition raises DslDefinitionException.
 */
package ch.selvomex.intuitivedsl.grammar;

import ch.selvomex.intuitivedsl.exception.DslDefinitionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles a syntax string (e.g., "START SYSTEM <name> [FOR <dur>]")
 * into a tree of SyntaxNodes (AST).
 */
public class GrammarCompiler {

    /**
     * Each of these characters becomes its own delimiter node and also ends a word; the space
     * never becomes a delimiter, because whitespace is skipped before this set is checked.
     */
    private static final String STRUCTURAL_DELIMITERS = "().,;:?!-+/ *@";

    /**
     * Compiles the given syntax definition into a root GroupNode.
     */
    public GroupNode compile(String syntax) {
        if (syntax == null || syntax.trim().isEmpty()) {
            throw new DslDefinitionException("Syntax cannot be empty");
        }

        // The root is always a required, non-repeatable group, so one of its top-level
        // alternatives must match.
        return parseGroup(syntax.trim(), GroupType.REQUIRED);
    }

    private GroupNode parseGroup(String content, GroupType type) {
        List<SyntaxNode> alternatives = parseAlternatives(content);
        return new GroupNode(type, alternatives, false);
    }
    private List<SyntaxNode> parseAlternatives(String inner) {
        List<SyntaxNode> alternatives = new ArrayList<>();
        // One depth counts '[' and '{' together, so a '|' inside any nested group is left for the
        // recursive call on that group; "A [B | C] | D" splits into "A [B | C]" and "D".
        int depth = 0;
        StringBuilder currentAlt = new StringBuilder();

        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);

            if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            }

            if (c == '|' && depth == 0) {
                // Alternative boundary found
                String branch = currentAlt.toString().trim();
                // Adjacent or leading bars such as "A | | B" or "| A" leave an empty branch and
                // are rejected.
                if (branch.isEmpty()) {
                    throw new DslDefinitionException("Empty alternative branch detected");
                }
                alternatives.add(parseSequence(branch));
                currentAlt.setLength(0);
            } else {
                currentAlt.append(c);
            }
        }

        // Negative depth is caught too, e.g. "A ]" ends at -1.
        if (depth != 0) {
            throw new DslDefinitionException("Mismatched brackets/braces. Expected '}' or ']'");
        }

        // Handle the final alternative branch
        String last = currentAlt.toString().trim();
        // A trailing bar such as "A |" leaves an empty last branch after an earlier one and is
        // rejected.
        if (!last.isEmpty()) {
            alternatives.add(parseSequence(last));
        } else if (!alternatives.isEmpty()) {
            throw new DslDefinitionException("Empty alternative branch detected at the end");
        }

        return alternatives;
    }

    /**
     * The checks run in a fixed order: brackets, then '...', then delimiters, then macros, then
     * words. '...' has to be tested before the delimiter set, which contains '.', or it would
     * become three dots.
     */
    private AlternativeNode parseSequence(String sequence) {
        List<SyntaxNode> nodes = new ArrayList<>();
        int i = 0;

        while (i < sequence.length()) {
            char c = sequence.charAt(i);

            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }

            if (c == '[') {
                // findClosing counts only the same bracket kind, and the group is parsed from the
                // text between the brackets with the closing bracket dropped.
                int end = findClosing(sequence, i, '[', ']');
                String inner = sequence.substring(i + 1, end).trim();
                if (inner.isEmpty()) {
                    throw new DslDefinitionException("Empty optional group '[]' detected");
                }
                nodes.add(parseGroup(inner, GroupType.OPTIONAL));
                i = end + 1;
                continue;
            }

            if (c == '{') {
                int end = findClosing(sequence, i, '{', '}');
                String inner = sequence.substring(i + 1, end).trim();
                if (inner.isEmpty()) {
                    throw new DslDefinitionException("Empty required group '{}' detected");
                }
                nodes.add(parseGroup(inner, GroupType.REQUIRED));
                i = end + 1;
                continue;
            }

            if (sequence.startsWith("...", i)) {
                if (nodes.isEmpty())
                    throw new DslDefinitionException("Operator '...' needs a preceding node");
                // The node just built is replaced by a repeatable copy, e.g. "<tag>..." gives a
                // repeatable macro and "[, <x>]..." a repeatable optional group.
                SyntaxNode last = nodes.remove(nodes.size() - 1);
                nodes.add(makeRepeatable(last));
                i += 3;
                continue;
            }

            if (STRUCTURAL_DELIMITERS.indexOf(c) != -1) {
                nodes.add(new DelimiterNode(String.valueOf(c), false));
                i++;
                continue;
            }

            if (sequence.startsWith("${", i)) {
                // The first '}' closes the macro; macro names cannot nest braces.
                int end = sequence.indexOf('}', i);
                if (end == -1) throw new DslDefinitionException("Unclosed macro ${");
                String mName = sequence.substring(i + 2, end).trim();
                if (mName.isEmpty()) {
                    throw new DslDefinitionException("Empty macro name '${}' detected");
                }
                nodes.add(new MacroNode(mName, false));
                i = end + 1;
                continue;
            }

            if (c == '<') {
                int end = sequence.indexOf('>', i);
                if (end == -1) throw new DslDefinitionException("Unclosed macro <");
                String mName = sequence.substring(i + 1, end).trim();
                if (mName.isEmpty()) {
                    throw new DslDefinitionException("Empty legacy macro name '<>' detected");
                }
                nodes.add(new MacroNode(mName, false));
                i = end + 1;
                continue;
            }

            // Word characters run until whitespace, a bracket, '|', a quote, '.', a delimiter,
            // "${" or '<'; a lone quote matches none of the branches above, so it yields an empty
            // word and is skipped.
            StringBuilder word = new StringBuilder();
            while (i < sequence.length()) {
                char w = sequence.charAt(i);
                if (Character.isWhitespace(w) ||
                        "[]{}|'.".indexOf(w) != -1 ||
                        STRUCTURAL_DELIMITERS.indexOf(w) != -1 ||
                        sequence.startsWith("${", i) || w == '<') {
                    break;
                }
                word.append(w);
                i++;
            }

            String s = word.toString();
            if (s.isEmpty()) {
                // If we couldn't build a word but also didn't hit a structural delimiter, advance 1.
                i++;
                continue;
            }

            // Consecutive non-repeatable keywords merge into one node, so "START SYSTEM" becomes
            // the single keyword "START SYSTEM". The merge happens before any '...' is seen, so
            // "START SYSTEM..." repeats the whole phrase.
            if (isKeyword(s)) {
                if (!nodes.isEmpty() && nodes.get(nodes.size() - 1) instanceof KeywordNode prev && !prev.isRepeatable()) {
                    nodes.set(nodes.size() - 1, new KeywordNode(prev.word() + " " + s, false));
                } else {
                    nodes.add(new KeywordNode(s, false));
                }
            } else {
                // Any word that is not a keyword becomes a parameter, e.g. "name", "Mixed" or
                // "42".
                nodes.add(new ParameterNode(s, false));
            }
        }
        return new AlternativeNode(nodes, false);
    }

    /**
     * start must point at the opening character, so depth reaches 1 at once and the index where it
     * falls back to 0 is returned; for "[A [B]]" starting at 0 that is the last index.
     */
    private int findClosing(String str, int start, char open, char close) {
        int depth = 0;
        for (int i = start; i < str.length(); i++) {
            if (str.charAt(i) == open) depth++;
            else if (str.charAt(i) == close) depth--;
            if (depth == 0) return i;
        }
        throw new DslDefinitionException("Expected closing '" + close + "'");
    }

    private boolean isKeyword(String v) {
        // A word is a keyword when uppercasing leaves it unchanged and it is not all digits, so
        // "FOR" and "A1" are keywords but "42" is not.
        return v.equals(v.toUpperCase()) && !v.matches("\\d+");
    }

    /**
     * Each node kind is rebuilt with the same contents and the repeat flag set.
     */
    private SyntaxNode makeRepeatable(SyntaxNode n) {
        if (n instanceof ParameterNode p) return new ParameterNode(p.name(), true);
        if (n instanceof GroupNode g) return new GroupNode(g.type(), g.children(), true);
        if (n instanceof KeywordNode k) return new KeywordNode(k.word(), true);
        if (n instanceof AlternativeNode a) return new AlternativeNode(a.children(), true);
        if (n instanceof DelimiterNode d) return new DelimiterNode(d.value(), true);
        if (n instanceof MacroNode m) return new MacroNode(m.macroName(), true);
        throw new DslDefinitionException("Repeatable not supported for " + n.getClass().getSimpleName());
    }
}

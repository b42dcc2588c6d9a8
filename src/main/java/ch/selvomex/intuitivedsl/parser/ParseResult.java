package ch.selvomex.intuitivedsl.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the parameters and keywords bound during a parse.
 * copy() takes an independent snapshot of the current state.
 */
public class ParseResult {

    /**
     * A parameter binding: what matched, and what value was bound to which parameter.
     */
    public record BoundParameter(String name, String context, String value) {}

    /**
     * Each instance owns its lists. copy() makes new ones, so later additions to one result never
     * reach the other.
     */
    private final List<BoundParameter> parameters;
    private final List<String> keywords;

    /**
     * Create an empty result
     */
    public ParseResult() {
        this.parameters = new ArrayList<>();
        this.keywords = new ArrayList<>();
    }

    /**
     * Create a result from copies of the given lists
     */
    private ParseResult(List<BoundParameter> parameters, List<String> keywords) {
        this.parameters = new ArrayList<>(parameters);
        this.keywords = new ArrayList<>(keywords);
    }

    /**
     * Create a snapshot copy of this result
     */
    public ParseResult copy() {
        return new ParseResult(parameters, keywords);
    }

    /**
     * Add a parameter binding
     */
    public void addParameter(String name, String context, String value) {
        parameters.add(new BoundParameter(name, context, value));
    }

    /**
     * Add a matched keyword
     */
    public void addKeyword(String keyword) {
        // Keywords are stored upper-cased so hasKeyword ignores case. A null keyword throws
        // NullPointerException.
        keywords.add(keyword.toUpperCase());
    }

    public List<BoundParameter> getParameters() {
        // This is a read-only view and still shows later additions.
        return Collections.unmodifiableList(parameters);
    }

    public List<String> getKeywords() {
        return Collections.unmodifiableList(keywords);
    }

    public boolean hasKeyword(String keyword) {
        return keywords.contains(keyword.toUpperCase());
    }

    /**
     * Always reports success
     */
    public boolean isSuccess() {
        return true;
    }
}

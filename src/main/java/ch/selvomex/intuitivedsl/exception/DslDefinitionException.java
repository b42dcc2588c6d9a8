package ch.selvomex.intuitivedsl.exception;

/**
 * Exception thrown when there is an error in the DSL definition itself
 * (e.g., invalid syntax pattern, unclosed brackets in definition).
 */
public class DslDefinitionException extends RuntimeException {
    /**
     * Thrown by GrammarCompiler when a syntax definition cannot be compiled into nodes.
     */
    public DslDefinitionException(String message) {
        super(message);
    }

    public DslDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }
}

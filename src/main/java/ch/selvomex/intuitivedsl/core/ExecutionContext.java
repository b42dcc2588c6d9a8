package ch.selvomex.intuitivedsl.core;

/**
 * The caller's object passed to {@link IntuitiveDslEngine#execute}. It is handed unchanged to
 * commands that define a public run(ExecutionContext) instead of implementing Runnable.
 */
public class ExecutionContext {
}

package ch.selvomex.intuitivedsl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a DSL command that can be executed by the engine.
 * Commands must implement Runnable or define a public run(ExecutionContext) method.
 * The engine automatically instantiates them, binds fields marked with @Bind,
 * and triggers execution.
 * Example:
 * <pre>
 * @DslCommand(name = "read", syntax = "READ [value]")
 * class ReadCommand implements Runnable {
 * @Bind("value") int id;
 * public void run() { System.out.println("Reading " + id); }
 * }
 * </pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DslCommand {
    /**
     * The logical name of the command.
     */
    String name();

    /**
     * The syntax grammar string used to match user input.
     */
    String syntax();
}

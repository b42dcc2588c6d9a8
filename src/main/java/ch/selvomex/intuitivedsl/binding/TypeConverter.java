/*
 * Turns one raw parameter string into a target type; any exception thrown aborts the whole
 * binding.
 */
package ch.selvomex.intuitivedsl.binding;

@FunctionalInterface
public interface TypeConverter<T> {
    T convert(String input) throws Exception;
}

/*
 * Single-method sink for diagnostic text, so a method reference can implement it.
 */
package snitch.utils.logging;

/**
 * Writes messages under one name.
 */
public interface Logger {
    void verbose(String message);
}

/*
 * Adapts a named java.util.logging logger to the one-method Logger interface.
 */
package snitch.utils.logging;

/**
 * Gives loggers that write through java.util.logging; verbose messages go at FINE, so they are
 * silent unless the logging configuration lowers the level.
 */
public final class SnitchLogger {
    private SnitchLogger() {
    }

    public static Logger getLogger(String name) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        // Each verbose call becomes one record carrying exactly the given text.
        return logger::fine;
    }
}

/*
 * Verifies that a verbose message reaches java.util.logging as a single FINE record that keeps the
 * logger name and the text.
 */
package snitch.utils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class SnitchLoggerTest {
    @Test
    void verboseReachesJavaLoggingAtFine() {
        List<LogRecord> records = new ArrayList<>();
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("snitch-test");
        // Level ALL lets the FINE record through whatever the logging configuration says.
        julLogger.setLevel(Level.ALL);
        // The filter captures every record, and because ArrayList.add returns true, records still
        // pass on to handlers.
        julLogger.setFilter(records::add);

        SnitchLogger.getLogger("snitch-test").verbose("Defining class <A>");

        assertEquals(1, records.size());
        assertEquals(Level.FINE, records.get(0).getLevel());
        assertEquals("snitch-test", records.get(0).getLoggerName());
        assertEquals("Defining class <A>", records.get(0).getMessage());
    }
}

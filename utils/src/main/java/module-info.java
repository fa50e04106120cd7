/**
 * Logging shared by the snitch modules.
 */
module snitch.utils {
    // Needed because SnitchLogger hands each logger to java.util.logging.
    requires java.logging;

    exports snitch.utils.logging;
}

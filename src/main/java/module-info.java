/**
 * Exports the class loader package; needs snitch.utils for logging.
 */
module snitch.monitor.classloaders {
    requires snitch.utils;

    exports snitch.monitor.classloaders;
}

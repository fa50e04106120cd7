/*
 * Defines classes from bytecode in a single-use loader and sends name lookups, including those for
 * its classes' references, to the lookup loader; its record of defined names tells the owner when
 * a fresh loader is needed.
 */
package snitch.monitor.classloaders;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import snitch.utils.logging.Logger;
import snitch.utils.logging.SnitchLogger;

class DisposableClassLoader extends RestrictedClassLoader {
    /**
     * Shared counter giving each instance a distinct name suffix, from 0 upward.
     */
    private static final AtomicInteger id = new AtomicInteger();
    private final Logger logger = SnitchLogger.getLogger(super.getName());
    private final ClassLoader lookup;
    private final Set<String> definedNames;


    DisposableClassLoader(ClassLoader lookup) {
        super(DisposableClassLoader.class.getSimpleName() + id.getAndIncrement(), null);
        this.lookup = lookup;
        this.definedNames = new HashSet<>();
    }

    public Class<?> defineClass(String classname, byte[] bytecode) {
        logger.verbose("Defining class <" + classname + ">");

        definedNames.add(classname);
        try {
            // Failures, such as defining a recorded name twice, are rethrown wrapped in an Error;
            // the name stays recorded.
            return super.defineClass(classname, bytecode, 0, bytecode.length);
        } catch (Throwable t) {
            throw new Error(t);
        }
    }

    public boolean hasDefined(String classname) {
        return definedNames.contains(classname);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return lookup.loadClass(name);
    }
}

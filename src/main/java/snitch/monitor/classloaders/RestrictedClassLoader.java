/*
 * Common abstract base for this package's loaders; it only passes its three constructors through
 * to ClassLoader.
 */
package snitch.monitor.classloaders;

public abstract class RestrictedClassLoader extends ClassLoader {
    public RestrictedClassLoader() {
        super();
    }

    public RestrictedClassLoader(String name, ClassLoader parent) {
        super(name, parent);
    }

    public RestrictedClassLoader(ClassLoader parent) {
        super(parent);
    }
}

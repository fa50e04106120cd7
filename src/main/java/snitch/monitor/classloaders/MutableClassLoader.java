/*
 * Abstract contract for loaders whose classes can change after creation: bytecode can be added or
 * replaced and callbacks registered per class name, and the ClassLoader return types let
 * implementations narrow them for chaining.
 */
package snitch.monitor.classloaders;

abstract class MutableClassLoader extends RestrictedClassLoader {
    @SuppressWarnings("UnusedReturnValue")
    public abstract ClassLoader addNewClass(String classname, byte[] bytecode);

    public abstract ClassLoader overwriteClass(String classname, byte[] bytecode);

    public abstract long registerListener(String triggerClass, Runnable callback);


    public MutableClassLoader(String name, ClassLoader parent) {
        super(name, parent);
    }

    public MutableClassLoader(ClassLoader parent) {
        super(parent);
    }

    public MutableClassLoader() {
        super();
    }
}

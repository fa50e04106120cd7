/*
 * Lets a chosen parent loader see the shared SnitchClassLoader cache: registered classes are
 * served first, other names go to the parent, and registration and listener calls change the same
 * shared state.
 */
package snitch.monitor.classloaders;

public class AdHocClassLoader extends MutableClassLoader {
    private static final String AD_HOC_CLASSLOADER_NAME_PREFIX = "adHoc$";

    private final SnitchClassLoader snitchLoader;


    AdHocClassLoader(SnitchClassLoader snitchLoader, ClassLoader parent) {
        // A null parent throws here, since its name forms this loader's name.
        super(AD_HOC_CLASSLOADER_NAME_PREFIX + parent.getName(), parent);
        this.snitchLoader = snitchLoader;
    }

    @Override
    public AdHocClassLoader addNewClass(String classname, byte[] bytecode) {
        snitchLoader.addNewClass(classname, bytecode);
        return this;
    }

    @Override
    public AdHocClassLoader overwriteClass(String classname, byte[] bytecode) {
        snitchLoader.overwriteClass(classname, bytecode);
        return this;
    }

    @Override
    public long registerListener(String triggerClass, Runnable callback) {
        return snitchLoader.registerListener(triggerClass, callback);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> c;
        // Cached classes come from a DisposableClassLoader, so their own references resolve
        // through the SnitchClassLoader, not this parent.
        return (c = snitchLoader.findClassInCache(name)) == null ?
                super.loadClass(name) : // delegate any other class to the parent
                c;
    }
}

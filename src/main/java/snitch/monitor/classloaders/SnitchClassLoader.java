/*
 * Holds registered bytecode by class name and defines each class lazily on its first lookup,
 * moving it from unloaded to loaded. Definitions go into DisposableClassLoader instances that look
 * names up back here, so overwriting a loaded class gives a new Class on the next lookup and runs
 * that name's listeners. Unregistered names go to the system class loader.
 */
package snitch.monitor.classloaders;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import snitch.utils.logging.Logger;
import snitch.utils.logging.SnitchLogger;

public class SnitchClassLoader extends MutableClassLoader {
    private static final String CLASS_LOADER_NAME = "Snitch-Classloader";

    /**
     * The one shared instance; getMutableInstance exposes the mutation methods, getInstance only
     * the ClassLoader type.
     */
    private static final SnitchClassLoader instance = new SnitchClassLoader();
    public static SnitchClassLoader getMutableInstance() {
        return instance;
    }
    public static ClassLoader getInstance() {
        return instance;
    }



    private final Logger logger;
    private DisposableClassLoader activeClassLoader;

    private final Map<ClassLoader, AdHocClassLoader> adHocClassLoaders;
    /**
     * Bytecode registered but not yet defined; an entry moves to loaded on first lookup.
     */
    private final Map<String, byte[]> unloaded;
    private final Map<String, Class<?>> loaded;
    private final Map<String, List<Runnable>> listeners;

    /**
     * Next listener id, shared by all class names and starting at 0.
     */
    private int callbackCount;


    public SnitchClassLoader() {
        super(CLASS_LOADER_NAME, ClassLoader.getSystemClassLoader());
        this.logger = SnitchLogger.getLogger(CLASS_LOADER_NAME);


        this.activeClassLoader = new DisposableClassLoader(this);

        adHocClassLoaders = new HashMap<>();
        unloaded = new HashMap<>();
        loaded = new HashMap<>();
        listeners = new HashMap<>();
        callbackCount = 0;
    }

    private List<Runnable> listenersOf(String classname) {
        List<Runnable> classListeners;
        // Creates an empty list on first use, so even signalling a name with no listeners adds an
        // entry.
        if ((classListeners = listeners.get(classname)) == null) {
            listeners.put(classname, classListeners = new LinkedList<>());
        }
        return classListeners;
    }

    private void signalListeners(String classname) {
        for (Runnable callback : listenersOf(classname)) {
            callback.run();
        }
    }

    @Override
    public synchronized SnitchClassLoader addNewClass(String classname, byte[] bytecode) {
        logger.verbose("Registering class <" + classname + ">");

        // A name still pending or already defined can't be registered again; overwriteClass is the
        // way to replace it.
        if (unloaded.containsKey(classname) || loaded.containsKey(classname)) {
            throw new IllegalStateException();
        }

        unloaded.put(classname, bytecode);
        return this;
    }

    @Override
    public synchronized ClassLoader overwriteClass(String classname, byte[] bytecode) {
        unloaded.remove(classname);
        // Overwriting a pending-only name drops its old bytes and re-registers it; overwriting a
        // loaded name stores the new bytes and runs the listeners, which execute while this lock
        // is held.
        if (loaded.remove(classname) == null) {
            return addNewClass(classname, bytecode);
        }

        logger.verbose("Overwriting class <" + classname + ">");

        unloaded.put(classname, bytecode);
        signalListeners(classname);
        return this;
    }

    @Override
    public synchronized long registerListener(String triggerClass, Runnable callback) {
        listenersOf(triggerClass).add(callback);
        return callbackCount++;
    }

    public synchronized AdHocClassLoader adHocLoaderOf(ClassLoader classLoader) {
        AdHocClassLoader adHoc;
        // One AdHocClassLoader per distinct loader key, created on first request and reused
        // afterwards.
        if ((adHoc = adHocClassLoaders.get(classLoader)) == null) {
            adHocClassLoaders.put(classLoader, adHoc = new AdHocClassLoader(this, classLoader));
        }
        return adHoc;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Registered names are checked before the parent, so they shadow classes the system loader
        // could supply.
        Class<?> c = loaded.containsKey(name) ? loaded.get(name) : findClass(name);
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        logger.verbose("Resolving class <" + name + ">");

        Class<?> c;
        return (c = findClassInCache(name)) == null ?
                getParent().loadClass(name) :
                c;
    }

    synchronized Class<?> findClassInCache(String name) {
        if (loaded.containsKey(name))
            return loaded.get(name);

        if (unloaded.containsKey(name))
            return defineClass(name);

        return null;
    }

    private synchronized Class<?> defineClass(String classname) {
        Class<?> c;

        // The bytecode leaves unloaded before definition, so a failing definition leaves the name
        // in neither map.
        loaded.put(classname, c = defineClass(classname, unloaded.remove(classname)));
        return c;
    }

    // A class name can be defined only once per loader, so redefinitions go to a fresh one
    private synchronized Class<?> defineClass(String classname, byte[] bytecode) {
        // Only a clash replaces the loader; other classes keep sharing the current one, and
        // classes left in older loaders stay reachable through loaded.
        if (activeClassLoader.hasDefined(classname)) {
            activeClassLoader = new DisposableClassLoader(this);
        }

        return activeClassLoader.defineClass(classname, bytecode);
    }
}

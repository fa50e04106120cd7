/*
 * Checks SnitchClassLoader's contract using small nested fixtures whose compiled bytecode is read
 * back from the test classpath and registered under their own names. Each test gets a fresh
 * loader, except the first, which uses the process-wide mutable instance. The tests cover
 * definition in DisposableClassLoader instances, redefinition after overwrite, listener ids and
 * firing, fallback to the system loader, the ad hoc loader cache, refusal of duplicate names and
 * failure on invalid bytes.
 */
package snitch.monitor.classloaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SnitchClassLoaderTest {
    static class Base {
    }

    static class Derived extends Base {
    }

    static class Shared {
    }

    private static final String BASE = Base.class.getName();
    private static final String DERIVED = Derived.class.getName();

    /**
     * JUnit creates a new test instance per method by default, so every test starts with an empty
     * loader.
     */
    private final SnitchClassLoader loader = new SnitchClassLoader();
    /**
     * Records which listeners ran, in the order they ran.
     */
    private final List<String> fired = new ArrayList<>();

    /**
     * Maps a class to its resource path, e.g.
     * snitch.monitor.classloaders.SnitchClassLoaderTest$Base becomes
     * /snitch/monitor/classloaders/SnitchClassLoaderTest$Base.class.
     */
    private static byte[] bytecodeOf(Class<?> fixture) throws IOException {
        try (InputStream in = fixture.getResourceAsStream("/" + fixture.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns its argument so it can wrap a loadClass call, and uses the loader name as the
     * failure message.
     */
    private static Class<?> assertDefinedByDisposableLoader(Class<?> c) {
        assertTrue(c.getClassLoader().getName().startsWith("DisposableClassLoader"), c.getClassLoader().getName());
        return c;
    }

    @Test
    void registeredClassIsDefinedOnFirstLoad() throws Exception {
        // Shared is registered only here, because the shared instance keeps names across tests and
        // refuses a second registration.
        SnitchClassLoader shared = SnitchClassLoader.getMutableInstance();
        shared.addNewClass(Shared.class.getName(), bytecodeOf(Shared.class));

        Class<?> c = assertDefinedByDisposableLoader(shared.loadClass(Shared.class.getName()));
        // Loading through getInstance gives back the very Class the mutable instance defined.
        assertSame(c, SnitchClassLoader.getInstance().loadClass(Shared.class.getName()));
    }

    @Test
    void overwrittenClassIsDefinedAgainInAFreshLoader() throws Exception {
        loader.addNewClass(BASE, bytecodeOf(Base.class));
        Class<?> first = loader.loadClass(BASE);

        // Once a name is defined, overwriting it makes the next load define it again in a
        // different loader, and the earlier Class stays distinct.
        loader.overwriteClass(BASE, bytecodeOf(Base.class));
        Class<?> second = assertDefinedByDisposableLoader(loader.loadClass(BASE));

        assertNotSame(first, second);
        assertNotSame(first.getClassLoader(), second.getClassLoader());
    }

    @Test
    void listenersFireWhenTheirClassIsOverwritten() throws Exception {
        // Ids start at 0 on a fresh loader and go up by one with each registration.
        assertEquals(0, loader.registerListener(BASE, () -> fired.add(BASE)));
        assertEquals(1, loader.registerListener(DERIVED, () -> fired.add(DERIVED)));
        // addNewClass returns the loader, so the load can be chained; the load defines BASE, which
        // is what lets the overwrite fire.
        loader.addNewClass(BASE, bytecodeOf(Base.class)).loadClass(BASE);

        loader.overwriteClass(BASE, bytecodeOf(Base.class));

        assertEquals(List.of(BASE), fired);
    }

    @Test
    void listenersRegisteredFromSeveralThreadsGetDistinctIdsAndAllFire() throws Exception {
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        AtomicInteger runs = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 10_000; i++) {
                    // 4 threads times 10,000 registrations gives 40,000; any duplicate id would
                    // make the set smaller than that.
                    ids.add(loader.registerListener(BASE, runs::incrementAndGet));
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        loader.addNewClass(BASE, bytecodeOf(Base.class)).loadClass(BASE);

        loader.overwriteClass(BASE, bytecodeOf(Base.class));

        assertEquals(40_000, ids.size());
        // The single overwrite runs each registered listener exactly once.
        assertEquals(40_000, runs.get());
    }

    @Test
    void otherNamesComeFromTheSystemClassLoaderOrAreNotFound() throws Exception {
        // A name that was never registered is delegated to the system loader, which returns the
        // compiled fixture itself.
        assertSame(Base.class, loader.loadClass(BASE));
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("no.such.Name"));
        assertThrows(ClassNotFoundException.class,
                () -> loader.adHocLoaderOf(ClassLoader.getSystemClassLoader()).loadClass("no.such.Name"));
    }

    @Test
    void adHocLoaderLooksInTheCacheFirstThenAsksItsParent() throws Exception {
        ClassLoader parent = ClassLoader.getSystemClassLoader();
        AdHocClassLoader adHoc = loader.adHocLoaderOf(parent);
        // One AdHocClassLoader is cached per parent and named "adHoc$" plus the parent's name.
        assertSame(adHoc, loader.adHocLoaderOf(parent));
        assertEquals("adHoc$" + parent.getName(), adHoc.getName());

        adHoc.registerListener(BASE, () -> fired.add(BASE));
        adHoc.addNewClass(BASE, bytecodeOf(Base.class));
        Class<?> first = assertDefinedByDisposableLoader(adHoc.loadClass(BASE));
        // A class registered through the ad hoc loader is seen by the owning SnitchClassLoader as
        // the same Class.
        assertSame(first, loader.loadClass(BASE));
        // An unregistered name goes to the parent, which returns the classpath Derived.
        assertSame(Derived.class, adHoc.loadClass(DERIVED));

        adHoc.overwriteClass(BASE, bytecodeOf(Base.class));
        assertEquals(List.of(BASE), fired);
        assertNotSame(first, loader.loadClass(BASE));
    }

    @Test
    void aPendingOrDefinedNameIsRefused() throws Exception {
        byte[] bytecode = bytecodeOf(Base.class);
        loader.addNewClass(BASE, bytecode);
        assertThrows(IllegalStateException.class, () -> loader.addNewClass(BASE, bytecode));

        loader.loadClass(BASE);
        // The name is refused both while it is only pending and after it has been defined.
        assertThrows(IllegalStateException.class, () -> loader.addNewClass(BASE, bytecode));
    }

    @Test
    void overwritingANameNeverDefinedFiresNoListenerAndRegistersIt() throws Exception {
        loader.registerListener(BASE, () -> fired.add(BASE));

        // With nothing defined yet, overwriteClass acts as a plain registration and runs no
        // listener.
        loader.overwriteClass(BASE, bytecodeOf(Base.class));

        assertTrue(fired.isEmpty());
        assertDefinedByDisposableLoader(loader.loadClass(BASE));
    }

    @Test
    void registeredReferencesResolveToTheRegisteredClass() throws Exception {
        loader.addNewClass(BASE, bytecodeOf(Base.class)).addNewClass(DERIVED, bytecodeOf(Derived.class));

        Class<?> derived = assertDefinedByDisposableLoader(loader.loadClass(DERIVED));

        // The registered Derived resolves its superclass to the registered Base, not the classpath
        // copy.
        assertSame(loader.loadClass(BASE), derived.getSuperclass());
    }

    @Test
    void bytecodeThatCannotBeDefinedEndsInAnError() {
        loader.addNewClass(BASE, new byte[] {1, 2, 3});

        // addNewClass accepts any bytes; the failure shows only on loadClass, as an Error and not
        // a ClassNotFoundException.
        assertThrows(Error.class, () -> loader.loadClass(BASE));
    }
}

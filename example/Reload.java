/*
 * Loads a series of class files under one class name through the shared mutable SnitchClassLoader.
 * The first file is registered and each later one replaces it. After every step the class is
 * loaded and instantiated, so the defining loader's name and the new object's toString show which
 * version is live.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import snitch.monitor.classloaders.SnitchClassLoader;

/**
 * Registers a class from a .class file on the shared SnitchClassLoader, overwrites it with each
 * further file, and prints what each load gives.
 */
public class Reload {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Reload NAME FIRST.class [MORE.class ...]");
            System.exit(1);
        }
        String name = args[0];
        SnitchClassLoader loader = SnitchClassLoader.getMutableInstance();
        // The listener is registered before any file is read, so it is in place for every
        // overwrite that follows.
        loader.registerListener(name, () -> System.out.println("overwritten: " + name));

        for (int i = 1; i < args.length; i++) {
            byte[] bytecode = Files.readAllBytes(Path.of(args[i]));
            // addNewClass refuses a name that is pending or already defined, so only the first
            // file may use it.
            if (i == 1) {
                loader.addNewClass(name, bytecode);
            } else {
                loader.overwriteClass(name, bytecode);
            }
            // Loading here defines the current bytes; because of that, the next overwrite finds a
            // defined class and fires the listener.
            Class<?> c = loader.loadClass(name);
            System.out.println(c.getClassLoader().getName() + ": " + c.getDeclaredConstructor().newInstance());
        }
    }
}

/*
 * Stand-in for Fabric Loader's Knot class loader: loads the game, the stand-ins and the mod from
 * the class path itself (child first) and passes every class through the real Mixin transformer.
 * Only the JDK, this launcher, Mixin, ASM and com.google.* come from the parent loader.
 */
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class KnotClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "com.google.",
        "net.fabricmc.loader.impl.launch."
    };
    private final ClassLoader parent;
    private IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    KnotClassLoader(URL[] urls, ClassLoader parent) {
        super("knot", urls, null);
        this.parent = parent;
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static byte[] readClassBytes(String name) throws IOException {
        try (InputStream in = MixinServiceKnot.loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                if (parentFirst(name)) {
                    loaded = parent.loadClass(name);
                } else {
                    loaded = defineTransformed(name);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private Class<?> defineTransformed(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = readClassBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (transformer != null) {
            bytes = bytes == null ? transformer.generateClass(org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment(), name)
                    : transformer.transformClassBytes(name, name, bytes);
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    // Packages get no manifest titles or versions here, unlike Fabric's Knot,
                    // which takes them from the jar manifest.
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // Classes are defined without their jar's code source, unlike Fabric's Knot, which passes
        // each class's code source when defining it.
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : parent.getResource(name);
    }

    @Override
    public java.util.Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }
}

// Stand-in for LaunchWrapper's net.minecraft.launchwrapper.LaunchClassLoader (Minecraft 1.8.9): loads the game's and the mods'
// classes from its own sources, each through the registered class transformers in order; classes under an excluded prefix
// come from the parent, classes under a transformer exclusion are loaded unchanged. It logs which transformer changed which class.
package net.minecraft.launchwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LaunchClassLoader extends URLClassLoader {
    private static final Logger LOG = LogManager.getLogger("LaunchWrapper");

    private final ClassLoader parent = getClass().getClassLoader();
    private final List<IClassTransformer> transformers = new ArrayList<>();
    private final List<String> classLoaderExceptions = new ArrayList<>(List.of("java.", "sun.", "org.lwjgl.",
            "org.apache.logging.", "net.minecraft.launchwrapper."));
    /**
     * Minecraft's loader starts this list with library prefixes such as javax. and
     * org.objectweb.asm.; here it starts empty, so those classes go through the transformers.
     */
    private final List<String> transformerExceptions = new ArrayList<>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, null);
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOG.error("A critical problem occurred registering the transformer class " + transformerClassName, e);
        }
    }

    public List<IClassTransformer> getTransformers() {
        // Minecraft returns an unmodifiable view; this is the live list, so callers can add or
        // remove transformers through it.
        return transformers;
    }

    public void addClassLoaderExclusion(String toExclude) {
        classLoaderExceptions.add(toExclude);
    }

    public void addTransformerExclusion(String toExclude) {
        transformerExceptions.add(toExclude);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : classLoaderExceptions)
            if (name.startsWith(prefix)) return parent.loadClass(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    c = parent.loadClass(name);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) throw new ClassNotFoundException(name);
        URL source = null;
        for (URL url : getURLs())
            if (resource.toString().startsWith(url.toString()) || resource.toString().startsWith("jar:" + url + "!/")) source = url;
        byte[] bytes;
        try (InputStream in = resource.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        boolean excluded = false;
        for (String prefix : transformerExceptions) excluded |= name.startsWith(prefix);
        try {
            if (!excluded) bytes = runTransformers(name, bytes);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Transforming " + name + " failed", e);
            throw new ClassNotFoundException(name, e);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                // Minecraft reads the jar's manifest for the package and takes the entry's code
                // signers; here packages get no manifest data and classes no certificates.
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException definedMeanwhile) {
                // another thread defined it
            }
        }
        return defineClass(name, bytes, 0, bytes.length, new CodeSource(source, (Certificate[]) null));
    }

    /** The class's bytes through each transformer in order; names are not remapped, so name and transformed name agree. */
    private byte[] runTransformers(String name, byte[] bytes) {
        for (IClassTransformer transformer : transformers) {
            byte[] before = bytes;
            bytes = transformer.transform(name, name, bytes);
            if (!Arrays.equals(before, bytes)) LOG.info(transformer.getClass().getSimpleName() + " patched " + name);
        }
        return bytes;
    }
}

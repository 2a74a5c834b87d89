// Stand-in for the Fabric loader's class loader: loads the game's and the mods' classes from the class path itself (child first) and
// hands each one to the Mixin library's transformer, so the mixin configs that the mods' fabric.mod.json files name are applied as the
// classes load. The JDK, the Mixin library and ASM, logging, LWJGL, the test framework and this package come from the parent.
// The start (ClientStart.main) runs the game through it; tests make it the system class loader
// (-Djava.system.class.loader=net.fabricmc.loader.launch.knot.KnotClassLoader).
package net.fabricmc.loader.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class KnotClassLoader extends URLClassLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
        "org.objectweb.asm.", "org.slf4j.", "org.apache.logging.", "org.lwjgl.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
        "org.apache.maven.", "net.fabricmc.loader.launch.knot.");

    static { registerAsParallelCapable(); }

    private final List<String> configs = new ArrayList<>();
    private IMixinTransformer transformer;
    /** The one loader of this JVM, which the Mixin service reads classes from. */
    static KnotClassLoader instance;

    /** Over the class path of this JVM (with the entries a class-path jar's manifest names), for the given parent. */
    public KnotClassLoader(ClassLoader parent) {
        super(classPath(), parent);
        instance = this;
    }

    /** The class path's entries, as URLs. */
    private static URL[] classPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) try {
            File file = new File(entry);
            urls.add(file.toURI().toURL());
            if (file.isFile()) try (JarFile jar = new JarFile(file)) {
                String more = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Class-Path");
                if (more != null) for (String path : more.trim().split(" +")) urls.add(new URL(file.toURI().toURL(), path));
            }
        } catch (IOException e) {
            throw new IllegalStateException("class path entry " + entry, e);
        }
        return urls.toArray(new URL[0]);
    }

    /** The mixin configs applied (from each fabric.mod.json's "mixins"); the library starts on the first class this loader defines. */
    public synchronized List<String> mixinConfigs() {
        if (transformer == null) {
            MixinBootstrap.init();
            try {
                for (URL url : Collections.list(getResources("fabric.mod.json"))) try (InputStream in = url.openStream()) {
                    JsonElement mixins = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("mixins");
                    if (mixins != null) for (JsonElement config : mixins.getAsJsonArray())
                        configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            } catch (IOException e) {
                throw new IllegalStateException("reading fabric.mod.json", e);
            }
            configs.forEach(Mixins::addConfiguration);
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            transformer = ((MixinServiceKnot) MixinService.getService()).transformer();
        }
        return configs;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notOnClassPath) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes(name);
        if (bytes == null) throw new ClassNotFoundException(name);
        mixinConfigs();
        bytes = transformer.transformClassBytes(name, name, bytes);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) try {
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        } catch (IllegalArgumentException definedMeanwhile) {
            // another thread defined it
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class path's resources of this name, each once (the parent reads the same class path). */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Map<String, URL> all = new LinkedHashMap<>();
        for (URL url : Collections.list(findResources(name))) all.put(url.toString(), url);
        for (URL url : Collections.list(getParent().getResources(name))) all.putIfAbsent(url.toString(), url);
        return Collections.enumeration(all.values());
    }

    /** The class file's bytes as the class path holds them, or null. */
    byte[] classBytes(String name) throws ClassNotFoundException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) return null;
        try (InputStream in = resource.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** True once this loader has defined the class. */
    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }
}

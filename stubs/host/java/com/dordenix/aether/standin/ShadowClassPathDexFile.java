/*
 * The host's part of the plug-in scan. On a device DexFile lists the classes of the app's dex;
 * under Robolectric there is no dex, so this shadow lists the classes found on the class path
 * instead: directories, jars, and the jars named by their manifests' Class-Path.
 */
package com.dordenix.aether.standin;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowClassPathDexFile extends ShadowDexFile {

    /**
     * Unlike DexFile, which opens the named dex, this ignores the file name and loader, so
     * entries() gives the same class-path listing for every instance.
     */
    @Implementation
    protected void __constructor__(String fileName, ClassLoader loader,
            @ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) {
        // Nothing to open: entries() reads the class path.
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        Set<String> names = new TreeSet<>();
        Set<File> seen = new HashSet<>();
        Deque<File> pending = new ArrayDeque<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            pending.add(new File(path).getAbsoluteFile());
        }
        while (!pending.isEmpty()) {
            File file = pending.poll();
            if (!seen.add(file)) {
                continue;
            }
            if (file.isDirectory()) {
                listDirectory(file, "", names);
            } else if (file.isFile()) {
                try (JarFile jar = new JarFile(file)) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        addClass(entry.getName(), names);
                    }
                    Manifest manifest = jar.getManifest();
                    String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                    if (classPath != null) {
                        for (String ref : classPath.trim().split("\\s+")) {
                            pending.add(new File(file.getParentFile().toURI().resolve(URI.create(ref))));
                        }
                    }
                }
            }
        }
        return Collections.enumeration(names);
    }

    private static void listDirectory(File dir, String prefix, Set<String> names) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listDirectory(child, prefix + child.getName() + "/", names);
            } else {
                addClass(prefix + child.getName(), names);
            }
        }
    }

    private static void addClass(String path, Set<String> names) {
        if (path.endsWith(".class") && !path.startsWith("META-INF/") && !path.contains("-")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}

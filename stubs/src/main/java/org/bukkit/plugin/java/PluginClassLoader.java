// Stand-in of the Paper API for NorneNix: the class loader of a plug-in jar (parent: the server's class loader).
package org.bukkit.plugin.java;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    public PluginClassLoader(URL source, ClassLoader parent) {
        super(new URL[] {source}, parent);
    }

    /** A resource from the plug-in's own jar or directory only, or null. */
    public URL findOwnResource(String name) {
        return findResource(name);
    }
}

/*
 * Holds one mod's metadata: the id is fixed at construction, the rest stays assignable, and the
 * namespace and dependency sets keep insertion order.
 */
package dev.evtetro.scan;

import dev.evtetro.util.McVersion;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModInfo {
    public final String id;
    /**
     * Version and description start empty, so a mod given no version prints as, e.g., "Foo (foo
     * )".
     */
    public String name, version = "", description = "";
    public String loader;
    /** The mod's jar. */
    public String file;
    /** The Minecraft version the mod declares. */
    public McVersion minecraft;
    public final Set<String> namespaces = new LinkedHashSet<>();
    public final Set<String> depends = new LinkedHashSet<>();
    public final Set<String> requires = new LinkedHashSet<>();
    public String logoPath;

    public ModInfo(String id, String name, String loader, String file) {
        this.id = id; this.name = name; this.loader = loader; this.file = file;
    }

    @Override public String toString() { return name + " (" + id + " " + version + ")"; }
}

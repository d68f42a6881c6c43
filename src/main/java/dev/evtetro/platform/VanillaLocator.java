package dev.evtetro.platform;

import dev.evtetro.util.Log;
import dev.evtetro.util.McVersion;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Finds the JARs that carry vanilla Minecraft's data and the mod loader's data: through the
 * classloaders, under a launcher's {@code libraries/}, or in common launcher directories.
 */
public final class VanillaLocator {

    /** Files the vanilla JAR carries, under the paths they have had across versions. */
    private static final String[] PROBES = {
            "data/minecraft/recipe/stick.json", "data/minecraft/recipes/stick.json", "assets/minecraft/lang/en_us.json"
    };

    /** Tag files a mod loader's JAR carries, under the Forge and the common ({@code c}) namespaces. */
    private static final String[] LOADER_PROBES = {
            "data/forge/tags/items/ingots/iron.json",
            "data/forge/tags/item/ingots/iron.json",
            "data/c/tags/item/ingots/iron.json",
            "data/c/tags/items/ingots/iron.json",
            "data/c/tags/items/iron_ingots.json",
            "data/c/tags/item/buckets/lava.json",
    };

    private VanillaLocator() {}

    /**
     * JARs carrying a mod loader's tag data, found through the classloaders. JARs already in
     * {@code vanilla} and those under {@code modsDir} are left out.
     */
    public static List<Path> loaderDataFromClassLoader(Path modsDir, List<Path> vanilla) {
        // A LinkedHashSet keeps discovery order and drops a JAR that several loaders or probes
        // report.
        Set<Path> out = new LinkedHashSet<>();
        // Both sides are made absolute and normalized so the startsWith check compares path names.
        // A null modsDir excludes nothing.
        Path mods = modsDir == null ? null : modsDir.toAbsolutePath().normalize();
        for (ClassLoader cl : loaders()) {
            for (String probe : LOADER_PROBES) {
                try {
                    Enumeration<URL> urls = cl.getResources(probe);
                    while (urls.hasMoreElements()) {
                        Path p = containerOf(urls.nextElement(), probe);
                        // JARs under the mods folder are skipped
                        if (p != null
                                && !vanilla.contains(p)
                                && (mods == null || !p.toAbsolutePath().normalize().startsWith(mods))) out.add(p);
                    }
                } catch (Throwable t) { // a broken loader resource must not break the discovery
                    Log.debug("Loader probe " + probe + " failed: " + t);
                }
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * The Forge/NeoForge JAR of the installed version, under {@code libraries/} of a launcher's
     * directory. Only the first match, from the newest matching version, is returned.
     */
    public static List<Path> loaderJarsFromLibraries(Path instanceDir, McVersion version) {
        List<Path> out = new ArrayList<>();
        if (version == null) return out;
        String mc = version.toString();
        // NeoForge's version drops the leading "1." of the Minecraft version (1.21.1 -> 21.1.x),
        // whereas the Minecraft part of forge's version is always the game version.
        String neoPrefix = version.part(0) == 1 ? version.part(1) + "." + version.part(2) + "." : mc + ".";
        for (Path root : searchRoots(instanceDir)) {
            Path libs = root.resolve("libraries");
            if (!Files.isDirectory(libs)) continue;
            // Tried in order: NeoForge, then Forge, then NeoForge's forge-named artifact.
            Path jar = newestJar(libs.resolve("net/neoforged/neoforge"), neoPrefix);
            if (jar == null) jar = newestJar(libs.resolve("net/minecraftforge/forge"), mc + "-");
            if (jar == null) jar = newestJar(libs.resolve("net/neoforged/forge"), mc + "-");
            if (jar != null) {
                out.add(jar);
                // The first root with a match wins, and roots run from the instance folder
                // outward.
                return out;
            }
        }
        return out;
    }

    /**
     * The JAR of the newest version (by name) under {@code dir} whose directory starts with a prefix;
     * a "universal" JAR is preferred.
     */
    private static Path newestJar(Path dir, String versionPrefix) {
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> entries = Files.list(dir)) {
            // Names are compared as text, character by character, and the highest comes first.
            List<Path> versions = entries.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().startsWith(versionPrefix))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString())
                            .reversed())
                    .toList();
            for (Path v : versions) { // a version folder without JARs falls through to the next
                try (Stream<Path> jars = Files.list(v)) {
                    // Sorting makes the fallback pick deterministic: without a "universal" JAR,
                    // the alphabetically first JAR is returned.
                    List<Path> jarList = jars.filter(c -> c.toString().endsWith(".jar"))
                            .sorted()
                            .toList();
                    for (Path jar : jarList)
                        if (jar.getFileName().toString().contains("universal")) return jar;
                    if (!jarList.isEmpty()) return jarList.get(0);
                }
            }
            return null;
        } catch (IOException e) {
            Log.debug("Could not list " + dir + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Order is context loader (skipped when null), then this class's loader, then the system
     * loader. Callers dedupe what repeats.
     */
    private static List<ClassLoader> loaders() {
        List<ClassLoader> loaders = new ArrayList<>();
        if (Thread.currentThread().getContextClassLoader() != null)
            loaders.add(Thread.currentThread().getContextClassLoader());
        loaders.add(VanillaLocator.class.getClassLoader());
        loaders.add(ClassLoader.getSystemClassLoader());
        return loaders;
    }

    /** The instance folder and up to four of its parents, then the OS's standard .minecraft directory. */
    private static List<Path> searchRoots(Path instanceDir) {
        List<Path> roots = new ArrayList<>();
        Path abs = instanceDir.toAbsolutePath();
        int n = 0;
        // Collects the instance folder plus four parents, stopping early at the filesystem root.
        for (Path p = abs; p != null && n < 5; p = p.getParent(), n++) roots.add(p);
        String home = System.getProperty("user.home", "");
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appdata = System.getenv("APPDATA");
            // Without APPDATA, Windows gets no default root.
            if (appdata != null) roots.add(Paths.get(appdata, ".minecraft"));
        } else if (os.contains("mac")) roots.add(Paths.get(home, "Library", "Application Support", "minecraft"));
        else roots.add(Paths.get(home, ".minecraft"));
        return roots;
    }

    public static List<Path> fromClassLoader() {
        Set<Path> out = new LinkedHashSet<>();
        for (ClassLoader cl : loaders()) {
            for (String probe : PROBES) {
                try {
                    // getResource gives only the first match per loader, unlike the getResources
                    // walk for loader probes.
                    URL url = cl.getResource(probe);
                    if (url == null) continue;
                    Path p = containerOf(url, probe);
                    if (p != null) out.add(p);
                } catch (Throwable t) { // a broken resource must not break the discovery
                    Log.debug("Probe " + probe + " failed: " + t);
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** The JAR (or extracted folder) a resource URL lives in; null when it resolves to nothing readable. */
    static Path containerOf(URL url, String probe) {
        String proto = url.getProtocol();
        try {
            if (proto.equals("jar")) {
                URLConnection conn = url.openConnection();
                // Goes through a URI so percent-escapes in the outer JAR's file URL are decoded.
                if (conn instanceof JarURLConnection) return Paths.get(((JarURLConnection)
                                conn)
                        .getJarFileURL()
                        .toURI());
            }
            if (proto.equals("file")) {
                Path root = Paths.get(url.toURI());
                // Climbs one level per probe segment. For "data/minecraft/recipe/stick.json" that
                // is four levels, landing on the folder that holds data/.
                for (int i = 0; i < probe.split("/").length; i++) root = root.getParent();
                return root;
            }
            // other schemes: salvage a file path from the URL text
            String decoded = URLDecoder.decode(url.toString(), StandardCharsets.UTF_8);
            // Worked example: "union:/C:/x/a.jar%23123!/data/…" decodes, then cuts at "!/" to
            // "union:/C:/x/a.jar#123". Dropping "#123" and "union:" leaves "/C:/x/a.jar", which
            // becomes "C:/x/a.jar" below.
            int bang = decoded.indexOf("!/");
            String head = bang > 0 ? decoded.substring(0, bang) : decoded;
            int hash = head.lastIndexOf('#');
            if (hash > 0) head = head.substring(0, hash);
            // Only a lowercase scheme is stripped.
            head = head.replaceFirst("^[a-z]+:", "");
            if (head.startsWith("//")) head = head.substring(1);
            Path p = Paths.get(head.replaceFirst("^/([A-Za-z]:)", "$1"));
            // The salvaged text may name nothing on disk, so only an existing path is returned.
            return Files.exists(p) ? p : null;
        } catch (Exception e) { // URISyntaxException, FileSystemNotFoundException, ...
            Log.debug("Could not resolve " + url + ": " + e);
            return null;
        }
    }

    /**
     * Tries common install layouts under the search roots. Returns the first client JAR found,
     * else the server JAR under the instance's {@code libraries/}, else an empty list.
     */
    public static List<Path> fromLaunchers(Path instanceDir, McVersion version) {
        List<Path> out = new ArrayList<>();
        if (version == null) return out;
        String v = version.toString();
        List<Path> roots = searchRoots(instanceDir); // instance dir, up to four parents, OS home
        // Layouts are tried for each root in turn, so a nearer root beats an earlier layout.
        String[] relative = {
                "versions/" + v + "/" + v + ".jar",
                "libraries/com/mojang/minecraft/" + v + "/minecraft-" + v + "-client.jar",
                "Install/versions/" + v + "/" + v + ".jar",
                "meta/libraries/com/mojang/minecraft/" + v + "/minecraft-" + v + "-client.jar",
                ".minecraft/versions/" + v + "/" + v + ".jar",
        };
        for (Path r : roots)
            for (String rel : relative) {
                Path jar = r.resolve(rel);
                if (Files.isRegularFile(jar)) {
                    out.add(jar);
                    return out;
                }
            }
        // no client JAR: fall back to the server JAR a server install keeps under libraries/
        Path serverJar = instanceDir.resolve("libraries/net/minecraft/server/" + v + "/server-" + v + ".jar");
        if (Files.isRegularFile(serverJar)) out.add(serverJar);
        return out;
    }
}

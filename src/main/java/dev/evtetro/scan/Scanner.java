/*
 * Turns game, loader, mod and datapack sources into one shared PackData, with every jar, zip or
 * folder handled as its own container. Each entry passes through accept, which sorts it into a
 * Container's buckets without parsing it. process then applies those buckets to PackData in a
 * fixed order: mods and namespaces, lang, assets, tags, recipes, loot and worldgen, registry tags,
 * sounds, enchantments, guides, and nested jars last. Later containers overwrite or merge into
 * earlier results, so the order of the scan calls matters. Loot modifiers that name whole tables
 * are held back until finish, which must run after the last scan.
 */
package dev.evtetro.scan;

import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Builds a {@link PackData} from a game install, mods folder, or pack's export jars by scanning each container
 * once and classifying entries — lang, tags, recipes, item definitions, textures, worldgen, loot and more.
 */
public final class Scanner {

    /**
     * Picks how a container's mods are worked out: VANILLA always yields minecraft, while MOD and
     * DATAPACK read metadata and otherwise fall back to namespaces, with a folder labelled kubejs
     * special only as DATAPACK.
     */
    public enum Kind { VANILLA, MOD, DATAPACK }

    /** Namespaces that aren't real mods (the c: tag convention, loader shims). */
    private static final Set<String> SHARED_NAMESPACES =
        Set.of("c", "forge", "neoforge", "fabric", "common", "quilt", "minecraft");

    /** Nested jars inside a jar (jar-in-jar) are scanned up to this many levels deep. */
    private static final int MAX_NESTING = 2;

    /**
     * Shared result that every scan call of this instance writes into; callers hand it in and read
     * it back through data() or finish().
     */
    private final PackData data;

    public Scanner(PackData data) {
        this.data = data;
    }

    public PackData data() {
        return data;
    }

    /** Scans every jar in a mods folder, each as a mod container. */
    public void scanModsFolder(Path modsDir) {
        // A missing or non-directory path only logs a warning, so a pack with no mods folder still
        // scans the rest.
        if (!Files.isDirectory(modsDir)) {
            Log.warn("No mods folder at " + modsDir);
            return;
        }
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> s = Files.list(modsDir)) {
            // The suffix test ignores case, so ".JAR" also matches, and sorting fixes the order in
            // which jars overwrite each other's recipes, lang keys and namespace claims.
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                .filter(Files::isRegularFile)
                .sorted()
                .forEach(jars::add);
        } catch (IOException e) {
            Log.warn("Could not list " + modsDir + ": " + e.getMessage());
            return;
        }
        // Each jar is scanned and processed fully before the next, so later jars in sorted order
        // win on any id they share with earlier ones.
        for (Path jar : jars) scanArchive(jar, Kind.MOD);
    }

    /** Scans vanilla — a jar, or an extracted folder. */
    public void scanVanilla(Path jarOrDir) {
        // An extracted folder has no archive name to use, so it is labelled "minecraft"; readMods
        // ignores the label for VANILLA anyway.
        if (Files.isDirectory(jarOrDir)) scanDirectory(jarOrDir, "minecraft", Kind.VANILLA);
        else scanArchive(jarOrDir, Kind.VANILLA);
        // Set once the scan call returns.
        data.vanillaLoaded = true;
    }

    /** Scans a loader jar or folder as a mod container. */
    public void scanLoaderJar(Path jar) {
        // A folder is labelled with its own folder name, which becomes the fallback mod label when
        // no metadata names a mod.
        if (Files.isDirectory(jar)) scanDirectory(jar, jar.getFileName().toString(), Kind.MOD);
        else scanArchive(jar, Kind.MOD);
        Log.info("Read loader data from " + jar.getFileName());
    }

    /** Scans a datapack — a zip/jar, or an exploded folder. */
    public void scanDatapack(Path dirOrZip) {
        // A folder is labelled with its folder name; readMods uses that label as the datapack
        // mod's source and, for "kubejs", as its id.
        if (Files.isDirectory(dirOrZip)) scanDirectory(dirOrZip, dirOrZip.getFileName().toString(), Kind.DATAPACK);
        else scanArchive(dirOrZip, Kind.DATAPACK);
    }

    /** Scans the standard extra pack locations of an instance: kubejs/, datapacks/, openloader, paxi, etc. */
    public void scanPackExtras(Path instanceDir) {
        // KubeJS data + assets.
        Path kubejs = instanceDir.resolve("kubejs");
        // The kubejs folder is scanned as one datapack only when it has a data or assets
        // subfolder, so an instance with only scripts adds nothing.
        if (Files.isDirectory(kubejs.resolve("data")) || Files.isDirectory(kubejs.resolve("assets")))
            scanDirectory(kubejs, "kubejs", Kind.DATAPACK);
        // Datapack folders.
        String[] packFolders = {
            "datapacks",
            "global_packs/required_data",
            "global_packs/optional_data",
            "config/openloader/data",
            "config/openloader/packs",
            "config/paxi/datapacks"
        };
        // Each listed folder is optional; missing ones are skipped, and a listing failure on one
        // is logged without stopping the others.
        for (String f : packFolders) {
            Path dir = instanceDir.resolve(f);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                // An entry counts as a pack only if it is a folder with a data subfolder or a
                // .zip/.jar file, so stray files and asset-only folders are ignored; sorted order
                // keeps overrides repeatable.
                s.sorted().forEach(p -> {
                    String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (Files.isDirectory(p.resolve("data")) || n.endsWith(".zip") || n.endsWith(".jar"))
                        scanDatapack(p);
                });
            } catch (IOException e) {
                Log.warn("Could not list " + dir + ": " + e.getMessage());
            }
        }
    }

    /** Lightweight scan of a mods folder that only reads mod metadata. */
    public static List<ModInfo> peekMods(Path modsDir) {
        // Builds ModInfo entries from metadata alone, without touching PackData, so it can run
        // before any full scan; an absent mods folder gives an empty list.
        List<ModInfo> out = new ArrayList<>();
        if (!Files.isDirectory(modsDir)) return out;
        try (Stream<Path> s = Files.list(modsDir)) {
            // Iterating the stream through its iterator, rather than forEach, lets the loop body
            // call the IOException-throwing text helper inside an ordinary try block.
            for (Path jar : (Iterable<Path>)
                    s.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".jar"))::iterator) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    String manifest = text(zip, "META-INF/MANIFEST.MF");
                    String mv = ModMetadataReader.manifestVersion(manifest);
                    String label = jar.getFileName().toString();
                    String t;
                    // Only the first metadata file found is read, in the order neoforge, forge,
                    // quilt, fabric, the same precedence readMods uses; a jar with none adds
                    // nothing.
                    if ((t = text(zip, "META-INF/neoforge.mods.toml")) != null)
                        out.addAll(ModMetadataReader.toml(t, label, mv, "neoforge"));
                    else if ((t = text(zip, "META-INF/mods.toml")) != null)
                        out.addAll(ModMetadataReader.toml(t, label, mv, "forge"));
                    else if ((t = text(zip, "quilt.mod.json")) != null)
                        out.addAll(ModMetadataReader.quilt(t, label, mv));
                    else if ((t = text(zip, "fabric.mod.json")) != null)
                        out.addAll(ModMetadataReader.fabric(t, label, mv));
                } catch (IOException | RuntimeException e) {
                    // A broken jar is logged at debug level and skipped, so one bad file does not
                    // cut the list short.
                    Log.debug("Could not peek " + jar.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Log.debug("Could not list " + modsDir + ": " + e.getMessage());
        }
        return out;
    }

    /**
     * Returns the entry's contents as UTF-8 text, or null when the archive has no entry of that
     * name, which the callers use to test for presence.
     */
    private static String text(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return null;
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Finishes the pass: applies deferred table modifiers, marks minecraft as loaded, clears caches. */
    public PackData finish() {
        // Table modifiers: add the named tables' items to the modifier's targets.
        for (Object[] tm : tableModifiers) {
            // Each deferred modifier is {table names, blocks, entities, tables}; a named table
            // that was never read, or that held no items, adds nothing.
            for (Object t : (List<?>) tm[0]) {
                Set<String> items = lootTableItems.get(t);
                if (items == null || items.isEmpty()) continue;
                @SuppressWarnings("unchecked")  Set<String> b = (Set<String>) tm[1];
                @SuppressWarnings("unchecked")  Set<String> e = (Set<String>) tm[2];
                @SuppressWarnings("unchecked")  Set<String> ts = (Set<String>) tm[3];
                // The table's item set is copied so that addModified's addAll calls cannot share
                // or alter the set stored in lootTableItems.
                addModified(new LinkedHashSet<>(items), b, e, ts);
            }
        }
        // Clearing the list means a second finish call does not apply the same modifiers twice.
        tableModifiers.clear();
        // Added here as well as by the vanilla scan, so minecraft counts as loaded even when only
        // mods were scanned.
        data.loadedModIds.add("minecraft");
        // Runs last, after every direct write above, so any cached views of PackData are rebuilt
        // from the final state.
        data.invalidateCaches();
        return data;
    }

    /** Everything classified from one container (an archive or folder) in a single pass, processed afterwards. */
    private static final class Container {
        /**
         * Jar file name, folder name or nested jar name; shown in log messages and used as the
         * fallback mod source.
         */
        final String label;
        final Kind kind;
        /**
         * Metadata file path to its UTF-8 text; readMods looks up the mods.toml, quilt, fabric and
         * manifest entries here.
         */
        final Map<String, String> meta = new LinkedHashMap<>();
        final List<String[]> langFiles = new ArrayList<>();
        final List<String> itemDefs = new ArrayList<>();
        final List<String> itemModels = new ArrayList<>();
        final List<Object[]> recipeFiles = new ArrayList<>();         // {"ns:path", byte[], singular}
        final List<Object[]> tagFiles = new ArrayList<>();            // {"ns:path", byte[], singular}
        final List<Object[]> nested = new ArrayList<>();              // {name, byte[]} jar-in-jar
        final List<Object[]> naturalFiles = new ArrayList<>();        // {kind, "ns:path", byte[]}
        final List<Object[]> advFiles = new ArrayList<>();            // {"ns:path", byte[]}
        final List<Object[]> worldFiles = new ArrayList<>();          // {kind, "ns:path", byte[]}
        final List<Object[]> regTagFiles = new ArrayList<>();         // {registry, "ns:path", byte[]}
        final List<String[]> soundFiles = new ArrayList<>();          // {ns, sounds.json text}
        final List<Object[]> enchantFiles = new ArrayList<>();        // {"ns:path", byte[]}
        final List<Object[]> patchouliFiles = new ArrayList<>();       // {ns, subpath, byte[]}
        /**
         * Keyed "ns/subpath", so a file seen under both books/ and book/ with the same subpath
         * keeps only the later bytes.
         */
        final Map<String, byte[]> citadelFiles = new LinkedHashMap<>(); // ns/subpath, english-only
        final Set<String> dataNamespaces = new LinkedHashSet<>();
        final Set<String> assetNamespaces = new LinkedHashSet<>();
        /**
         * Keyed by full entry path such as "assets/ns/textures/item/x.png"; process copies these
         * into data.assets, replacing same-path assets of earlier containers.
         */
        final Map<String, PackData.Asset> assets = new LinkedHashMap<>();
        final Map<String, PackData.Asset> otherPngs = new LinkedHashMap<>();
        /**
         * At most one of archive and directory is set by the scan methods; a nested jar sets
         * neither, so its assets must be held as bytes.
         */
        Path archive;
        Path directory;

        Container(String label, Kind kind) {
            this.label = label;
            this.kind = kind;
        }
    }

    /** Reads one archive entry on demand. */
    private interface Bytes {
        /**
         * May read from an open archive, so it is called only while accept runs inside the scan's
         * try block.
         */
        byte[] get() throws IOException;
    }

    /** Sorts one entry into the container's buckets — bytes are captured lazily, read only if wanted. */
    private void accept(Container c, String name, Bytes bytes, int depth) throws IOException {
        // Directory entries in an archive end with "/" and carry no content.
        if (name.endsWith("/")) return;
        switch (name) {
            // Metadata is stored as text and not classified further, so a file such as
            // META-INF/MANIFEST.MF never reaches the PNG or asset checks.
            case "fabric.mod.json", "quilt.mod.json", "META-INF/mods.toml", "META-INF/neoforge.mods.toml",
                 "META-INF/MANIFEST.MF" -> {
                c.meta.put(name, new String(bytes.get(), StandardCharsets.UTF_8));
                return;
            }
            default -> {
            }
        }
        // Jars nested inside this jar (jar-in-jar) are scanned after the outer jar's own entries.
        if (name.startsWith("META-INF/jars/") || name.startsWith("META-INF/jarjar/")) {
            // Depth counts nesting: the outer scan passes 0 and each nested scan one more, so with
            // MAX_NESTING 2 jars at depth 0 and 1 keep their inner jars, and a jar at depth 2
            // drops its own; non-jar files in these folders are ignored.
            if (depth < MAX_NESTING && name.endsWith(".jar")) c.nested.add(new Object[] {name, bytes.get()});
            return;
        }
        // PNGs outside the asset textures (such as mod logos) are kept apart from the texture assets.
        if (name.endsWith(".png")
            && !name.startsWith("data/")
            && !(name.startsWith("assets/") && name.contains("/textures/")))
            c.otherPngs.put(name,
                c.archive != null ? PackData.Asset.inArchive(c.archive, name)
                : c.directory != null ? PackData.Asset.inFolder(c.directory.resolve(name))
                : PackData.Asset.ofBytes(bytes.get()));
        // The PNG check does not return, so a PNG under assets/ but outside textures/ is recorded
        // as an other-PNG and still passes through the asset branch here.
        if (name.startsWith("assets/")) {
            // Searching from index 7 skips "assets/"; for "assets/mymod/lang/en_us.json" s1 lands
            // on the slash after "mymod", giving ns "mymod" and rest "lang/en_us.json". A file
            // directly under assets/ has no second slash and is dropped.
            int s1 = name.indexOf('/', 7);
            if (s1 < 0) return;
            String ns = name.substring(7, s1);
            c.assetNamespaces.add(ns);
            String rest = name.substring(s1 + 1);
            if (((rest.startsWith("models/") || rest.startsWith("items/") || rest.startsWith("geo/"))
                        && rest.endsWith(".json")) ||
                (rest.startsWith("models/") && (rest.endsWith(".obj") || rest.endsWith(".mtl"))) ||
                (rest.startsWith("textures/") && rest.endsWith(".png"))) {
                // For archives and folders only a reference is stored and bytes.get() is never
                // called, so texture and model contents are not read during the scan; only nested
                // jars load them into memory.
                c.assets.put(name,
                    c.archive != null ? PackData.Asset.inArchive(c.archive, name)
                    : c.directory != null ? PackData.Asset.inFolder(c.directory.resolve(name))
                    : PackData.Asset.ofBytes(bytes.get()));
            }
            // Only English lang files are kept, so every lang key PackData holds comes from en_us.
            if (rest.equals("lang/en_us.json")) {
                c.langFiles.add(new String[] {ns, new String(bytes.get(), StandardCharsets.UTF_8)});
            } else if (rest.startsWith("items/") && rest.endsWith(".json")) {
                // Offsets 6 and 5 strip "items/" and ".json": "items/ruby.json" in namespace mymod
                // yields "mymod:ruby".
                c.itemDefs.add(ns + ":" + rest.substring(6, rest.length() - 5));
            } else if (rest.startsWith("models/item/") && rest.endsWith(".json")) {
                // Offset 12 strips "models/item/": "models/item/tools/axe.json" yields
                // "ns:tools/axe".
                c.itemModels.add(ns + ":" + rest.substring(12, rest.length() - 5));
            } else if (rest.equals("sounds.json")) {
                c.soundFiles.add(new String[] {ns, new String(bytes.get(), StandardCharsets.UTF_8)});
            } else if (rest.startsWith("patchouli_books/") && isEnglishPatchouli(rest)) {
                // Offset 16 strips "patchouli_books/", leaving "<book>/..." for the guide reader.
                c.patchouliFiles.add(new Object[] {ns, rest.substring(16), bytes.get()});
            } else if (rest.startsWith("books/") && isCitadelFile(rest.substring(6))) {
                // Both books/ and book/ folders feed the same map, stripped to the path under the
                // folder and prefixed with the namespace.
                c.citadelFiles.put(ns + "/" + rest.substring(6), bytes.get());
            } else if (rest.startsWith("book/") && isCitadelFile(rest.substring(5))) {
                c.citadelFiles.put(ns + "/" + rest.substring(5), bytes.get());
            }
        } else if (name.startsWith("data/")) {
            // Offset 5 skips "data/"; "data/mymod/recipe/gem.json" gives ns "mymod" and rest
            // "recipe/gem.json". The namespace is recorded even for files skipped below.
            int s1 = name.indexOf('/', 5);
            if (s1 < 0) return;
            String ns = name.substring(5, s1);
            c.dataNamespaces.add(ns);
            String rest = name.substring(s1 + 1);
            // Every data category below is JSON, so other files only add their namespace.
            if (!rest.endsWith(".json")) return;
            String noExt = rest.substring(0, rest.length() - 5);
            // The boolean records whether the plural or singular folder name was used;
            // "recipes/foo/bar.json" gives id "ns:foo/bar" and false, "recipe/foo/bar.json" the
            // same id and true.
            if (rest.startsWith("recipes/")) {
                c.recipeFiles.add(new Object[] {ns + ":" + noExt.substring(8), bytes.get(), false});
            } else if (rest.startsWith("recipe/")) {
                c.recipeFiles.add(new Object[] {ns + ":" + noExt.substring(7), bytes.get(), true});
            } else if (rest.startsWith("tags/items/")) {
                // Only item tags go to tagFiles; block, entity and worldgen tags are matched
                // further down as registry tags.
                c.tagFiles.add(new Object[] {ns + ":" + noExt.substring(11), bytes.get(), false});
            } else if (rest.startsWith("tags/item/")) {
                c.tagFiles.add(new Object[] {ns + ":" + noExt.substring(10), bytes.get(), true});
            } else if (rest.startsWith("worldgen/noise_settings/")) {
                // Offset 24 is the length of "worldgen/noise_settings/"; the first array element
                // is the kind string that readNatural switches on.
                c.naturalFiles.add(new Object[] {"noise", ns + ":" + noExt.substring(24), bytes.get()});
            } else if (rest.startsWith("worldgen/configured_feature/")) {
                c.naturalFiles.add(new Object[] {"feature", ns + ":" + noExt.substring(28), bytes.get()});
            } else if (rest.startsWith("loot_tables/") || rest.startsWith("loot_table/")) {
                // Loot tables are sorted by folder: blocks, entities, gameplay, chests, and the rest.
                String lt = rest.substring(rest.indexOf('/') + 1, rest.length() - 5);
                // Block and entity ids lose their folder ("blocks/ore" becomes "ns:ore"), while
                // gameplay, chests and other tables keep it ("chests/dungeon" becomes
                // "ns:chests/dungeon"); readNatural rebuilds the table id for the first two.
                if (lt.startsWith("blocks/")) c.naturalFiles.add(new Object[] {"block", ns + ":" + lt.substring(7), bytes.get()});
                else if (lt.startsWith("entities/")) c.naturalFiles.add(new Object[] {"entity", ns + ":" + lt.substring(9), bytes.get()});
                else if (lt.startsWith("gameplay/")) c.naturalFiles.add(new Object[] {"drop", ns + ":" + lt, bytes.get()});
                else if (lt.startsWith("chests/")) c.naturalFiles.add(new Object[] {"chest", ns + ":" + lt, bytes.get()});
                else c.naturalFiles.add(new Object[] {"table", ns + ":" + lt, bytes.get()});
            } else if (rest.startsWith("loot_modifiers/") && !rest.endsWith("global_loot_modifiers.json")) {
                // Offset 15 strips "loot_modifiers/"; the global_loot_modifiers.json list file is
                // excluded, so only the individual modifier files are read.
                c.naturalFiles.add(new Object[] {"loot_modifier", ns + ":" + noExt.substring(15), bytes.get()});
            } else if (rest.startsWith("advancements/") || rest.startsWith("advancement/")) {
                // Everything up to the first slash is dropped, which handles both folder
                // spellings: "advancements/story/mine" becomes "story/mine".
                String path = noExt.substring(noExt.indexOf('/') + 1);
                // Recipe-unlock advancements are skipped.
                if (!path.startsWith("recipes/")) c.advFiles.add(new Object[] {ns + ":" + path, bytes.get()});
            } else if (rest.startsWith("worldgen/biome/")) {
                // The worldFiles kind strings chosen here are the cases that process switches on
                // when storing the parsed JSON.
                c.worldFiles.add(new Object[] {"biome", ns + ":" + noExt.substring(15), bytes.get()});
            } else if (rest.startsWith("worldgen/structure/")) {
                c.worldFiles.add(new Object[] {"structure", ns + ":" + noExt.substring(19), bytes.get()});
            } else if (rest.startsWith("worldgen/placed_feature/")) {
                c.worldFiles.add(new Object[] {"placed", ns + ":" + noExt.substring(24), bytes.get()});
            } else if (rest.startsWith("dimension/")) {
                c.worldFiles.add(new Object[] {"dimension", ns + ":" + noExt.substring(10), bytes.get()});
            } else if (rest.startsWith("neoforge/biome_modifier/") || rest.startsWith("forge/biome_modifier/")) {
                // Unlike the other world files the id keeps its full path, for example
                // "ns:forge/biome_modifier/x"; process only adds the parsed object to a list, so
                // the id is not used.
                c.worldFiles.add(new Object[] {"modifier", ns + ":" + noExt, bytes.get()});
            } else if (rest.startsWith("tags/entity_types/") || rest.startsWith("tags/entity_type/")) {
                // indexOf('/', 5) finds the slash after the registry folder, so
                // "tags/entity_types/boss" and "tags/entity_type/boss" both give "ns:boss".
                c.regTagFiles.add(new Object[] {"entity_type", ns + ":" + noExt.substring(noExt.indexOf('/', 5) + 1), bytes.get()});
            } else if (rest.startsWith("tags/blocks/") || rest.startsWith("tags/block/")) {
                c.regTagFiles.add(new Object[] {"block", ns + ":" + noExt.substring(noExt.indexOf('/', 5) + 1), bytes.get()});
            } else if (rest.startsWith("tags/worldgen/biome/")) {
                // Offset 20 strips "tags/worldgen/biome/"; biome and structure tags are stored
                // under registry names with the "worldgen/" prefix.
                c.regTagFiles.add(new Object[] {"worldgen/biome", ns + ":" + noExt.substring(20), bytes.get()});
            } else if (rest.startsWith("tags/worldgen/structure/")) {
                c.regTagFiles.add(new Object[] {"worldgen/structure", ns + ":" + noExt.substring(24), bytes.get()});
            } else if (rest.startsWith("enchantment/")) {
                // Offset 12 strips "enchantment/"; only the singular folder is matched.
                c.enchantFiles.add(new Object[] {ns + ":" + noExt.substring(12), bytes.get()});
            } else if (rest.startsWith("patchouli_books/") && isEnglishPatchouli(rest)) {
                c.patchouliFiles.add(new Object[] {ns, rest.substring(16), bytes.get()});
            }
        }
    }

    /**
     * The rest path still starts with "patchouli_books", so p[1] is the book and p[2] the next
     * level; "patchouli_books/guide/en_us/entries/a/b.json" has six parts and passes, while a
     * "de_de" folder fails.
     */
    private static boolean isEnglishPatchouli(String rest) {
        String[] p = rest.split("/");
        if (p.length == 3 && p[2].equals("book.json")) return true; // patchouli_books/<book>/book.json
        // patchouli_books/<book>/en_us/entries/... — English entries only.
        return p.length >= 5 && p[2].equals("en_us") && p[3].equals("entries") && rest.endsWith(".json");
    }

    /**
     * Citadel-style book files: .txt pages are kept only from an en_us folder, .json files only when they
     * sit outside any language folder.
     */
    private static boolean isCitadelFile(String path) {
        // The path is already relative to books/ or book/; the last part is the file name and is
        // never tested as a folder.
        String[] parts = path.split("/");
        if (path.endsWith(".txt")) {
            // text pages live under an explicit lang dir
            for (int i = 0; i < parts.length - 1; i++) if (parts[i].equals("en_us")) return true;
            return false;
        }
        if (!path.endsWith(".json")) return false;
        for (int i = 0; i < parts.length - 1; i++)
            if (parts[i].matches("[a-z]{2,3}_[a-z]{2,3}")) return false; // a language dir
        return true;
    }

    /** Scans one archive, then processes it (nested jars included). */
    private void scanArchive(Path file, Kind kind) {
        // The label is the file name only, so two archives with the same name in different folders
        // share a label in logs and ModInfo sources.
        String label = file.getFileName().toString();
        Container c = new Container(label, kind);
        c.archive = file.toAbsolutePath();
        try (ZipFile zip = new ZipFile(file.toFile())) {
            // entry bytes are read only when needed
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                // The lambda reads from the still-open ZipFile; accept runs it synchronously, so
                // it never outlives the try-with-resources block.
                accept(c, e.getName(), () -> {
                    try (InputStream in = zip.getInputStream(e)) {
                        return in.readAllBytes();
                    }
                }, 0);
            }
        } catch (IOException | RuntimeException e) {
            // Any read or runtime failure drops the whole archive before process runs, so a partly
            // read jar never reaches PackData.
            Log.warn("Skipping unreadable archive " + label + ": " + e.getMessage());
            return;
        }
        // Counted only for top-level archives that were read through; nested jars and folders do
        // not add to it.
        data.jarsScanned++;
        // Processing happens after the ZipFile is closed; asset references made with
        // Asset.inArchive carry only the path and entry name.
        process(c, 0);
    }

    /**
     * Nested jars are always MOD containers labelled with their file name; their bytes come from
     * the outer container's nested list.
     */
    private void scanNested(String name, byte[] bytes, int depth) {
        String label = name.substring(name.lastIndexOf('/') + 1);
        Container c = new Container(label, Kind.MOD);
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // ZipInputStream only moves forward, so each entry's content must be read at once;
                // the supplier then hands back the array already in memory.
                byte[] content = zin.readAllBytes();
                accept(c, e.getName(), () -> content, depth);
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Skipping nested jar " + label + ": " + e.getMessage());
            return;
        }
        // Passing the same depth on makes process scan this jar's own nested jars at depth + 1.
        process(c, depth);
    }

    /**
     * Folders get the same classification as archives, with Asset.inFolder references resolved
     * against the absolute root.
     */
    private void scanDirectory(Path root, String label, Kind kind) {
        Container c = new Container(label, kind);
        c.directory = root.toAbsolutePath();
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Relative paths use forward slashes so that accept's "assets/" and "data/" prefix
                // checks work on Windows paths too.
                String rel = root.relativize(p).toString().replace('\\', '/');
                accept(c, rel, () -> Files.readAllBytes(p), 0);
            }
        } catch (IOException | RuntimeException e) {
            Log.warn("Could not read folder " + root + ": " + e.getMessage());
            return;
        }
        process(c, 0);
    }

    /** Applies a classified container to PackData. */
    private void process(Container c, int depth) {
        // Mods and namespaces first.
        List<ModInfo> mods = readMods(c);
        // Every mod id counts as loaded, but the first ModInfo registered for an id is kept, so a
        // later jar with the same id does not replace its metadata.
        for (ModInfo m : mods) {
            data.loadedModIds.add(m.id);
            ModInfo existing = data.mods.get(m.id);
            if (existing == null) data.mods.put(m.id, m);
        }
        // The primary mod is looked up again in data.mods, so when the id was already known it is
        // the earlier registered ModInfo, not the one just read.
        ModInfo primary = mods.isEmpty() ? null : data.mods.get(mods.get(0).id);
        assignNamespaces(c, mods, primary);

        // Lang.
        for (String[] lf : c.langFiles) {
            // Only string values are copied, and a later container's value for the same key
            // replaces an earlier one.
            Map<String, Object> m = Json.asMap(Json.tryParse(lf[1]));
            if (m == null) {
                Log.debug("Unreadable lang file in " + c.label + " (" + lf[0] + ")");
                continue;
            }
            for (Map.Entry<String, Object> e : m.entrySet())
                if (e.getValue() instanceof String s) data.lang.put(e.getKey(), s);
        }

        // Item models/definitions and item textures.
        for (String id : c.itemDefs) data.itemDefinitions.add(Names.normalize(id));
        // Same-path assets from later containers replace earlier ones, matching how a later pack
        // overrides textures and models.
        for (Map.Entry<String, PackData.Asset> e : c.assets.entrySet()) data.assets.put(e.getKey(), e.getValue());
        // Register each mod's declared logo under its own key; mods without a readable .png logo get none.
        for (ModInfo m : mods) {
            if (m.logoPath == null) continue;
            // A leading slash is dropped so that a path like "/logo.png" matches the archive entry
            // "logo.png".
            String path = m.logoPath.startsWith("/") ? m.logoPath.substring(1) : m.logoPath;
            // The logo is looked up among non-texture PNGs first and then among texture assets;
            // other file types are rejected by the check below.
            var logo = c.otherPngs.containsKey(path) ? c.otherPngs.get(path) : c.assets.get(path);
            if (logo == null || !path.endsWith(".png")) continue;
            // The synthetic key puts each mod's logo in data.assets without clashing with real
            // asset paths, even when several mods share one logo file.
            String key = "evtetro-logo/" + m.id + ".png";
            data.assets.put(key, logo);
            data.modLogos.put(m.id, key);
        }
        // Item model ids are added after the logos, just as item definitions were added before
        // them; both go into PackData as normalized ids.
        for (String id : c.itemModels) data.itemModels.add(Names.normalize(id));

        // Tags.
        String source = primary != null ? primary.id : c.label;
        // Tags are merged before recipes, in the file order this container's scan produced.
        for (var tf : c.tagFiles) readTag((String) tf[0], (byte[]) tf[1]);

        // Recipes.
        for (var rf : c.recipeFiles) {
            String id = Names.normalize((String) rf[0]);
            // These flags record across all containers which folder spellings and recipe formats
            // occur, so a pack using both sets both.
            if (((Boolean) rf[2])) data.sawSingularFolders = true;
            else data.sawPluralFolders = true;
            // The count includes unreadable files and files that produce no recipe.
            data.recipeFiles++;
            Object parsed = Json.tryParse(new String((byte[]) rf[1], StandardCharsets.UTF_8));
            if (parsed == null) {
                Log.debug("Unreadable recipe " + id + " in " + c.label);
                continue;
            }
            // A recipe object that yields no recipe removes any earlier one with the same id.
            Map<String, Object> pm = Json.asMap(parsed);
            // A result object with an "id" key marks the component-based recipe format.
            if (!data.sawComponentResults && pm != null
                && pm.get("result") instanceof Map && Json.asMap(pm.get("result")).containsKey("id"))
                data.sawComponentResults = true;
            // The predicate sees loadedModIds after this container's own mods were added above, so
            // a recipe can depend on a mod from the same jar.
            RecipeInfo r = RecipeReader.read(id, parsed, source, data.loadedModIds::contains);
            if (r == null) {
                // Removal needs a parsed JSON object whose id already exists; a file that parses
                // to something else is skipped, and one with a new id adds nothing.
                if (pm != null && data.recipes.containsKey(id)) {
                    data.recipes.remove(id);
                    data.removedRecipes.add(id);
                }
                continue;
            }
            // A later container's recipe with the same id replaces the earlier one.
            data.recipes.put(id, r);
        }

        // Loot, advancements, worldgen: all keyed by their resource name and fully overridable by a later pack.
        for (var nf : c.naturalFiles) readNatural((String) nf[0], (String) nf[1], (byte[]) nf[2]);
        // Parsing happens before the id check, so an unreadable override removes an earlier
        // advancement just as an empty object does.
        for (var af : c.advFiles) {
            Map<String, Object> adv = Json.asMap(Json.tryParse(new String((byte[]) af[1], StandardCharsets.UTF_8)));
            String id = Names.normalize((String) af[0]);
            if (adv != null && !adv.isEmpty()) data.advancements.put(id, adv);
            else data.advancements.remove(id); // an empty or unreadable override removes it
        }
        // Unlike advancements, unreadable world files are skipped and do not remove earlier
        // entries.
        for (var wf : c.worldFiles) {
            Map<String, Object> j = Json.asMap(Json.tryParse(new String((byte[]) wf[2], StandardCharsets.UTF_8)));
            if (j == null) continue;
            String id = Names.normalize((String) wf[1]);
            switch ((String) wf[0]) {
                case "biome" -> data.biomes.put(id, j);
                case "structure" -> data.structures.put(id, j);
                // Only the placed feature's "feature" value is kept, not the placement data.
                case "placed" -> data.placedFeatures.put(id, j.get("feature"));
                case "dimension" -> data.dimensions.put(id, j);
                // Only the "modifier" kind reaches the default branch; modifiers are appended, so
                // duplicates across containers accumulate.
                default -> data.biomeModifiers.add(j);
            }
        }

        // Registry tags and sounds.
        for (var tf : c.regTagFiles) readRegistryTag((String) tf[0], (String) tf[1], (byte[]) tf[2]);
        // Each top-level key of sounds.json becomes an event id prefixed with the asset namespace,
        // so key "block.hum" in "mymod" gives "mymod:block.hum".
        for (var sf : c.soundFiles) {
            Map<String, Object> m = Json.asMap(Json.tryParse(sf[1]));
            if (m == null) continue;
            for (String k : m.keySet()) data.soundEvents.add(sf[0] + ":" + k.toLowerCase(Locale.ROOT));
        }

        // Enchantments: raw JSON.
        for (var ef : c.enchantFiles) {
            // Empty or unreadable enchantment files are skipped, so they leave an earlier
            // definition in place.
            Map<String, Object> j = Json.asMap(Json.tryParse(new String((byte[]) ef[1], StandardCharsets.UTF_8)));
            if (j != null && !j.isEmpty()) data.enchantments.put(Names.normalize((String) ef[0]), j);
        }

        // Guides: Patchouli and Citadel books.
        GuideReader.readPatchouli(c.patchouliFiles, data);
        // Citadel files are passed as the ns/subpath map built by accept.
        GuideReader.readCitadel(c.citadelFiles, data);

        // Nested jars last, one level deeper.
        for (var n : c.nested) scanNested((String) n[0], (byte[]) n[1], depth + 1);
    }

    /**
     * Parses one loot, worldgen or modifier file: loot tables are first stored in full in
     * lootTableItems for deferred modifiers, then the file is applied by kind. Unparseable files
     * are skipped entirely.
     */
    @SuppressWarnings("unchecked")
    private void readNatural(String kind, String id, byte[] bytes) {
        Object parsed = Json.tryParse(new String(bytes, StandardCharsets.UTF_8));
        if (parsed == null) return;
        // Block and entity ids lost their folder in accept, so it is put back: "mymod:ore" of kind
        // block is keyed "mymod:blocks/ore", matching the table names modifiers use.
        String table = switch (kind) {
            case "block" -> Names.namespace(Names.normalize(id)) + ":blocks/" + Names.path(Names.normalize(id));
            case "entity" -> Names.namespace(Names.normalize(id)) + ":entities/" + Names.path(Names.normalize(id));
            case "table", "drop", "chest" -> Names.normalize(id);
            default -> null;
        };
        // Noise, feature and loot-modifier kinds have no table key; a later table with the same
        // key replaces the stored set.
        if (table != null) {
            Set<String> all = new LinkedHashSet<>();
            collectLootItemsAll(parsed, all); // modifiers apply ON TOP of the base table, rare drops included
            lootTableItems.put(table, all);
        }
        switch (kind) {
            // Plain tables are recorded only in lootTableItems, so their items become visible only
            // through a modifier that names them.
            case "table" -> {
            }
            // Blocks found in noise settings count toward featureBlocks globally and are also
            // stored for the dimension's id.
            case "noise" -> { // block ids in a world's noise settings = what generates underground
                Set<String> blocks = new LinkedHashSet<>();
                collectStrings(parsed, "name", blocks);
                blocks.remove("minecraft:air");
                data.featureBlocks.addAll(blocks);
                // The set is shared with featureBlocks' contents, not linked to it; a later file
                // with the same id replaces this entry.
                data.noiseBlocks.put(Names.normalize(id), blocks); // which blocks *this* dimension generates
            }
            case "feature" -> { // block ids in a configured feature = what a mod generates in the world
                Set<String> blocks = new LinkedHashSet<>();
                collectStrings(parsed, "name", blocks);
                // Implicit blocks: type-only features place fixed blocks that no "name" field mentions.
                Set<String> types = new LinkedHashSet<>();
                // Every "type" value that looks like an id is gathered; only those present in
                // IMPLICIT_FEATURE_BLOCKS add blocks.
                collectStrings(parsed, "type", types);
                for (String t : types) blocks.addAll(IMPLICIT_FEATURE_BLOCKS.getOrDefault(t, List.of()));
                data.featureBlocks.addAll(blocks);
                data.configuredFeatures.put(Names.normalize(id), parsed);
                data.configuredFeatureBlocks.put(Names.normalize(id), blocks);
            }
            // Block drops merge into the set for that block, so several tables for one block add
            // up; rare entries are left out.
            case "block" -> collectLootItems(parsed, data.blockDrops
                .computeIfAbsent(Names.normalize(id), k -> new LinkedHashSet<>()));
            case "entity" -> {
                // Sub-tables (such as sheep/white) count toward the entity itself.
                String eid = Names.normalize(id);
                // "minecraft:sheep/white" is cut to "minecraft:sheep", so each colour table adds
                // to the sheep's drop set.
                int slash = eid.indexOf('/');
                if (slash > 0) eid = eid.substring(0, slash);
                Set<String> drops = data.entityDrops.computeIfAbsent(eid, k -> new LinkedHashSet<>());
                collectLootItems(parsed, drops);
                data.mobDrops.addAll(drops);
            }
            // Chest loot keeps rare entries, unlike block and entity drops, and merges into the
            // set for that chest table.
            case "chest" -> collectLootItemsAll(parsed, data.chestLoot
                .computeIfAbsent(Names.normalize(id), k -> new LinkedHashSet<>()));
            case "loot_modifier" -> readLootModifier(parsed);
            // Gameplay ("drop") tables fall through to here: their common items count as mob
            // drops, and fishing tables that are not junk tables also fill the fishing sets.
            default -> {
                collectLootItems(parsed, data.mobDrops);
                String path = Names.path(Names.normalize(id));
                // The test is on the path text, so "gameplay/fishing/fish" matches and
                // "gameplay/fishing/junk" does not.
                if (path.contains("fishing") && !path.contains("junk")) {
                    collectLootItems(parsed, data.fishing);
                    // Also per table.
                    collectLootItems(parsed, data.fishingTables.computeIfAbsent(
                        Names.normalize(id), k -> new LinkedHashSet<>()));
                }
            }
        }
    }

    /** Reads a global loot modifier and adds its items to the blocks, entities and tables its conditions target. */
    private void readLootModifier(Object parsed) {
        // Non-object modifiers are ignored.
        Map<String, Object> m = Json.asMap(parsed);
        if (m == null) return;
        // Chance-gated modifiers are skipped.
        if (isRare(m.get("conditions"))) return;
        // The item(s) to add, under any of the common keys.
        Set<String> items = new LinkedHashSet<>();
        // Every key is checked, so a modifier naming items under several of these keys adds all of
        // them.
        for (String k : List.of("item", "addedItem", "added_item", "result", "drop", "item_id")) {
            Object v = m.get(k);
            // A string value is the id itself; an object supplies "item", or "id" when "item" is
            // absent; a value that is neither leaves id null.
            String id = v instanceof String s ? s : Json.str(Json.asMap(v), "item") != null ? Json.str(Json.asMap(v), "item") : Json.str(Json.asMap(v), "id");
            if (id != null && Names.looksLikeId(Names.normalize(id))) items.add(Names.normalize(id));
        }
        // Targets come from the modifier's conditions.
        Set<String> blocks = new LinkedHashSet<>(), entities = new LinkedHashSet<>(), tables = new LinkedHashSet<>();
        // Example: conditions with "minecraft:block_state_property" and block "minecraft:stone"
        // put "minecraft:stone" in blocks, so an item "mymod:gem" is added to that block's drops.
        lootModifierTargets(m.get("conditions"), blocks, entities, tables);
        // With no item key, any other id-valued field is taken as a loot table whose items are added
        // to the targets once all tables are read.
        if (items.isEmpty()) {
            List<String> named = new ArrayList<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (e.getKey().equals("type")) continue;
                if (e.getValue() instanceof String s && Names.looksLikeId(Names.normalize(s)))
                    named.add(Names.normalize(s));
            }
            // Deferred only when the modifier names at least one id-like field and has at least
            // one target; otherwise it adds nothing.
            if (!named.isEmpty() && (!blocks.isEmpty() || !entities.isEmpty() || !tables.isEmpty())) {
                // Layout {named tables, blocks, entities, tables} matches the indices finish
                // reads.
                tableModifiers.add(new Object[] {named, blocks, entities, tables});
            }
            return;
        }
        // Items are applied now, since they do not depend on any other file being read.
        addModified(items, blocks, entities, tables);
    }

    /**
     * Adds the same items to every target; entity targets also add to mobDrops, and a table target
     * is routed by its folder.
     */
    private void addModified(Set<String> items, Set<String> blocks, Set<String> entities, Set<String> tables) {
        for (String b : blocks) data.blockDrops.computeIfAbsent(b, k -> new LinkedHashSet<>()).addAll(items);
        for (String e : entities) {
            data.entityDrops.computeIfAbsent(e, k -> new LinkedHashSet<>()).addAll(items);
            data.mobDrops.addAll(items);
        }
        for (String t : tables) {
            String ns = Names.namespace(t), path = Names.path(t);
            // A table "minecraft:blocks/stone" adds to blockDrops["minecraft:stone"]; entity
            // tables drop "entities/"; chest tables keep the full id; tables in other folders are
            // ignored.
            if (path.startsWith("blocks/")) {
                data.blockDrops.computeIfAbsent(ns + ":" + path.substring(7), k -> new LinkedHashSet<>()).addAll(items);
            } else if (path.startsWith("entities/")) {
                data.entityDrops.computeIfAbsent(ns + ":" + path.substring(9), k -> new LinkedHashSet<>()).addAll(items);
                data.mobDrops.addAll(items);
            } else if (path.startsWith("chests/")) {
                data.chestLoot.computeIfAbsent(t, k -> new LinkedHashSet<>()).addAll(items);
            }
        }
    }

    /** Collects the blocks, entities and loot tables a modifier's conditions target, through nested terms. */
    private static void lootModifierTargets(Object node, Set<String> blocks, Set<String> entities, Set<String> tables) {
        // Lists are walked element by element, so conditions can be a single object or a list of
        // them.
        if (node instanceof List) {
            for (Object o : Json.asList(node)) lootModifierTargets(o, blocks, entities, tables);
            return;
        }
        Map<String, Object> c = Json.asMap(node);
        if (c == null) return;
        String cond = Json.str(c, "condition");
        // The condition type is matched by suffix, so namespaced and bare spellings both count.
        if (cond != null && cond.endsWith("block_state_property") && Json.str(c, "block") != null) {
            blocks.add(Names.normalize(Json.str(c, "block")));
        } else if (cond != null && cond.endsWith("entity_properties") && "this".equals(Json.str(c, "entity"))) {
            String type = Json.str(Json.asMap(c.get("predicate")), "type");
            // Entity tags (values starting with "#") are not targets; only the "this" entity's
            // exact type is used.
            if (type != null && !type.startsWith("#")) entities.add(Names.normalize(type));
        } else if (cond != null && cond.endsWith("loot_table_id") && Json.str(c, "loot_table_id") != null) {
            tables.add(Names.normalize(Json.str(c, "loot_table_id")));
        }
        // Inverted conditions exclude their terms, so those aren't targets.
        for (String k : List.of("terms", "term")) {
            // Terms of an inverted condition are not walked, so "not this block" does not make
            // that block a target; other compound conditions are walked recursively.
            if (c.get(k) != null && !"minecraft:inverted".equals(cond) && !"inverted".equals(cond))
                lootModifierTargets(c.get(k), blocks, entities, tables);
        }
    }

    /**
     * Loot table id to every item it can drop, rare ones included; filled by readNatural and read
     * by finish.
     */
    private final Map<String, Set<String>> lootTableItems = new HashMap<>();
    /** Modifiers that pull items from named loot tables; resolved in {@link #finish()} once all tables are read. */
    private final List<Object[]> tableModifiers = new ArrayList<>();

    /**
     * Feature types mapped to the blocks they place without naming them in a "name" field;
     * readNatural adds these to a feature's block set.
     */
    static final Map<String, List<String>> IMPLICIT_FEATURE_BLOCKS = Map.ofEntries(
        Map.entry("minecraft:kelp", List.of("minecraft:kelp")),
        Map.entry("minecraft:seagrass", List.of("minecraft:seagrass", "minecraft:tall_seagrass")),
        Map.entry("minecraft:sea_pickle", List.of("minecraft:sea_pickle")),
        Map.entry("minecraft:bamboo", List.of("minecraft:bamboo")),
        Map.entry("minecraft:vines", List.of("minecraft:vine")),
        Map.entry("minecraft:coral_tree", List.of("minecraft:tube_coral_block", "minecraft:brain_coral_block",
            "minecraft:bubble_coral_block", "minecraft:fire_coral_block", "minecraft:horn_coral_block")),
        Map.entry("minecraft:coral_mushroom", List.of("minecraft:tube_coral_block", "minecraft:brain_coral_block")),
        Map.entry("minecraft:coral_claw", List.of("minecraft:fire_coral_block", "minecraft:horn_coral_block")),
        Map.entry("minecraft:ice_spike", List.of("minecraft:packed_ice")),
        Map.entry("minecraft:iceberg", List.of("minecraft:packed_ice", "minecraft:blue_ice", "minecraft:snow_block")),
        Map.entry("minecraft:blue_ice", List.of("minecraft:blue_ice")),
        Map.entry("minecraft:chorus_plant", List.of("minecraft:chorus_plant", "minecraft:chorus_flower")),
        Map.entry("minecraft:twisting_vines", List.of("minecraft:twisting_vines")),
        Map.entry("minecraft:weeping_vines", List.of("minecraft:weeping_vines")),
        Map.entry("minecraft:glowstone_blob", List.of("minecraft:glowstone")),
        Map.entry("minecraft:basalt_columns", List.of("minecraft:basalt")),
        Map.entry("minecraft:end_spike", List.of("minecraft:obsidian")),
        Map.entry("minecraft:end_island", List.of("minecraft:end_stone")),
        Map.entry("minecraft:monster_room", List.of("minecraft:cobblestone", "minecraft:mossy_cobblestone")),
        Map.entry("minecraft:desert_well", List.of("minecraft:sandstone")),
        Map.entry("minecraft:fossil", List.of("minecraft:bone_block")),
        Map.entry("minecraft:sculk_patch", List.of("minecraft:sculk", "minecraft:sculk_vein")),
        Map.entry("minecraft:cocoa", List.of("minecraft:cocoa")),
        Map.entry("minecraft:beehive", List.of("minecraft:bee_nest")),
        Map.entry("minecraft:leave_vine", List.of("minecraft:vine")),
        Map.entry("minecraft:trunk_vine", List.of("minecraft:vine")));

    /** Recursively collects every string value under a given key name — how ore blocks are found in worldgen JSON. */
    private static void collectStrings(Object node, String key, Set<String> out) {
        // Matching ignores case in the key; a matching id-like string is collected and not
        // descended into, while any other value is searched recursively.
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : Json.asMap(node).entrySet()) {
                Object v = e.getValue();
                if (e.getKey().equalsIgnoreCase(key) && v instanceof String s && Names.looksLikeId(Names.normalize(s))) {
                    out.add(Names.normalize(s));
                    continue;
                }
                collectStrings(v, key, out);
            }
        } else if (node instanceof List) {
            for (Object o : Json.asList(node)) collectStrings(o, key, out);
        }
    }

    /** True when a condition list gates the entry behind a random chance below 10%. */
    static boolean isRare(Object conditions) {
        // Only list-shaped conditions are checked; a single object or a missing value is never
        // rare.
        List<Object> l = Json.asList(conditions);
        if (l == null) return false;
        for (Object c : l) {
            Map<String, Object> m = Json.asMap(c);
            String t = Json.str(m, "condition");
            if (t != null && t.contains("random_chance")) {
                // A missing chance falls back to "unenchanted_chance", and if that is also missing
                // the chance is 0.0, which counts as rare. Example: {"min": 0.02, "max": 0.1}
                // gives 0.06, which is below 0.1.
                double chance = chance(m.get("chance"), -1.0);
                if (chance < 0.0) chance = chance(m.get("unenchanted_chance"), 0.0);
                if (chance < 0.1) return true;
            }
        }
        return false;
    }

    /** A chance given as a plain number, {"value": n}, or the midpoint of {"min", "max"}. */
    private static double chance(Object o, double dflt) {
        // Example: 0.25 gives 0.25, {"value": 0.05} gives 0.05, {"min": 0.2, "max": 0.4} gives
        // 0.3; anything else returns the default.
        if (o instanceof Number) return ((Number) o).doubleValue();
        Map<String, Object> m = Json.asMap(o);
        if (m != null && m.get("value") instanceof Number) return ((Number) m.get("value")).doubleValue();
        if (m != null && m.get("min") instanceof Number && m.get("max") instanceof Number)
            return (((Number) m.get("min")).doubleValue() + ((Number) m.get("max")).doubleValue()) / 2.0;
        return dflt;
    }

    /** Every dropped item anywhere under a node, rare ones included. */
    private static void collectLootItemsAll(Object node, Set<String> out) {
        // Same walk as collectLootItems but without the rarity check, so chance-gated entries are
        // included.
        if (node instanceof Map) {
            Map<String, Object> m = Json.asMap(node);
            String type = Json.str(m, "type"), name = Json.str(m, "name");
            if (name != null && type != null && Names.path(type).equals("item")
                && Names.looksLikeId(Names.normalize(name)))
                out.add(Names.normalize(name));
            for (Object v : m.values())
                if (v instanceof Map || v instanceof List) collectLootItemsAll(v, out);
        } else if (node instanceof List) {
            for (Object o : Json.asList(node)) collectLootItemsAll(o, out);
        }
    }

    /** Finds every {@code minecraft:item} entry (but not block/tag/loot-table entries) anywhere under a node. */
    private static void collectLootItems(Object node, Set<String> out) {
        if (node instanceof Map) {
            Map<String, Object> m = Json.asMap(node);
            // Returning on a rare node also skips everything beneath it, so a rare pool drops all
            // its entries.
            if (isRare(m.get("conditions"))) return; // rare entries are skipped
            String type = Json.str(m, "type");
            String name = Json.str(m, "name");
            if (name != null && type != null && Names.path(type).equals("item")
                && Names.looksLikeId(Names.normalize(name)))
                out.add(Names.normalize(name));
            for (Object v : m.values())
                if (v instanceof Map || v instanceof List) collectLootItems(v, out);
        } else if (node instanceof List) {
            for (Object o : Json.asList(node)) collectLootItems(o, out);
        }
    }

    /** Reads a /data/<ns>/tags/<registry>/... file into one of {@link PackData#registryTags}, same replace/merge semantics. */
    private void readRegistryTag(String registry, String tagId, byte[] bytes) {
        // Registry tags honor replace but not remove, and optional "?" markers are stripped from
        // values.
        Map<String, Object> m = Json.asMap(Json.tryParse(new String(bytes, StandardCharsets.UTF_8)));
        if (m == null) return;
        var reg = data.registryTags.computeIfAbsent(registry, k -> new HashMap<>());
        List<String> entries = reg.computeIfAbsent(Names.normalize(tagId), k -> new ArrayList<>());
        // With replace true, entries collected from earlier files for this tag are cleared before
        // this file's values are added.
        if (Json.bool(m, "replace", false)) entries.clear();
        List<Object> values = Json.asList(m.get("values"));
        if (values != null) for (Object v : values) {
            String e = tagEntry(v);
            // Optional entries are stored without their marker, so "#c:ores?" is kept as
            // "#c:ores".
            if (e != null) entries.add(e.endsWith("?") ? e.substring(0, e.length() - 1) : e);
        }
    }

    /** Merges an item tag file into {@link PackData#tagEntries}, honoring replace/remove. */
    @SuppressWarnings("unchecked")
    private void readTag(String tagId, byte[] bytes) {
        // Item tags merge across files in processing order: values append, replace clears earlier
        // values, and removals collect separately in tagRemovals.
        Map<String, Object> m = Json.asMap(Json.tryParse(new String(bytes, StandardCharsets.UTF_8)));
        if (m == null) return;
        String id = Names.normalize(tagId);
        List<String> entries = data.tagEntries.computeIfAbsent(id, k -> new ArrayList<>());
        if (Json.bool(m, "replace", false)) entries.clear();
        List<Object> values = Json.asList(m.get("values"));
        if (values != null) for (Object v : values) {
            String e = tagEntry(v);
            // Item tag values keep the trailing '?' of optional entries, unlike the removals
            // below.
            if (e != null) entries.add(e);
        }
        List<Object> remove = Json.asList(m.get("remove"));
        if (remove != null) {
            Set<String> rm = data.tagRemovals.computeIfAbsent(id, k -> new LinkedHashSet<>());
            for (Object v : remove) {
                String e = tagEntry(v);
                // Removals drop the optional marker, so "mymod:ruby?" removes "mymod:ruby".
                if (e != null) rm.add(e.endsWith("?") ? e.substring(0, e.length() - 1) : e);
            }
        }
    }

    /** A tag entry: a bare id string, {"id": ...}, and optional-marked with a trailing '?'. */
    private static String tagEntry(Object v) {
        // A leading '#' is kept outside the normalized id, so "#c:ingots" stays a tag reference.
        if (v instanceof String s) return s.startsWith("#") ? "#" + Names.normalize(s.substring(1)) : Names.normalize(s);
        Map<String, Object> m = Json.asMap(v);
        if (m != null && Json.str(m, "id") != null) {
            String s = Json.str(m, "id");
            String e = s.startsWith("#") ? "#" + Names.normalize(s.substring(1)) : Names.normalize(s);
            // "required" defaults to true; {"id": "#c:gems", "required": false} becomes "#" plus
            // the normalized "c:gems" plus "?".
            return Json.bool(m, "required", true) ? e : e + "?";
        }
        return null;
    }

    /** Works out which mod(s) a container represents. The vanilla jar just yields minecraft. */
    private List<ModInfo> readMods(Container c) {
        // VANILLA reuses the registered minecraft ModInfo when there is one, so repeated vanilla
        // scans keep the same object.
        if (c.kind == Kind.VANILLA) {
            ModInfo m = data.mods.get("minecraft");
            if (m == null) m = new ModInfo("minecraft", "Minecraft", "vanilla", c.label);
            return List.of(m);
        }
        String manifestVersion = ModMetadataReader.manifestVersion(c.meta.get("META-INF/MANIFEST.MF"));
        List<ModInfo> mods = new ArrayList<>();
        // Each format is tried only while the list is still empty, so the precedence is neoforge,
        // forge, quilt, fabric, as in peekMods.
        if (c.meta.containsKey("META-INF/neoforge.mods.toml"))
            mods.addAll(ModMetadataReader.toml(c.meta.get("META-INF/neoforge.mods.toml"), c.label, manifestVersion, "neoforge"));
        if (mods.isEmpty() && c.meta.containsKey("META-INF/mods.toml"))
            mods.addAll(ModMetadataReader.toml(c.meta.get("META-INF/mods.toml"), c.label, manifestVersion, "forge"));
        if (mods.isEmpty() && c.meta.containsKey("quilt.mod.json"))
            mods.addAll(ModMetadataReader.quilt(c.meta.get("quilt.mod.json"), c.label, manifestVersion));
        if (mods.isEmpty() && c.meta.containsKey("fabric.mod.json"))
            mods.addAll(ModMetadataReader.fabric(c.meta.get("fabric.mod.json"), c.label, manifestVersion));

        // A metadata file that yields no mods falls through to the namespace guess below.
        if (!mods.isEmpty()) return mods;

        // No metadata: take the mod from the content's own namespaces.
        Set<String> nss = new LinkedHashSet<>(c.assetNamespaces);
        // Asset namespaces come first in the set, so they win the first-element pick below over
        // data namespaces.
        nss.addAll(c.dataNamespaces);
        // Shared and loader namespaces never name a mod, so a pack holding only c: tags yields no
        // mod.
        nss.removeAll(SHARED_NAMESPACES);
        if (nss.isEmpty()) return mods;
        // A DATAPACK container labelled "kubejs" is always the "kubejs" mod; otherwise the first
        // remaining namespace is used, e.g. assets "mypack" plus data "c" gives "mypack".
        String id = c.kind == Kind.DATAPACK && c.label.equals("kubejs") ? "kubejs" : nss.iterator().next();
        ModInfo existing = data.mods.get(id);
        // An id seen before keeps its existing ModInfo, so several packs sharing a namespace map
        // to one mod.
        if (existing != null) return List.of(existing);
        // The "Modpack Extras" name follows the label alone, so it can also apply to a
        // non-DATAPACK container labelled kubejs.
        String name = c.label.equals("kubejs") ? "Modpack Extras" : Names.prettify(id);
        return List.of(new ModInfo(id, name, "datapack", c.label));
    }

    /**
     * Assigns this container's namespaces to mods. Asset namespaces (and, for datapacks, data namespaces) go to
     * the primary mod unless a mod of the container has that id; a datapack's claim gives way to a real mod.
     */
    private void assignNamespaces(Container c, List<ModInfo> mods, ModInfo primary) {
        // Vanilla always owns the minecraft namespace outright and claims nothing else.
        if (c.kind == Kind.VANILLA) {
            ModInfo mc = data.mods.get("minecraft");
            // process registered the minecraft ModInfo in data.mods just before this call, so the
            // lookup finds it.
            mc.namespaces.add("minecraft");
            data.namespaceOwner.put("minecraft", "minecraft");
            return;
        }
        // A container with no mod, such as a pack with only shared namespaces, claims no
        // namespaces.
        if (primary == null) return;
        Set<String> candidates = new LinkedHashSet<>(c.assetNamespaces);
        // Data namespaces are claimed only by datapack mods; a real mod's data folder may hold
        // other namespaces it merely adds to.
        if (primary.loader.equals("datapack")) candidates.addAll(c.dataNamespaces);
        // A mod's own id is always a candidate when the container uses it as a namespace, even in
        // the data folder.
        for (ModInfo m : mods)
            if (c.dataNamespaces.contains(m.id) || c.assetNamespaces.contains(m.id))
                candidates.add(m.id);
        for (String ns : candidates) {
            if (SHARED_NAMESPACES.contains(ns)) continue;
            String ownerId = primary.id;
            // A namespace equal to one of the container's mod ids goes to that mod; every other
            // candidate goes to the primary mod.
            for (ModInfo m : mods) if (m.id.equals(ns)) ownerId = m.id;
            String current = data.namespaceOwner.get(ns);
            ModInfo currentMod = current == null ? null : data.mods.get(current);
            // Take over when unowned, when a mod displaces a datapack, or when the namespace is the owner's own id.
            boolean replace = current == null ||
                (currentMod != null && currentMod.loader.equals("datapack") && !primary.loader.equals("datapack")) ||
                (ns.equals(ownerId) && !ns.equals(current));
            // Example: a datapack registered "foo" as owner of "foo", then a real mod with id
            // "foo" arrives; the datapack owner gives way, the namespace moves, and the old
            // owner's set drops it.
            if (replace) {
                // Removing from the previous owner first keeps each namespace in exactly one mod's
                // set.
                if (currentMod != null) currentMod.namespaces.remove(ns);
                data.namespaceOwner.put(ns, ownerId);
                data.mods.get(ownerId).namespaces.add(ns);
            }
        }
    }
}

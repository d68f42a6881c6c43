/*
 * Parses the text of one mod descriptor into ModInfo records, filling id, display name, version,
 * description, logo path, dependency ids with their required subset, and a Minecraft version from
 * the dependency on "minecraft". Each format has its own entry point; all share version, which
 * fills ${...} placeholders with the manifest version the caller passes in, typically obtained
 * from manifestVersion. Unreadable input gives an empty list instead of an error.
 */
package dev.evtetro.scan;

import dev.evtetro.util.Json;
import dev.evtetro.util.McVersion;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a jar's mod descriptor (neoforge.mods.toml, mods.toml, quilt.mod.json, fabric.mod.json) into
 * {@link ModInfo}s. Never throws and never returns null: Scanner calls these without a try, and an empty list
 * tells it to derive the mod from the jar's namespaces instead.
 */
final class ModMetadataReader {

    /** Build-time placeholders such as ${file.jarVersion} that the loader fills from the manifest. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{[^}]*}");

    private ModMetadataReader() {}

    /** The main section's Implementation-Version, or null when there is no manifest or no such line. */
    static String manifestVersion(String manifestText) {
        if (manifestText == null) return null;
        try {
            // The newline is added because Manifest drops a last line that has none.
            String v = new Manifest(new ByteArrayInputStream((manifestText + "\n").getBytes(StandardCharsets.UTF_8)))
                .getMainAttributes().getValue("Implementation-Version");
            return v == null || v.isBlank() ? null : v.trim();
        } catch (IOException | RuntimeException e) {
            // Manifest throws IOException on malformed text; any failure reads as no version.
            return null;
        }
    }

    /** Every [[mods]] entry of a Forge or NeoForge descriptor, with its [[dependencies.&lt;modId&gt;]]. */
    static List<ModInfo> toml(String text, String jarLabel, String manifestVersion, String loader) {
        List<ModInfo> out = new ArrayList<>();
        // Toml.parse does not throw on bad syntax; it collects errors in the result, checked next.
        TomlParseResult toml = Toml.parse(text);
        // The loader itself refuses a descriptor with syntax errors, so nothing of it is trusted.
        if (toml.hasErrors() || !(toml.get(List.of("mods")) instanceof TomlArray mods)) return out;
        // A logoFile outside [[mods]] serves every mod of the file that names none of its own.
        String fileLogo = str(toml, "logoFile");
        for (int i = 0; i < mods.size(); i++) {
            // Entries that are not tables or lack a modId are skipped, not failed.
            if (!(mods.get(i) instanceof TomlTable t)) continue;
            String id = str(t, "modId");
            if (id == null || id.isBlank()) continue;
            ModInfo m = new ModInfo(id, orId(str(t, "displayName"), id), loader, jarLabel);
            // e.g. version = "${file.jarVersion}" with manifest version 1.2.0 becomes "1.2.0".
            m.version = version(str(t, "version"), manifestVersion);
            // With no description the field is left as ModInfo set it.
            if (str(t, "description") != null) m.description = str(t, "description");
            m.logoPath = str(t, "logoFile") != null ? str(t, "logoFile") : fileLogo;
            // Dependencies sit in a separate dependencies.<modId> array; List.of makes the id a
            // single key, so an id with a dot in it still matches.
            if (toml.get(List.of("dependencies", id)) instanceof TomlArray deps) {
                for (int d = 0; d < deps.size(); d++) {
                    if (!(deps.get(d) instanceof TomlTable dep)) continue;
                    String depId = str(dep, "modId");
                    if (depId == null) continue;
                    // NeoForge says type = "required" | "optional" | "incompatible" | "discouraged"; Forge and
                    // early NeoForge say mandatory = true/false. Neither means required, NeoForge's default.
                    String type = str(dep, "type");
                    if ("incompatible".equalsIgnoreCase(type) || "discouraged".equalsIgnoreCase(type)) continue;
                    // e.g. type = "optional" adds to depends only; no type and mandatory = false
                    // does the same; no type and no mandatory adds to both.
                    boolean required = type != null ? "required".equalsIgnoreCase(type)
                        : !(dep.get(List.of("mandatory")) instanceof Boolean b) || b;
                    m.depends.add(depId);
                    if (required) m.requires.add(depId);
                    if (depId.equals("minecraft")) m.minecraft = McVersion.fromRange(str(dep, "versionRange"));
                }
            }
            out.add(m);
        }
        return out;
    }

    /** The one mod of a quilt.mod.json, or none when it has no quilt_loader.id. */
    static List<ModInfo> quilt(String json, String jarLabel, String manifestVersion) {
        // tryParse gives null on bad JSON and asMap gives null for a non-object, so a bad file
        // ends at the id check with an empty list.
        Map<String, Object> root = Json.asMap(Json.tryParse(json));
        Map<String, Object> ql = root == null ? null : Json.asMap(root.get("quilt_loader"));
        String id = Json.str(ql, "id");
        if (id == null || id.isBlank()) return List.of();
        // metadata is optional; Json.str and the icon lookup both accept a null map.
        Map<String, Object> meta = Json.asMap(ql.get("metadata"));
        ModInfo m = new ModInfo(id, orId(Json.str(meta, "name"), id), "quilt", jarLabel);
        m.version = version(Json.str(ql, "version"), manifestVersion);
        if (Json.str(meta, "description") != null) m.description = Json.str(meta, "description");
        m.logoPath = icon(meta == null ? null : meta.get("icon"));
        List<Object> deps = Json.asList(ql.get("depends"));
        if (deps != null) {
            for (Object d : deps) {
                // An entry is an id, or an object with id, versions and optional. A nested array
                // ("any of these") names no single mod and is left out.
                Map<String, Object> dm = Json.asMap(d);
                // A nested array is neither a String nor a Map, so dm is null, Json.str gives null
                // and the entry is skipped.
                String depId = d instanceof String s ? s : Json.str(dm, "id");
                if (depId == null) continue;
                // Quilt ids may carry a maven group ("org.quiltmc:quilt_loader"); mods are known by the bare id.
                depId = depId.substring(depId.indexOf(':') + 1);
                m.depends.add(depId);
                // A bare-string entry has dm null, so optional defaults to false and the
                // dependency is required.
                if (!Json.bool(dm, "optional", false)) m.requires.add(depId);
                // Only an object entry can carry versions, so a bare "minecraft" leaves
                // m.minecraft unset.
                if (depId.equals("minecraft") && dm != null) m.minecraft = McVersion.fromRange(range(dm.get("versions")));
            }
        }
        return List.of(m);
    }

    /** The one mod of a fabric.mod.json, or none when it has no id. */
    static List<ModInfo> fabric(String json, String jarLabel, String manifestVersion) {
        Map<String, Object> root = Json.asMap(Json.tryParse(json));
        String id = Json.str(root, "id");
        if (id == null || id.isBlank()) return List.of();
        ModInfo m = new ModInfo(id, orId(Json.str(root, "name"), id), "fabric", jarLabel);
        m.version = version(Json.str(root, "version"), manifestVersion);
        if (Json.str(root, "description") != null) m.description = Json.str(root, "description");
        m.logoPath = icon(root.get("icon"));
        // depends must be present; recommends and suggests are optional. breaks and conflicts are not
        // dependencies at all.
        for (String kind : List.of("depends", "recommends", "suggests")) {
            Map<String, Object> deps = Json.asMap(root.get(kind));
            if (deps == null) continue;
            // Fabric dependency objects map id to a version range; only the keys are ids.
            for (Map.Entry<String, Object> e : deps.entrySet()) {
                m.depends.add(e.getKey());
                if (kind.equals("depends")) {
                    m.requires.add(e.getKey());
                    // Only depends sets the Minecraft version; a minecraft entry under recommends
                    // is recorded as a plain dependency.
                    if (e.getKey().equals("minecraft")) m.minecraft = McVersion.fromRange(range(e.getValue()));
                }
            }
        }
        return List.of(m);
    }

    /** Placeholders become the manifest's version; with none, the version is left empty (unknown). */
    private static String version(String declared, String manifestVersion) {
        // A missing version stays empty rather than taking the manifest's; only a declared
        // placeholder pulls that in.
        if (declared == null) return "";
        return PLACEHOLDER.matcher(declared)
            .replaceAll(Matcher.quoteReplacement(manifestVersion == null ? "" : manifestVersion)).trim();
    }

    private static String orId(String name, String id) {
        return name == null || name.isBlank() ? id : name;
    }

    /**
     * A Fabric or Quilt icon: a path, or a map of pixel size to path, from which the largest is taken, since
     * the logo is drawn as a picture.
     */
    private static String icon(Object icon) {
        if (icon instanceof String s) return s;
        Map<String, Object> sizes = Json.asMap(icon);
        if (sizes == null) return null;
        String best = null;
        int bestSize = -1;
        for (Map.Entry<String, Object> e : sizes.entrySet()) {
            // Keys must be 1 to 6 digits so parseInt cannot overflow; other keys and non-string
            // paths are ignored.
            if (!(e.getValue() instanceof String path) || !e.getKey().matches("\\d{1,6}")) continue;
            int size = Integer.parseInt(e.getKey());
            // Strict >, so the first of equal sizes wins; e.g. {"16": a, "128": b} gives b.
            if (size > bestSize) { bestSize = size; best = path; }
        }
        return best;
    }

    /** A version range given as one string or a list of alternatives, as one string for McVersion.fromRange. */
    private static String range(Object v) {
        if (v instanceof String s) return s;
        List<Object> list = Json.asList(v);
        if (list == null) return null;
        StringBuilder sb = new StringBuilder();
        // Alternatives are joined with spaces and a trailing space, e.g. [">=1.20", "<1.21"] gives
        // ">=1.20 <1.21 "; non-strings are dropped and an empty list gives "".
        for (Object o : list) if (o instanceof String s) sb.append(s).append(' ');
        return sb.toString();
    }

    private static String str(TomlTable t, String key) {
        // A number, boolean or table under the key reads as missing.
        return t.get(List.of(key)) instanceof String s ? s : null;
    }
}

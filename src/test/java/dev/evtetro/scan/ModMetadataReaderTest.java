/*
 * Builds small jars in a temporary mods folder, one per loader descriptor. It runs
 * Scanner.scanModsFolder over the folder into a fresh PackData and checks the ModInfo entries
 * keyed by mod id. check compares name, loader, version and Minecraft version as one list, so a
 * failure shows all four with the id as the message. The second test feeds malformed descriptors
 * and expects no mods and no exception.
 */
package dev.evtetro.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.util.McVersion;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModMetadataReaderTest {

    /** No newline after the last line, which java.util.jar.Manifest would otherwise drop. */
    private static final String MANIFEST = "Manifest-Version: 1.0\nImplementation-Version: 2.4.1";

    /**
     * entries alternates name and content: even indexes are entry names, odd ones their text, so
     * an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static void jar(Path dir, String name, String... entries) throws IOException {
        // Closing the ZipOutputStream writes the zip's central directory, so the jar is complete
        // only after this block.
        try (OutputStream out = Files.newOutputStream(dir.resolve(name)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void check(ModInfo m, String name, String loader, String version, String minecraft) {
        // For an expected null Minecraft version, this relies on McVersion.parse(null) equalling
        // what the reader stores when no Minecraft dependency exists.
        assertEquals(Arrays.asList(name, loader, version, McVersion.parse(minecraft)),
            Arrays.asList(m.name, m.loader, m.version, m.minecraft), m.id);
    }

    @Test
    void eachLoaderDescriptorGivesItsMods(@TempDir Path mods) throws IOException {
        // The manifest's Implementation-Version 2.4.1 fills ${file.jarVersion}, and the range
        // [1.20.1,1.21) yields its lower bound 1.20.1.
        jar(mods, "forge.jar", "META-INF/MANIFEST.MF", MANIFEST, "META-INF/mods.toml", """
            modLoader="javafml"
            [[mods]]
            modId="forgemod"
            version="${file.jarVersion}"
            displayName="Forge Mod"
            [[mods]]
            modId="forgeaddon"
            version="1.0"
            [[dependencies.forgemod]]
            modId="minecraft"
            mandatory=true
            versionRange="[1.20.1,1.21)"
            [[dependencies.forgemod]]
            modId="jei"
            mandatory=false
            """);
        // NeoForge marks dependencies by type instead of mandatory. The open range [1.21.1,) still
        // gives 1.21.1, and optifine, being incompatible, is expected in neither set.
        jar(mods, "neo.jar", "META-INF/MANIFEST.MF", MANIFEST, "META-INF/neoforge.mods.toml", """
            [[mods]]
            modId="neomod"
            version="${file.jarVersion}"
            displayName="Neo Mod"
            [[dependencies.neomod]]
            modId="minecraft"
            type="required"
            versionRange="[1.21.1,)"
            [[dependencies.neomod]]
            modId="curios"
            type="optional"
            [[dependencies.neomod]]
            modId="optifine"
            type="incompatible"
            """);
        // No manifest here, so the version is taken as written. Minecraft lists 1.20.4 then
        // 1.20.2, and the expected 1.20.2 is the lowest, not the first. The icon entry holds the
        // bytes of "png", not an image, so the modLogos check only shows the entry was found.
        jar(mods, "fabric.jar", "assets/fabmod/icon.png", "png", "fabric.mod.json", """
            {"id": "fabmod", "name": "Fabric Mod", "version": "3.0.0",
             "icon": {"16": "assets/fabmod/small.png", "128": "assets/fabmod/icon.png"},
             "depends": {"fabricloader": ">=0.15", "minecraft": ["1.20.4", "1.20.2"]},
             "suggests": {"modmenu": "*"}}
            """);
        // ${version} is filled from the manifest as 2.4.1. The plain string "org.quiltmc:qsl"
        // counts as required and is keyed by the part after the colon, and >=1.19.2 gives 1.19.2.
        jar(mods, "quilt.jar", "META-INF/MANIFEST.MF", MANIFEST, "quilt.mod.json", """
            {"quilt_loader": {"id": "quiltmod", "version": "${version}",
              "metadata": {"name": "Quilt Mod"},
              "depends": [{"id": "minecraft", "versions": ">=1.19.2"}, "org.quiltmc:qsl",
                          {"id": "emi", "optional": true}]}}
            """);

        PackData data = new PackData();
        new Scanner(data).scanModsFolder(mods);
        check(data.mods.get("forgemod"), "Forge Mod", "forge", "2.4.1", "1.20.1");
        // A second [[mods]] entry: no displayName falls back to the id, no dependencies, no Minecraft.
        check(data.mods.get("forgeaddon"), "forgeaddon", "forge", "1.0", null);
        check(data.mods.get("neomod"), "Neo Mod", "neoforge", "2.4.1", "1.21.1");
        check(data.mods.get("fabmod"), "Fabric Mod", "fabric", "3.0.0", "1.20.2");
        check(data.mods.get("quiltmod"), "Quilt Mod", "quilt", "2.4.1", "1.19.2");

        // depends holds every dependency, requires the mandatory ones; an incompatible mod is neither.
        assertEquals(List.of(Set.of("minecraft", "jei"), Set.of("minecraft")),
            List.of(data.mods.get("forgemod").depends, data.mods.get("forgemod").requires));
        assertEquals(List.of(Set.of("minecraft", "curios"), Set.of("minecraft")),
            List.of(data.mods.get("neomod").depends, data.mods.get("neomod").requires));
        assertEquals(List.of(Set.of("fabricloader", "minecraft", "modmenu"), Set.of("fabricloader", "minecraft")),
            List.of(data.mods.get("fabmod").depends, data.mods.get("fabmod").requires));
        assertEquals(List.of(Set.of("minecraft", "qsl", "emi"), Set.of("minecraft", "qsl")),
            List.of(data.mods.get("quiltmod").depends, data.mods.get("quiltmod").requires));
        // Of a Fabric icon map the largest size is the logo, the only one in the jar.
        assertTrue(data.modLogos.containsKey("fabmod"));
    }

    @Test
    void brokenDescriptorsGiveNoModAndNoException(@TempDir Path mods) throws IOException {
        // Each jar breaks differently: an unclosed table header, cut-off JSON, a Quilt descriptor
        // with no id, and a modId that is a number instead of a string.
        jar(mods, "a.jar", "META-INF/mods.toml", "[[mods]\nmodId=\"broken\"\n");
        jar(mods, "b.jar", "fabric.mod.json", "{\"id\": \"broken\", ");
        jar(mods, "c.jar", "quilt.mod.json", "{\"quilt_loader\": {\"version\": \"1.0\"}}");
        jar(mods, "d.jar", "META-INF/neoforge.mods.toml", "[[mods]]\nmodId=7\n");
        PackData data = new PackData();
        new Scanner(data).scanModsFolder(mods);
        // Empty also shows that no broken jar left a partial entry behind.
        assertTrue(data.mods.isEmpty());
    }
}

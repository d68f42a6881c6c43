/*
 * Shared constants plus a version lookup that needs no loader API, only the class's own package
 * and resources.
 */
package dev.evtetro;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common constants and helpers.
 */
public final class Evtetro {
    public static final String MOD_ID = "evtetro";
    public static final String NAME = "Evtetro";

    /**
     * Only static members; no instances.
     */
    private Evtetro() {}

    /**
     * The running version: the jar's implementation version first, then the Fabric descriptor, else "dev".
     */
    public static String version() {
        String v = Evtetro.class.getPackage() == null ? null : Evtetro.class.getPackage().getImplementationVersion();
        if (v == null) {
            try (InputStream in = Evtetro.class.getResourceAsStream("/fabric.mod.json")) {
                if (in != null) {
                    // Takes the first "version" string anywhere in the descriptor; a value
                    // containing "$" does not match, so it also ends in "dev".
                    Matcher m = Pattern.compile("\"version\"\\s*:\\s*\"([^\"$]+)\"")
                            .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) v = m.group(1);
                }
            } catch (IOException | RuntimeException ignored) {}
        }
        return v == null ? "dev" : v;
    }
}

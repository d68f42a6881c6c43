package dev.evtetro.render;

import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the game log for items whose models failed to load or are missing textures.
 *
 * <p>An "Unable to load model" line counts when it is referenced from an {@code #inventory}
 * model or from an {@code item/} model. A "Missing textures in model … #inventory" line
 * counts when the missing texture belongs to the item's own model files (or the model is
 * not in the pack, or the entry is a bare directory). Vanilla items are never reported.
 */
public final class ModelCheck {
  private ModelCheck() {
  }

  // "Unable to load model: 'mod:leaf' referenced from: mod:block#inventory: error"
  private static final Pattern UNABLE = Pattern.compile(
      "Unable to load model: '[^']+' referenced from: ([a-z0-9_.\\-]+):([a-z0-9_./\\-]+?)(#inventory)?: ");
  // "Missing textures in model mod:item#inventory:" followed by indented texture lines.
  private static final Pattern MISSING_TEX = Pattern.compile(
      "Missing textures in model ([a-z0-9_.\\-]+):([a-z0-9_./\\-]+)#inventory:\\R((?:[ \\t]+\\S+\\R?)+)");

  /** Items known-unrenderable by log evidence; empty when there is no usable log. */
  public static Set<String> fromLog(Path instanceDir, PackData data) {
    Path log = instanceDir.resolve("logs/latest.log");
    String text;
    try {
      // Logs over 200 MB are treated as giving no evidence.
      if (!Files.isRegularFile(log) || Files.size(log) > 200_000_000L) {
        return Set.of();
      }
      text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    } catch (IOException | RuntimeException e) {
      return Set.of();
    }
    return fromText(text, data);
  }

  static Set<String> fromText(String text, PackData data) {
    Set<String> out = new TreeSet<>();
    Matcher m = UNABLE.matcher(text);
    while (m.find()) {
      String ns = m.group(1);
      String path = m.group(2);
      if (m.group(3) != null) {
        out.add(ns + ":" + path);
        continue;
      }
      // The item/ prefix is stripped, so "mod:item/foo" becomes "mod:foo".
      if (path.startsWith("item/")) {
        out.add(ns + ":" + path.substring(5));
      }
    }
    // Closed in finally so zips opened by model lookups are released even if matching fails.
    Assets assets = new Assets(data.assets);
    try {
    Matcher t = MISSING_TEX.matcher(text);
    while (t.find()) {
      String item = t.group(1) + ":" + t.group(2);
      // null when the item's model is not in the pack
      Set<String> own = ownTextures(assets, item);
      for (String line : t.group(3).split("\\R")) {
        String l = line.trim();
        // Lines may carry an atlas prefix ending in ".png:" before the texture id.
        int at = l.indexOf(".png:");
        // For example, "minecraft:textures/atlas/blocks.png:mod:item/x" yields "mod:item/x".
        String tex = at >= 0 ? l.substring(at + 5) : l;
        // A trailing "/" marks a bare directory entry, and is always counted.
        if (!tex.isEmpty() && (own == null || own.contains(norm(tex)) || tex.endsWith("/"))) {
          out.add(item);
        }
      }
    }
    } finally {
      assets.close();
    }
    out.removeIf(i -> i.startsWith("minecraft:")); // vanilla items are never reported
    return out;
  }

  private static String norm(String id) {
    // Unqualified ids default to the minecraft namespace, so both sides of the contains check
    // compare in the same form.
    return id.contains(":") ? id : "minecraft:" + id;
  }

  /** Textures declared by the item's model, its parent chain and nested models.
   *  null = model not in pack (no knowledge). */
  private static Set<String> ownTextures(Assets assets, String item) {
    String ns = Names.namespace(item);
    String path = Names.path(item);
    Map<String, Object> json = assets.json("assets/" + ns + "/models/item/" + path + ".json");
    if (json == null) {
      return null;
    }
    Set<String> out = new HashSet<>();
    collect(assets, json, out, 0);
    return out;
  }

  private static void collect(Assets assets, Map<String, Object> json, Set<String> out, int depth) {
    // The depth cap stops parent cycles and very deep nesting.
    if (json == null || depth > 16) {
      return;
    }
    Map<String, Object> tex = Json.asMap(json.get("textures"));
    if (tex != null) {
      for (Object v : tex.values()) {
        if (v instanceof Map && Json.asMap(v).get("sprite") instanceof String) {
          v = Json.asMap(v).get("sprite"); // sprite reference {"sprite":"ns:path"}
        }
        // "#name" refers to another texture variable, not an actual texture.
        if (v instanceof String && !((String) v).startsWith("#")) {
          out.add(norm((String) v));
        }
      }
    }
    Map<String, Object> perspectives = Json.asMap(json.get("perspectives"));
    if (perspectives != null) {
      for (Object p : perspectives.values()) {
        collect(assets, Json.asMap(p), out, depth + 1);
      }
    }
    if (json.get("base") instanceof Map) {
      collect(assets, Json.asMap(json.get("base")), out, depth + 1);
    }
    Map<String, Object> children = Json.asMap(json.get("children"));
    if (children != null) {
      for (Object c : children.values()) {
        collect(assets, Json.asMap(c), out, depth + 1);
      }
    }
    if (json.get("parent") instanceof String) {
      String parent = norm((String) json.get("parent"));
      // Builtin parents have no model file to follow.
      if (!parent.startsWith("minecraft:builtin/")) {
        collect(assets, assets.json("assets/" + Names.namespace(parent) + "/models/"
            + Names.path(parent) + ".json"), out, depth + 1);
      }
    }
  }

  /** Same extraction over explicit log text. */
  public static Set<String> fromLogText(String text, PackData data) {
    return fromText(text, data);
  }

  /** A cache key over the evidence-bearing log lines rather than the whole log.
   *  Empty when there is no usable log or no such lines. */
  public static String logKey(Path instanceDir) {
    Path log = instanceDir.resolve("logs/latest.log");
    try {
      if (!Files.isRegularFile(log) || Files.size(log) > 200_000_000L) {
        return "";
      }
      String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
      Set<String> found = new TreeSet<>();
      Matcher m = UNABLE.matcher(text);
      while (m.find()) {
        // The "#" suffix keeps inventory and plain matches of the same model distinct.
        found.add(m.group(1) + ":" + m.group(2) + (m.group(3) == null ? "" : "#"));
      }
      Matcher t = MISSING_TEX.matcher(text);
      while (t.find()) {
        found.add(t.group(1) + ":" + t.group(2) + "=" + t.group(3)
            .replaceAll("\\s+", " ").trim());
      }
      // The TreeSet sorts and deduplicates the lines, so the key does not depend on their order or
      // on repeats. String.hashCode is the same across runs.
      return found.isEmpty() ? "" : Integer.toHexString(String.join(",", found).hashCode());
    } catch (IOException | RuntimeException e) {
      return "";
    }
  }
}

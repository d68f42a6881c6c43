package dev.evtetro.analysis;

import dev.evtetro.export.FtbText;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pack-aware wrapper over {@link PackData} that turns ids and translation keys
 * into display text, referencing safe keys as {@code {key}} and generating
 * human names when no translation exists.
 */
public final class Text {

    /**
     * Matches %s, %d and %f, optionally positional such as %2$s; the group holds the "2$" part and
     * is null for a plain %s. Other conversions and %% are not matched.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?[sdf]");
    private final PackData data;

    public Text(PackData data) { this.data = data; }

    /**
     * Flatten a string for literal (non-lang) display: drop formatting codes,
     * strip SNBT hazards. Brackets are kept unless they are a formatting tag.
     */
    public static String lit(String s) {
        // Null gives "". Markup becomes a space before runs of spaces collapse. Braces become
        // parentheses, so the result cannot be read as a {key} reference.
        if (s == null) return "";
        // Strip heading/formatting tags specifically, NOT generic [x] brackets.
        return MARKUP.matcher(s)
                .replaceAll(" ").replaceAll(" {2,}", " ")
                .replace("&", "and").replace("{", "(").replace("}", ")").replace("\\", "/")
                .replace("\r", "").replace("\n", " ").replaceAll("§.", "").trim();
    }

    static final Pattern MARKUP = Pattern.compile(
            "\\[/?(?:color|b|i|u|br|bold|italic|underline|obf|s|font)(?:=[^\\]]*)?/?]");

    /**
     * A translation value is "safe" to reference via {@code {key}} only if it will
     * render correctly AND parse in SNBT. Values containing SNBT braces/backslashes,
     * placeholders, or formatting tags are rejected and must be flattened to a
     * literal string instead.
     */
    static boolean safeValue(String v) {
        if (v == null || v.isBlank()) return false;
        // Braces and backslashes would break SNBT or be taken as a nested key reference.
        if (v.indexOf('{') >= 0 || v.indexOf('}') >= 0 || v.indexOf('\\') >= 0) return false;
        if (PLACEHOLDER.matcher(v).find()) return false;  // broken without substitution args
        if (MARKUP.matcher(v).find()) return false;       // would render as raw [text]
        return FtbText.valid(v);
    }

    /**
     * Reference a translation key. Safe values are referenced with {@code {key}} so
     * they still follow language packs; unsafe non-blank values are flattened to a
     * clean literal, and a missing or blank value falls back to {@code fallback}.
     */
    public String key(String key, String fallback) {
        String v = data.lang.get(key);
        if (v != null && safeValue(v)) return "{" + key + "}";
        if (v != null && !v.isBlank()) {
            // Clean up the raw value into a safe literal.
            return lit(v.replaceAll(PLACEHOLDER.pattern(), "..."));
        }
        // The fallback is flattened too; a null fallback gives "".
        return lit(fallback);
    }

    /** True if a real (non-blank) translation exists for the key. */
    public boolean has(String key) {
        String v = data.lang.get(key);
        return v != null && !v.isBlank();
    }

    /** The raw English translation for a key, or null. */
    public String english(String key) { return data.lang.get(key); }

    private static final Pattern KEY_REF = Pattern.compile("\\{([A-Za-z0-9_.\\-]+)}");

    /**
     * Resolve translation markers ({@code {key}}) to <em>literal</em> English text.
     * A key with no lang entry falls back to a prettified name, so no raw
     * {@code {key}} survives.
     */
    public String spelled(String s) {
        if (s == null) return "";
        Matcher m = KEY_REF.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String k = m.group(1);
            String v = data.lang.get(k);
            // Unlike key(), placeholders are dropped, not shown as "...". A missing key uses its
            // last dot segment, so item.mod.copper_gear is prettified from "copper_gear".
            String r = (v != null && !v.isBlank())
                    ? lit(v.replaceAll(PLACEHOLDER.pattern(), "").trim())
                    : Names.prettify(k.substring(k.lastIndexOf('.') + 1));
            // Translated text may contain $ or \, which appendReplacement would otherwise read as
            // group references.
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        m.appendTail(b);
        return b.toString();
    }

    /**
     * An id with namespace mod and path tools/saw gives "mod.tools.saw".
     */
    private static String dotted(String id) {
        return Names.namespace(id) + "." + Names.path(id).replace('/', '.');
    }

    // --- items -------------------------------------------------------------

    public String item(String id) {
        String k = "item." + dotted(id);
        // The block key is tried only when the item key has no non-blank value. If neither has
        // one, key() falls back to the display name.
        if (!has(k)) k = "block." + dotted(id);
        String upgrade = templateName(id);
        if (upgrade != null) {
            // A leading "=" marks a literal name; otherwise it is a lang key.
            String which = upgrade.startsWith("=") ? lit(upgrade.substring(1))
                                                   : key(upgrade, "");
            return which + " " + key(k, data.displayName(id));
        }
        return key(k, data.displayName(id));
    }

    private final Map<String, String> templateNames = new HashMap<>();
    private Map<String, List<String>> tooltipIndex;
    private Map<String, List<String>> itemsByNs;

    /**
     * The specific upgrade a smithing template carries, or null if not a template.
     * An item is a template iff it is named "Smithing Template"; its upgrade is the
     * translation key whose words best match the item's id (e.g. {@code minecraft:
     * netherite_upgrade_smithing_template} → {@code upgrade.minecraft.netherite}).
     * Returns a lang key, or "=" followed by a literal name. Memoized per id.
     */
    String templateName(String id) {
        String path = Names.path(id);
        // The cheap path test runs first; a template must both contain "template" and be named
        // "Smithing Template".
        if (!path.contains("template")) return null;
        if (!"smithing template".equalsIgnoreCase(data.displayName(id))) return null;
        // A miss is stored as "" rather than null, because computeIfAbsent does not record a null
        // result and would rescan every time; transform turns "" back into null.
        return templateNames.computeIfAbsent(id, x -> {
            List<String> mine = Names.tokens(path);
            // Prefer a translated upgrade/trim name whose words the template's id
            // contains — the longest match wins. Scoped to the item's own namespace.
            String best = null; int bestLen = 0;
            for (String prefix : new String[]{"upgrade.", "trim_pattern."}) {
                String nsPrefix = prefix + Names.namespace(id) + ".";
                for (String k : data.langKeys(Set.of(Names.namespace(id)))) {
                    if (!k.startsWith(nsPrefix)) continue;
                    List<String> t = Names.tokens(k.substring(nsPrefix.length()));
                    // Strict ">" keeps the first of equal-length matches, so an upgrade key beats
                    // a trim_pattern key with the same word count.
                    if (!t.isEmpty() && mine.containsAll(t) && t.size() > bestLen
                            && safeValue(data.lang.get(k))) { best = k; bestLen = t.size(); }
                }
            }
            if (best == null) {
                // Strip the generic suffixes so untranslated upgrades still get a name.
                String rest = path.replace("smithing_template", "")
                                  .replace("_template", "")
                                  .replaceAll("^_+|_+$", "");
                if (!rest.isEmpty()) return "=" + Names.prettify(rest);
            }
            return best == null ? "" : best;
        }).transform(v -> v.isEmpty() ? null : v);
    }

    public String entity(String id) {
        return key("entity." + dotted(id), Names.prettify(id));
    }

    public String biome(String id) {
        return key("biome." + dotted(id), Names.prettify(id));
    }

    /**
     * A dimension display name: {@code dimension.<ns>.<path>}, else
     * {@code dimension.<ns>.<path>.name}, with a prettified fallback.
     */
    public String dimension(String id) {
        String k = "dimension." + dotted(id);
        // If neither key exists, the ".name" key is used and key() falls back to the prettified
        // id.
        if (!has(k)) k = "dimension." + dotted(id) + ".name";
        return key(k, Names.prettify(id));
    }

    /** A structure's in-game name, keyed by id ({@code structure.ns.path}).
     *  Missing it falls back to the last segment of the id's path minus a trailing
     *  number — so {@code structure/myth/barrow_0000} reads "Barrow". */
    public String structure(String id) {
        String k = "structure." + dotted(id);
        return key(k, structureFallback(id));
    }

    /** A readable name from a structure id's own path, stripping generation noise. */
    static String structureFallback(String id) {
        String p = Names.path(id);
        int slash = p.lastIndexOf('/');          // structure/myth/barrow_0000 → barrow_0000
        if (slash >= 0) p = p.substring(slash + 1);
        // "barrow_0000" becomes "barrow" and "level2" becomes "level".
        p = p.replaceAll("_?\\d+$", "");         // trailing index → barrow
        return Names.prettify(p);
    }

    public String plainItem(String id) {
        return data.displayName(id);
    }

    // --- text components (advancements, recipes) --------------------------

    /**
     * Flatten a Minecraft JSON text component to display text, resolving
     * {@code translate} keys; templates with {@code %s} / {@code %1$s} placeholders
     * and arguments are substituted into a literal string.
     */
    public String component(Object c, String fallback) {
        if (c instanceof String s) return lit(s);
        Map<String, Object> m = Json.asMap(c);
        if (m != null) {
            String tr = Json.str(m, "translate");
            if (tr != null) {
                String fb = Json.str(m, "fallback");
                java.util.List<Object> with = Json.asList(m.get("with"));
                // A template needing arguments is substituted here and emitted as a
                // clean literal, so an unsubstituted %s is never shipped.
                String v = data.lang.get(tr);
                // Substitution happens only when the lang value exists, has placeholders, and
                // arguments are given. Otherwise key() applies the fallback.
                boolean needsArgs = with != null && !with.isEmpty()
                        && v != null && PLACEHOLDER.matcher(v).find();
                if (needsArgs) return lit(plainComponent(m, 0));
                return key(tr, fb != null ? fb : fallback);
            }
            String t = Json.str(m, "text");
            if (t != null && !t.isBlank()) return lit(t);
        }
        java.util.List<Object> l = Json.asList(c);
        // Only the first element of a list is used here, unlike plainComponent(), which joins all
        // of them.
        if (l != null && !l.isEmpty()) return component(l.get(0), fallback);
        return lit(fallback);
    }

    /** Flatten a text component to fully substituted <em>plain</em> text (for use
     *  inside the book as literal strings, never a raw {@code %s} template). */
    String plainComponent(Object c, int depth) {
        // Nesting deeper than four through lists, "with" or "extra" is dropped as "".
        if (depth > 4 || c == null) return "";
        if (c instanceof String s) return s;
        java.util.List<Object> l = Json.asList(c);
        if (l != null) { StringBuilder sb = new StringBuilder();
            for (Object o : l) sb.append(plainComponent(o, depth + 1)); return sb.toString(); }
        Map<String, Object> m = Json.asMap(c);
        if (m == null) return "";
        String tr = Json.str(m, "translate");
        String out;
        if (tr != null) {
            // Lookup order is the lang value, then "fallback", then the key itself.
            String v = data.lang.getOrDefault(tr, Json.str(m, "fallback") != null
                    ? Json.str(m, "fallback") : tr);
            java.util.List<Object> with = Json.asList(m.get("with"));
            java.util.regex.Matcher pm = PLACEHOLDER.matcher(v);
            StringBuilder sb = new StringBuilder();
            int next = 0;
            while (pm.find()) {
                // A positional "%2$s" gives group "2$" and index 1; a plain %s takes the next
                // sequential index. Positional ones never advance that counter, and "%0$s" gives
                // -1, which falls to "...".
                int idx = pm.group(1) != null
                        ? Integer.parseInt(pm.group(1).substring(0, pm.group(1).length() - 1)) - 1
                        : next++;
                String arg = (with != null && idx >= 0 && idx < with.size())
                        ? plainComponent(with.get(idx), depth + 1) : "...";
                pm.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(arg));
            }
            pm.appendTail(sb);
            out = sb.toString();
        } else {
            out = Json.str(m, "text") != null ? Json.str(m, "text") : "";
        }
        java.util.List<Object> extra = Json.asList(m.get("extra"));
        if (extra != null) out += plainComponent(extra, depth + 1);
        return out;
    }

    /** Join up to {@code max} names as a sentence, summarising the rest as "and more". */
    public static String join(Collection<String> parts, int max) {
        java.util.List<String> l = new ArrayList<>(parts);
        // Allows max + 1 so "and more" never hides a single name. With max 3, four names are all
        // listed and five give "a, b, c and more".
        if (l.size() <= max + 1) return String.join(", ", l);
        return String.join(", ", l.subList(0, max)) + " and more";
    }

    // --- rich tooltips ------------------------------------------------------

    /** Tooltips for a whole item set — keyed {@code <ns>#set}. */
    public List<String> setTooltips(String setId) {
        // Set keys are "<ns>:<name>#set", as produced by looseTargets().
        return tooltips(setId + "#set");
    }

    /**
     * The item's tooltip/description as display lines. Keys vary wildly between
     * mods ({@code item.<ns>.<path>.desc/.tooltip...}, {@code tooltip.<ns>.<path>},
     * {@code <ns>.<path>.tooltip}, ...) so an index is built once by
     * <em>matching each key against the known items</em>, then queried per item.
     */
    public List<String> tooltips(String id) {
        // The index is built on the first call and reused afterwards.
        if (tooltipIndex == null) tooltipIndex = buildTooltipIndex();
        List<String> keys = tooltipIndex.getOrDefault(id, List.of());
        List<String> out = new ArrayList<>();
        String name = data.displayName(id);
        for (String k : keys) {
            String v = data.lang.get(k);
            // Values under 12 characters are skipped, and at most four lines are returned.
            if (v == null || v.length() < 12) continue;
            if (v.equalsIgnoreCase(name)) continue;          // duplicate of the title
            if (PLACEHOLDER.matcher(v).find()) continue;     // needs args we can't fill
            out.add(key(k, v));
            if (out.size() >= 4) break;
        }
        return out;
    }

    /** Map normalized item id → its tooltip/description keys, by matching items to keys. */
    private Map<String, List<String>> buildTooltipIndex() {
        Map<String, List<String>> idx = new HashMap<>();
        for (String k : data.lang.keySet()) {
            String[] p = k.split("\\.");
            if (p.length < 3) continue;
            // Candidate (item-id, matching-prefix) interpretations of this key.
            List<String[]> candidates = new ArrayList<>();
            if ((p[0].equals("item") || p[0].equals("block")) && p.length >= 4) {
                // "item.mod.saw.desc" gives id mod:saw with prefix "item.mod.saw." and tail
                // "desc".
                candidates.add(new String[]{p[1] + ":" + p[2], p[0] + "." + p[1] + "." + p[2] + "."});
                if (p[2].equals("tooltip"))                       // item.<ns>.tooltip.<path>[.n]
                    candidates.add(new String[]{p[1] + ":" + p[3], p[0] + "." + p[1] + ".tooltip." + p[3]});
            }
            // Flat-id item keys that keep <path>_ (e.g. item.mod.foo_bar_flavor): the id
            // is the path up to the last underscore. Weak, so verified by exact item id.
            if ((p[0].equals("item") || p[0].equals("block")) && p.length == 3) {
                int us = p[2].lastIndexOf('_');
                // "item.mod.saw_flavor" gives mod:saw with tail "flavor". us > 0 rejects a leading
                // underscore.
                if (us > 0) candidates.add(new String[]{p[1] + ":" + p[2].substring(0, us),
                        p[0] + "." + p[1] + "." + p[2].substring(0, us) + "_"});
            }
            if (p[0].equals("tooltip") || p[0].equals("lore") || p[0].equals("description")) {
                candidates.add(new String[]{p[1] + ":" + p[2], p[0] + "." + p[1] + "." + p[2]});
                if (p.length >= 4 && p[2].equals("item"))         // tooltip.<ns>.item.<path>[.n]
                    candidates.add(new String[]{p[1] + ":" + p[3], p[0] + "." + p[1] + ".item." + p[3]});
            }
            if (p[1].equals("tooltip"))                            // <ns>.tooltip.<path>[.n]
                candidates.add(new String[]{p[0] + ":" + p[2], p[0] + ".tooltip." + p[2]});
            if (p.length >= 3 && p[p.length - 1].equals("tooltip"))// <ns>.<path>.tooltip
                candidates.add(new String[]{p[0] + ":" + p[1], p[0] + "." + p[1] + ".tooltip"});
            boolean matched = false;
            for (String[] c : candidates) {
                // The first candidate whose tail is a tooltip slot and whose item is known wins.
                // The item is checked and indexed under its normalized id.
                if (k.startsWith(c[1]) && isTooltipKey(k, c[1]) && data.knownItems().contains(Names.normalize(c[0]))) {
                    idx.computeIfAbsent(Names.normalize(c[0]), x -> new ArrayList<>()).add(k);
                    matched = true; break;
                }
            }
            // Loose fallback for keys the id-match can't see.
            if (!matched) for (String target : looseTargets(p))
                idx.computeIfAbsent(target, x -> new ArrayList<>()).add(k);
        }
        // Deterministic order so the chosen key (and its text) is stable across runs.
        for (List<String> l : idx.values()) l.sort(String::compareTo);
        return idx;
    }

    private static final Set<String> MARKERS = Set.of("tooltip", "tooltips", "desc",
            "description", "lore", "info", "information", "flavor", "flavour", "hint",
            "usage", "tip");

    /** Lang key segments that mark text that is <em>not</em> item text (config, GUI,
     *  other registries…), excluded before the loose fallback can mis-attribute it. */
    private static final Set<String> NOT_ITEM_TEXT = Set.of(
            "config", "gui", "screen", "key", "keys", "category", "button", "option",
            "options", "menu", "death", "subtitles", "advancements", "advancement",
            "commands", "command", "jade", "waila", "configuration", "message", "chat",
            "hud", "overlay", "title", "effect", "enchantment", "spell", "biome",
            "entity", "dimension", "structure", "stat", "stats", "attribute");

    /**
     * Resolve the item(s) a key describes when the id-match missed it.
     *
     * <p>Requires a {@link #MARKERS description marker} and a non-vanilla namespace
     * among the key's segments, and no {@link #NOT_ITEM_TEXT} segment. Each other
     * segment is then tried: its longest token prefix that is a known item id wins;
     * a trailing "armor"/"set" word names an item set ({@code <ns>:<name>#set});
     * otherwise a multi-word segment matches up to four items whose path ends in it.
     */
    private List<String> looseTargets(String[] parts) {
        List<String> out = new ArrayList<>();    // candidate item ids to keep
        boolean marker = false;
        String ns = null;
        for (String p : parts) {
            // Any excluded segment rejects the whole key, even after a marker or namespace was
            // seen.
            if (NOT_ITEM_TEXT.contains(p)) return out;
            if (MARKERS.contains(p)) marker = true;
            else if (ns == null && data.namespaceOwner.containsKey(p) && !p.equals("minecraft")) ns = p;
        }
        if (!marker || ns == null) return out;
        Set<String> known = data.knownItems();
        for (String seg : parts) {
            if (seg.equals(ns) || MARKERS.contains(seg) || seg.equals("item")
                    || seg.equals("block") || seg.matches("\\d+")) continue;
            List<String> t = Names.tokens(seg);
            // Longest prefix first: for tokens [iron, saw, blade] it tries iron_saw_blade, then
            // iron_saw, then iron. The armor/set rule fires at the first length ending in that
            // word with no exact item, even if a shorter prefix would match.
            for (int len = t.size(); len >= 1; len--) {            // full run, then down
                String prefix = String.join("_", t.subList(0, len));
                if (known.contains(ns + ":" + prefix)) { out.add(ns + ":" + prefix); return out; }
                // A trailing scope word (…_armor / …_set) names the set without that word.
                if (len >= 2 && (t.get(len - 1).equals("armor") || t.get(len - 1).equals("set"))) {
                    out.add(ns + ":" + String.join("_", t.subList(0, len - 1)) + "#set");
                    return out;
                }
            }
            if (t.size() >= 2) {
                // Nothing exact: collect every known item ending in this name — several
                // variants beat no tooltip at all.
                if (itemsByNs == null) {
                    itemsByNs = new HashMap<>();
                    for (String it : known) itemsByNs.computeIfAbsent(Names.namespace(it), x -> new ArrayList<>()).add(it);
                }
                List<String> bySuffix = new ArrayList<>();
                for (String it : itemsByNs.getOrDefault(ns, List.of()))
                    if (Names.path(it).endsWith("_" + seg)) bySuffix.add(it);
                // More than four suffix matches is too ambiguous; the segment is skipped and the
                // next one is tried.
                if (!bySuffix.isEmpty() && bySuffix.size() <= 4) { out.addAll(bySuffix); return out; }
            }
        }
        return out;
    }

    /**
     * Is {@code k} really a tooltip/description variant of the item in
     * {@code prefix}? We accept only tails that look like tooltip slots — bare,
     * indexed, or a known description part.
     */
    private static boolean isTooltipKey(String k, String prefix) {
        String rest = k.substring(prefix.length()).toLowerCase();
        // Prefixes ending in .tooltip: bare or indexed only.
        if (prefix.endsWith(".tooltip")) return rest.isEmpty() || rest.matches("\\.?\\d+");
        // Prefixes ending in "." or "_": a description marker, optionally indexed or
        // with a sub-part.
        if (prefix.endsWith(".") || prefix.endsWith("_"))
            return rest.matches("(desc|description|tooltip|tooltips|lore|info|information|flavor|flavour)(\\.?\\d+|\\.[a-z_]+)?")
                    || rest.matches("(tooltip|desc|lore)\\d*");
        // Other prefixes: bare, indexed, or a known description marker.
        return rest.isEmpty()
                || rest.matches("(\\.|_)?\\d+")
                || rest.matches("\\.(desc|description|tooltip|lore|info)(\\.\\d+)?");
    }
}

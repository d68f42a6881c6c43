/*
 * Builds cross-reference tables from guide sentences and advancement JSON. The constructor passes
 * every sentence through read, which tests four verb patterns (summon, open, travel, use) and
 * picks ids from the sentence's subjects and mentions to file a Link under a target key.
 * readAdvancements then adds item-used-on-block pairs and summoned entities taken from criteria
 * triggers. keyItems is derived last from all the tables, so it reflects both passes. Every link
 * goes through add, which drops a second link with the same source and target.
 */
package dev.evtetro.analysis;

import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cross-references extracted from natural language. Each yields a factual
 * source->target structure. Also reads advancement JSON for machine-readable
 * equivalents.
 */
public final class Relations {

    /**
     * One directed relation; text holds the sentence it came from, or null when it was built from
     * advancement data.
     */
    public static final class Link {
        public final String from; // subject, may be null
        public final String to;
        public final String text;

        Link(String from, String to, String text) {
            this.from = from; this.to = to; this.text = text;
        }
        @Override public String toString() {
            return from + " -> " + to + (text == null ? "" : " :: " + text);
        }
    }

    private static final Pattern SUMMON = Pattern.compile(
            "(?i)\\b(summon\\w*|awaken(ed|ing)?\\b|calls? (forth|upon)|spawns? (a|an|the)\\b)");
    /**
     * When any of these words appears anywhere in the sentence, read records no summon link for
     * it, even if SUMMON matches.
     */
    private static final Pattern HELPER = Pattern.compile(
            "(?i)\\b(aid|aide|allied|ally|allies|minions?|fight for you|protect you|" +
            "companions?|to help you|on your side)\\b");
    /**
     * Only consulted by the fallback key rule in read, where the sentence's single subject is
     * treated as the opener.
     */
    private static final Pattern LOCK_WORDS = Pattern.compile(
            "(?i)\\b(chest|vault|door|gate|lock|locked|seal|sealed|treasure|room|cell|cage)s?\\b");
    private static final Pattern OPEN = Pattern.compile(
            "(?i)\\b(opens?|unlocks?|unlocking|unseal\\w*)\\b");
    // plain travel verbs only; activation of objects is ALTAR, not TRAVEL
    private static final Pattern TRAVEL = Pattern.compile(
            "(?i)\\b(travel\\w*|carr(y|ies) you|takes? you|teleports? you|" +
            "way to|portal|leads? to|transports? you|gateway|enter)\\b");
    /**
     * Triggers the altar-use pass; the altar itself is then chosen by ALTAR_WORDS tokens, not by
     * where this verb sits.
     */
    private static final Pattern USE = Pattern.compile(
            "(?i)\\b(activat\\w*|offering|sacrific\\w*|place\\w*|right-click\\w*|" +
            "uses?|using|insert\\w*|put|toss\\w*|throw\\w*)\\b");
    // word sets used to decide if an id names an altar rather than the offered item
    private static final Set<String> ALTAR_WORDS = Set.of(
            "altar", "shrine", "pedestal", "idol", "totem", "obelisk", "summoning",
            "ritual", "statue", "monument", "throne", "effigy", "brazier", "beacon",
            "catalyst", "frame", "vault", "spawner");

    private final PackData data;
    private final Set<String> knownItems;

    public final Map<String, List<Link>> summons = new LinkedHashMap<>();   // entity -> links
    public final Map<String, List<Link>> opens = new LinkedHashMap<>();     // key item -> links
    public final Map<String, List<Link>> travel = new LinkedHashMap<>();    // dimension -> links
    public final Map<String, List<Link>> altarUse = new LinkedHashMap<>();  // altar -> links
    public final Map<String, String[]> advUsedOn = new LinkedHashMap<>();   // advId -> {item, block}
    public final Map<String, String> advSummons = new LinkedHashMap<>();    // advId -> entity
    /** Items structurally named as keys or sacrificed/activated objects. */
    public final Set<String> keyItems = new LinkedHashSet<>();

    /**
     * The constructor fills every table before it derives keyItems. Summoners and travel sources
     * count only when they are known items; open keys, altars and both ids of each advancement
     * pair count unconditionally until the final filter.
     */
    public Relations(PackData data, Set<String> knownItems, Guides guides) {
        this.data = data;
        this.knownItems = knownItems;
        // Sentence order fixes map insertion order and decides which sentence text survives when
        // two sentences yield the same source and target.
        for (Guides.Sentence s : guides.sentences()) read(s);
        readAdvancements();
        for (List<Link> l : summons.values())
            for (Link link : l) if (link.from != null && knownItems.contains(link.from)) keyItems.add(link.from);
        for (String k : opens.keySet()) keyItems.add(k);
        for (List<Link> l : travel.values())
            for (Link link : l) if (link.from != null && knownItems.contains(link.from)) keyItems.add(link.from);
        for (String[] u : advUsedOn.values()) { keyItems.add(u[0]); keyItems.add(u[1]); }
        keyItems.addAll(altarUse.keySet());
        // The final filter keeps keyItems inside knownItems whatever the tables contained.
        keyItems.removeIf(i -> !knownItems.contains(i));
    }

    private void read(Guides.Sentence s) {
        // Subjects come first and mentions are appended without duplicates, so every loop over all
        // prefers a subject.
        List<String> all = new ArrayList<>(s.subjects);
        for (String m : s.mentions) if (!all.contains(m)) all.add(m);
        String text = s.text;

        // summons: target is the mention after the verb, else the sole unambiguous
        // entity, unless it is named before the verb or the verb follows a pronoun
        Matcher sm = SUMMON.matcher(text);
        // Only the first SUMMON match is used; its start and end anchor the later searches.
        if (sm.find() && !HELPER.matcher(text).find()) {
            String target = firstAfter(s, sm.end(), this::isEntity);
            if (target == null) {
                String c = only(all, this::isEntity);
                // The lone entity is rejected if it is already named before the verb, or if the
                // verb follows a pronoun plus up to two words. For example, the head "When angered
                // it " matches, so the entity is not assumed to be the target.
                if (c != null && !namedBefore(text, sm.start(), c)
                        && !text.substring(0, sm.start()).matches(
                                "(?is).*\\b(they|it|he|she|which|who)\\s+(\\w+\\s+){0,2}$"))
                    target = c;
            }
            // Drops sentences where the candidate is the one doing the summoning.
            if (target != null && !selfSummon(text, target)) {
                String from = summoner(s, target, sm.end());
                add(summons, target, new Link(from, target, text));
            }
        }

        // keys & chest openers
        Matcher om = OPEN.matcher(text);
        if (om.find()) {
            String key = null;
            // Takes the first known item whose name tokens mark it as a key, in subject-first
            // order.
            for (String id : all) if (knownItems.contains(id) && isKeyName(id)) { key = id; break; }
            // bare possessive-key opener, exactly one known non-key item, near sentence front
            if (key == null && s.subjects.size() == 1 && knownItems.contains(s.subjects.iterator().next())
                    && om.start() < 3 && LOCK_WORDS.matcher(text).find())
                key = s.subjects.iterator().next();
            // The target is the earliest place, or altar-like known item, named after the verb. It
            // may be null, and the link is still recorded.
            if (key != null) {
                String target = firstAfter(s, om.end(), id -> isPlace(id)
                        || knownItems.contains(id) && altarLike(id));
                add(opens, key, new Link(key, target, text));
            }
        }

        // dimension travel
        Matcher tm = TRAVEL.matcher(text);
        if (tm.find()) {
            String dim = null;
            // Picks the first dimension id in subject-first order; without one the sentence yields
            // no travel link.
            for (String id : all) if (data.dimensions.containsKey(id)) { dim = id; break; }
            if (dim != null) {
                String from = null;
                // The source is the first other id that is a known item or an entity; it stays
                // null if there is none.
                for (String id : all)
                    if (!id.equals(dim) && (knownItems.contains(id) || isEntity(id))) { from = id; break; }
                add(travel, dim, new Link(from, dim, text));
            }
        }

        // item used on an altar-like block
        Matcher um = USE.matcher(text);
        if (um.find()) {
            for (String id : all) {
                // An altar must be a known, altar-like item with a block translation key. Only the
                // first such id per sentence is used, because of the break.
                if (knownItems.contains(id) && altarLike(id)
                        && data.lang.containsKey("block." + Names.namespace(id) + "." + Names.path(id))) {
                    // offered item: first other mentioned item
                    String with = null;
                    // The offered item must not itself be altar-like, so an altar is never
                    // recorded as its own offering.
                    for (String o : all)
                        if (!o.equals(id) && knownItems.contains(o) && !altarLike(o)) { with = o; break; }
                    add(altarUse, id, new Link(with, id, text));
                    break;
                }
            }
        }
    }

    /**
     * True when "summoned by" appears before the entity's name, i.e. the entity
     * is the one doing the summoning.
     */
    private boolean selfSummon(String text, String target) {
        // indexOf returns -1 when the target's display name is absent, and no position of
        // "summoned by" is below -1, so the result is false. "summoned by using" is excluded
        // because there the phrase introduces the tool, not the summoner.
        String l = text.toLowerCase(Locale.ROOT);
        return l.contains("summoned by") && !l.contains("summoned by using")
                && l.indexOf("summoned by") < l.indexOf(data.displayName(target).toLowerCase(Locale.ROOT));
    }

    /**
     * The agent of a summoning verb: the first usable mention after the verb,
     * else the first usable sentence subject, else the first usable altar-like mention.
     */
    private String summoner(Guides.Sentence s, String target, int verbEnd) {
        // usable excludes the target, spawn eggs, and any item whose display name equals the
        // target's, so an item that shares the entity's name is not credited as its summoner.
        String targetName = data.displayName(target).toLowerCase(Locale.ROOT);
        Predicate<String> usable = id -> knownItems.contains(id) && !id.equals(target)
                && !Names.path(id).endsWith("_spawn_egg")
                && !data.displayName(id).toLowerCase(Locale.ROOT).equals(targetName);
        String after = firstAfter(s, verbEnd, usable);
        if (after != null) return after;
        for (String id : s.subjects) if (usable.test(id)) return id;
        for (String id : s.mentions)
            if (usable.test(id) && altarLike(id))
                return id;
        return null;
    }

    /** A name for the id appears, normalized, before the given character position. */
    private boolean namedBefore(String text, int pos, String id) {
        // Math.max guards against a negative position. Appending "s" also catches a simple plural.
        String head = text.substring(0, Math.max(0, pos)).toLowerCase(Locale.ROOT);
        for (String n : namesOf(id)) {
            String l = n.toLowerCase(Locale.ROOT);
            if (head.contains(l) || head.contains(l + "s")) return true;
        }
        return false;
    }

    /** Mention whose known name first appears after {@code pos} and is in {@code ok}. */
    private String firstAfter(Guides.Sentence s, int pos, Predicate<String> ok) {
        // Only s.mentions are scanned, not subjects. The winner is the mention whose name occurs
        // earliest in the lowercased remainder. Because the comparison is strict, a tie keeps the
        // mention seen first.
        String rest = s.text.substring(Math.min(pos, s.text.length())).toLowerCase(Locale.ROOT);
        String best = null; int bestAt = Integer.MAX_VALUE;
        for (String id : s.mentions) {
            if (!ok.test(id)) continue;
            for (String name : namesOf(id)) {
                int at = rest.indexOf(name.toLowerCase(Locale.ROOT));
                if (at >= 0 && at < bestAt) { best = id; bestAt = at; }
            }
        }
        return best;
    }

    /**
     * Only entities get more than one name: the entity translation with any trailing bracketed tag
     * removed, plus its aliases. Dimensions try the translation key, then key + ".name", then the
     * prettified id. Biomes use their translation or the prettified id.
     */
    private List<String> namesOf(String id) {
        List<String> out = new ArrayList<>();
        String n = data.displayName(id);
        if (isEntity(id)) {
            String e = data.lang.get("entity." + Names.namespace(id) + "." + Names.path(id));
            if (e != null) n = Guides.plain(e).replaceAll("\\s*\\[[^]]*]$", "");
            out.add(n);
            out.addAll(Guides.aliases(n));
        } else if (data.dimensions.containsKey(id)) {
            String d = "dimension." + Names.namespace(id) + "." + Names.path(id);
            out.add(Guides.plain(data.lang.getOrDefault(d, data.lang.getOrDefault(d + ".name", Names.prettify(id)))));
        } else if (data.structures.containsKey(id))
            out.add(Text.structureFallback(id));
        else if (data.biomes.containsKey(id))
            out.add(Guides.plain(data.lang.getOrDefault("biome." + Names.namespace(id) + "." + Names.path(id), Names.prettify(id))));
        else out.add(n);
        return out;
    }

    /** The single member of ids satisfying ok, or null when zero or several do. */
    private static String only(List<String> ids, Predicate<String> ok) {
        String found = null;
        for (String id : ids) if (ok.test(id)) { if (found != null) return null; found = id; }
        return found;
    }

    /**
     * A known item is never an entity, even when an entity translation key exists for the same id.
     */
    boolean isEntity(String id) {
        return !knownItems.contains(id) && data.lang.containsKey("entity." + Names.namespace(id) + "." + Names.path(id));
    }
    private boolean isPlace(String id) {
        return data.structures.containsKey(id) || data.biomes.containsKey(id) || data.dimensions.containsKey(id);
    }
    /**
     * Compares whole tokens rather than substrings, so the match depends on how Names.tokens
     * splits the id.
     */
    public static boolean isKeyName(String id) {
        for (String t : Names.tokens(id))
            if (t.equals("key") || t.equals("keys") || t.equals("keystone") || t.equals("passkey"))
                return true;
        return false;
    }
    static boolean altarLike(String id) {
        for (String t : Names.tokens(id)) if (ALTAR_WORDS.contains(t)) return true;
        return false;
    }

    /**
     * Duplicates are found by a linear scan on from and to, with nulls compared equal. The first
     * link's text is kept.
     */
    private static void add(Map<String, List<Link>> m, String k, Link l) {
        List<Link> list = m.computeIfAbsent(k, x -> new ArrayList<>());
        for (Link x : list) if (Objects.equals(x.from, l.from) && Objects.equals(x.to, l.to)) return;
        list.add(l);
    }

    @SuppressWarnings("unchecked")
    private void readAdvancements() {
        // Skips advancements with no criteria or with more than three criteria.
        for (Map.Entry<String, Map<String, Object>> e : data.advancements.entrySet()) {
            Map<String, Object> criteria = Json.asMap(e.getValue().get("criteria"));
            if (criteria == null || criteria.size() > 3) continue;
            for (Map.Entry<String, Object> c : criteria.entrySet()) {
                Map<String, Object> cm = Json.asMap(c.getValue());
                String trigger = Json.str(cm, "trigger");
                if (trigger == null) continue;
                trigger = Names.normalize(trigger);
                Object cond = cm.get("conditions");
                // All four block-interaction triggers share one extraction path.
                if (trigger.equals("minecraft:item_used_on_block") || trigger.equals("minecraft:placed_block")
                        || trigger.equals("minecraft:default_block_use") || trigger.equals("minecraft:any_block_use")) {
                    Set<String> items = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
                    collectUse(cond, null, items, blocks);
                    // Both picks must be known items, and the item must differ from the block.
                    String item = first(items), block = first(blocks);
                    if (item != null && block != null && !item.equals(block)) {
                        // put overwrites, so when several criteria qualify, the last one of the
                        // advancement wins.
                        advUsedOn.put(e.getKey(), new String[]{item, block});
                        if (isKeyName(item)) add(opens, item, new Link(item, block, null));
                    }
                } else if (trigger.equals("minecraft:summoned_entity")) {
                    Set<String> types = new LinkedHashSet<>();
                    collectNamed(cond, "type", types);
                    String ent = null;
                    // The first collected type that is an entity is taken; the others are ignored.
                    for (String t : types) if (isEntity(t)) { ent = t; break; }
                    if (ent != null) advSummons.put(e.getKey(), ent);
                } else if (Names.path(trigger).contains("summon")
                        || Names.path(e.getKey()).contains("summon")) {
                    // entity ids named in the advancement path around "summon"
                    String path = Names.path(e.getKey());
                    // Only the last path segment is used. For "tools/summon_wither", splitting on
                    // "summon_?" gives "" and "wither". The blank part is skipped, and "ns:wither"
                    // is stored if it is an entity.
                    path = path.substring(path.lastIndexOf('/') + 1);
                    for (String part : path.split("summon_?")) {
                        // Strips one leading or trailing underscore left over from the split. A
                        // later valid part overwrites an earlier one.
                        String id = Names.namespace(e.getKey()) + ":" + part.replaceAll("^_|_$", "");
                        if (!part.isBlank() && isEntity(id))
                            advSummons.put(e.getKey(), id);
                    }
                }
            }
        }
    }

    /**
     * Returns the first member in insertion order that is a known item, or null.
     */
    private String first(Set<String> s) {
        for (String x : s) if (knownItems.contains(x)) return x;
        return null;
    }

    /**
     * Extracts item/block ids from a loot-style predicate tree, tracking context
     * by key name. The ambiguous key "predicate" is attributed by its owning
     * condition: location_check to a block, match_tool to an item.
     */
    private void collectUse(Object node, String key, Set<String> items, Set<String> blocks) {
        // A role is inherited by every nested node until a key reassigns it. For
        // {"location":{"block":{"blocks":["m:altar"]}},"item":{"items":["m:key"]}} the result is
        // blocks {m:altar} and items {m:key}.
        if (node instanceof Map) {
            Map<String, Object> m = Json.asMap(node);
            String cond = Json.str(m, "condition");
            for (Map.Entry<String, Object> e : m.entrySet()) {
                String k = e.getKey(), role = key;
                if (k.equals("block") || k.equals("blocks")
                        || "minecraft:location_check".equals(cond) && k.equals("predicate")) role = "block";
                else if (k.equals("item") || k.equals("items")
                        || "minecraft:match_tool".equals(cond) && k.equals("predicate")) role = "item";
                // a single location object describes the block
                if (k.equals("location") && !(e.getValue() instanceof List)) role = "block";
                collectUse(e.getValue(), role, items, blocks);
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) collectUse(o, key, items, blocks);
        } else if (node instanceof String) {
            String s = (String) node;
            // Strings without a role, and tag references starting with "#", are ignored.
            if (key == null || s.startsWith("#")) return;
            String id = Names.normalize(s);
            if (Names.looksLikeId(id)) (key.equals("block") ? blocks : items).add(id);
        }
    }

    @SuppressWarnings("unchecked")
    private static void collectNamed(Object node, String name, Set<String> out) {
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                if (e.getKey().equals(name) && e.getValue() instanceof String)
                    out.add(Names.normalize((String) e.getValue()));
                else collectNamed(e.getValue(), name, out);
            }
        } else if (node instanceof List)
            for (Object o : (List<?>) node) collectNamed(o, name, out);
    }

    /**
     * Emits one line per link or advancement entry, grouped in a fixed category order.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        summons.forEach((k, v) -> v.forEach(l -> sb.append("SUMMON ").append(l).append('\n')));
        opens.forEach((k, v) -> v.forEach(l -> sb.append("OPENS ").append(l).append('\n')));
        travel.forEach((k, v) -> v.forEach(l -> sb.append("TRAVEL ").append(l).append('\n')));
        altarUse.forEach((k, v) -> v.forEach(l -> sb.append("ALTAR ").append(l).append('\n')));
        advUsedOn.forEach((k, v) -> sb.append("USED_ON ").append(k).append(" ").append(v[0])
                .append(" on ").append(v[1]).append('\n'));
        advSummons.forEach((k, v) -> sb.append("ADV_SUMMON ").append(k).append(" ").append(v).append('\n'));
        return sb.toString();
    }

    /**
     * Counts distinct keys per text-derived table, not links. The two advancement tables are left
     * out.
     */
    static Map<String, Integer> counts(Relations r) {
        Map<String, Integer> m = new HashMap<>();
        m.put("summons", r.summons.size());
        m.put("opens", r.opens.size());
        m.put("travel", r.travel.size());
        m.put("altars", r.altarUse.size());
        return m;
    }
}

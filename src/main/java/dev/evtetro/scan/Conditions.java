/*
 * Decides whether recipe condition blocks pass. evalAll requires each entry to pass eval, which
 * reads the condition's type, picks a case by its Names.path, and recurses for not, and, and or.
 * World facts come from a Context whose item and tag lookups may answer null for unknown, and each
 * case decides which way an unknown answer falls. evalAllEarly builds a Context from a mod
 * predicate alone, so every item and tag lookup is unknown.
 */
package dev.evtetro.scan;

import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Evaluates Forge-style "condition" blocks. Unknown condition types and missing values pass.
 */
public final class Conditions {

    private Conditions() {}

    /** What conditions need to know about the world. */
    public interface Context {
        /**
         * Always answers definitely, unlike the two lookups below.
         */
        boolean modLoaded(String modId);

        /** True, false, or null when it cannot be known. */
        Boolean itemExists(String normalizedId);

        /** True, false, or null when it cannot be known. */
        Boolean tagEmpty(String normalizedTag);
    }

    /** Evaluates with only mod presence known; item and tag lookups are unknown. */
    static boolean evalAllEarly(List<Object> conds, Predicate<String> modLoaded) {
        // Under this context, item_exists passes whenever its namespace's mod is loaded, tag_empty
        // always fails, and tags_populated passes.
        Context ctx = new Context() {
            @Override
            public boolean modLoaded(String modId) {
                return modLoaded.test(modId);
            }

            @Override
            public Boolean itemExists(String itemId) {
                return null;
            }

            @Override
            public Boolean tagEmpty(String tagId) {
                return null;
            }
        };
        return evalAll(conds, ctx);
    }

    /** Whether every condition in the list passes. A null list passes. */
    public static boolean evalAll(List<Object> conds, Context ctx) {
        // Stops at the first failing condition, and an empty list passes.
        if (conds == null) return true;
        for (Object c : conds) {
            if (!eval(c, ctx)) return false;
        }
        return true;
    }

    /** Evaluate one condition value. Unknown condition types pass. */
    public static boolean eval(Object cond, Context ctx) {
        // When Json.asMap gives null the value passes, as does a map with neither a type nor a
        // condition key.
        Map<String, Object> c = Json.asMap(cond);
        if (c == null) return true;
        String type = Json.str(c, "type");
        if (type == null) type = Json.str(c, "condition");
        if (type == null) return true;
        // The case is chosen by Names.path of the type, not by the raw type string.
        String t = Names.path(type);
        switch (t) {
            case "mod_loaded": {
                String id = Json.str(c, "modid");
                if (id == null) id = Json.str(c, "mod");
                // A missing mod id under both keys passes.
                return id == null || ctx.modLoaded(id);
            }
            case "all_mods_loaded":
            case "any_mods_loaded": {
                List<Object> vals = Json.asList(c.get("values"));
                if (vals == null) return true;
                boolean any = false;
                boolean all = true;
                for (Object v : vals) {
                    // Non-string entries count as not loaded. An empty list makes all_mods_loaded
                    // pass and any_mods_loaded fail, because all starts true and any starts false.
                    boolean loaded = v instanceof String && ctx.modLoaded((String) v);
                    any |= loaded;
                    all &= loaded;
                }
                return t.startsWith("all") ? all : any;
            }
            case "not": {
                Object v = c.get("value");
                // A missing value passes rather than being negated. An unknown inner type passes,
                // so not of it fails.
                return v == null || !eval(v, ctx);
            }
            case "and": {
                List<Object> vals = Json.asList(c.get("values"));
                // An empty and list passes, since allMatch on no elements is true.
                return vals == null || vals.stream().allMatch(v -> eval(v, ctx));
            }
            case "or": {
                List<Object> vals = Json.asList(c.get("values"));
                // An empty or list fails, since anyMatch on no elements is false, while a missing
                // list passes.
                return vals == null || vals.stream().anyMatch(v -> eval(v, ctx));
            }
            case "true":
                return true;
            case "false":
                return false;
            case "item_exists": {
                String item = Json.str(c, "item");
                if (item == null) return true;
                // An item from an absent mod never exists.
                if (!ctx.modLoaded(Names.namespace(item))) return false;
                Boolean exists = ctx.itemExists(Names.normalize(item));
                // An unknown answer passes, so without item lookups this condition depends only on
                // the mod.
                return exists == null || exists;
            }
            case "tag_empty": {
                String tag = Json.str(c, "tag");
                if (tag == null) return true;
                Boolean empty = ctx.tagEmpty(Names.normalize(tag));
                // Here unknown fails: only a tag known to be empty passes.
                return empty != null && empty;
            }
            case "tags_populated": {
                List<Object> vals = Json.asList(c.get("values"));
                if (vals == null) return true;
                for (Object v : vals) {
                    if (v instanceof String) {
                        // The '#' is removed before lookup. Only a tag known to be empty fails the
                        // condition, so unknown passes.
                        Boolean empty = ctx.tagEmpty(Names.normalize(((String) v).replace("#", "")));
                        if (empty != null && empty) return false;
                    }
                }
                return true;
            }
            case "registry_contains": {
                // Without the live registry, only fail on a namespace whose mod is absent.
                List<Object> vals = Json.asList(c.get("values"));
                if (vals == null) return true;
                for (Object v : vals) {
                    if (v instanceof String && !ctx.modLoaded(Names.namespace((String) v))) {
                        return false;
                    }
                }
                return true;
            }
            default:
                // Unknown condition: pass.
                return true;
        }
    }
}

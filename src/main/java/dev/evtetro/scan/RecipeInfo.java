package dev.evtetro.scan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A recipe reduced to its game-meaning: what goes in, what comes out. */
public final class RecipeInfo {
    public final String id;
    public final String type;
    public final String source;       // where the recipe was read from

    /** An input slot may hold several items (tag or explicit alternatives). */
    public static final class Ingredient {
        public final List<String> items = new ArrayList<>();   // explicit ids
        public final List<String> tags  = new ArrayList<>();   // tag ids, no '#'
        /**
         * An ingredient is empty only when it has neither explicit items nor tags.
         */
        public boolean isEmpty() { return items.isEmpty() && tags.isEmpty(); }
        public static Ingredient ofItem(String id) {
            Ingredient i = new Ingredient(); i.items.add(id); return i;
        }
        @Override public String toString() {
            List<String> all = new ArrayList<>(items);
            // Tags are stored without "#" and get it back only for display.
            tags.forEach(t -> all.add("#" + t));
            return all.toString();
        }
    }

    public final List<Ingredient> inputs = new ArrayList<>();
    public final List<String> outputs = new ArrayList<>();
    /** Load conditions, or null. */
    public List<Object> conditions;

    public int slots;                  // crafting: slots used (≤9)

    /** Crafting only: the shaped pattern rows. */
    public List<String> pattern;

    /** Crafting only: the shaped key. */
    public Map<Character, Ingredient> key;

    public int outputCount = 1;
    public Set<String> words;
    public String container;            // item it's placed onto

    public final Map<String, Integer> roles = new HashMap<>();

    /** Explicit crafting-table verdict; null falls back to the type name. */
    public Boolean craftingTable;

    public RecipeInfo(String id, String type, String source) {
        this.id = id; this.type = type; this.source = source;
    }

    /**
     * A non-null craftingTable overrides the type name in either direction.
     */
    public boolean isCrafting() {
        // A stamped verdict wins; otherwise judge by the type's path.
        if (craftingTable != null) return craftingTable;
        // With no ':' in the type, indexOf gives -1 and the whole type is used. For example,
        // "minecraft:crafting_shaped" gives "crafting_shaped", but "x:mechanical_crafting" is not
        // crafting. The type must be non-null.
        String p = type.substring(type.indexOf(':') + 1);
        return p.startsWith("crafting") || p.contains("shaped") || p.contains("shapeless");
    }

    @Override public String toString() {
        return id + " [" + type + "] " + inputs + " -> " + outputs;
    }
}

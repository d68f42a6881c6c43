/*
 * Turns one parsed recipe JSON tree into a RecipeInfo by reading its key names and value shapes
 * rather than per-type schemas. read first unwraps "conditional" recipes by recursing into the
 * first alternative whose conditions pass. It then gathers declared conditions, inputs through
 * collectInputs, gatherAlternatives and addRef, and outputs through collectOutputs. Last, it
 * decides whether the recipe fits a crafting grid. Keys are matched lowercased: SKIP_KEYS and
 * SKIP_FRAGMENTS drop metadata and non-item resources, output-like keys go to output collection,
 * and fluid-like maps are dropped everywhere. The helpers share only the constant key sets, and
 * all results go into the RecipeInfo being filled.
 */
package dev.evtetro.scan;

import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Reads recipe JSON shapes directly.
 */
public final class RecipeReader {
  private RecipeReader() {
  }

  /**
   * Matched exactly against lowercased keys at the top level, inside compound ingredients, inside
   * alternatives and inside output maps. "tag" is deliberately absent, so tag strings still reach
   * addRef.
   */
  private static final Set<String> SKIP_KEYS = Set.of("type", "fabric:type", "conditions", "forge:conditions",
      "neoforge:conditions", "fabric:load_conditions", "group", "category", "pattern", "cookingtime", "cooking_time",
      "experience", "show_notification", "processingtime", "processing_time", "heatrequirement", "heat_requirement",
      "duration", "time", "ticks", "chance", "count", "amount", "nbt", "components", "subtracted", "keepheldtool",
      "keep_held_item", "recipe_book_category", "result_count", "id_count", "show_in_recipe_book", "tooltip",
      "description", "name", "tool", "tools", "held_item", "helditem");

  /**
   * Matched as substrings, so "input_fluid" and "energyPerTick" are both skipped along with their
   * whole subtrees.
   */
  private static final String[] SKIP_FRAGMENTS = {
      "fluid", "gas", "chemical", "slurry", "infus", "pigment", "energy", "sound", "particle", "dimension", "biome",
      "entity", "effect", "enchant", "advancement", "loot", "attribute", "mana", "heat", "temperature", "weather",
      "potion", "aspect", "research", "stage" };

  /**
   * Exact names, checked in addition to any key containing "result" or "output".
   */
  private static final Set<String> OUTPUT_KEYS = Set.of("secondaries", "byproducts", "byproduct", "drops", "products",
      "product", "produce", "yield");

  /**
   * For these keys a flat list of leaves is one slot with alternatives rather than several slots;
   * keys of at most two characters are treated the same way in collectInputs.
   */
  private static final Set<String> SINGULAR_INGREDIENT_KEYS = Set.of("ingredient", "input", "base", "addition",
      "template", "value", "item", "tag", "material", "catalyst", "center", "core", "reagent");

  /**
   * Parses one recipe JSON root into an abstracted entry, or null when it
   * carries no usable recipe type.
   */
  public static RecipeInfo read(String id, Object parsed, String source, Predicate<String> modLoaded) {
    // A root that is not a map, or that has no "type" string, yields null.
    Map<String, Object> json = Json.asMap(parsed);
    if (json == null) {
      return null;
    }
    String type = Json.str(json, "type");
    if (type == null) {
      return null;
    }
    // Normalizing before taking the path means the "conditional" test and the namespace test below
    // both see the normalized id.
    type = Names.normalize(type);
    String typePath = Names.path(type);

    // Only the first alternative that has no conditions list, or whose conditions all pass, is
    // used. Its result, even null, is returned without trying later alternatives. If none
    // qualifies, the result is null.
    if (typePath.equals("conditional")) {
      List<Object> alts = Json.asList(json.get("recipes"));
      if (alts == null) {
        return null;
      }
      for (Object alt : alts) {
        Map<String, Object> a = Json.asMap(alt);
        if (a == null) {
          continue;
        }
        List<Object> conds = Json.asList(a.get("conditions"));
        if (conds != null && !Conditions.evalAllEarly(conds, modLoaded)) {
          continue;
        }
        return read(id, a.get("recipe"), source, modLoaded);
      }
      return null;
    }

    RecipeInfo r = new RecipeInfo(id, type, source);
    // Word bags and containers are gathered only for non-minecraft types.
    if (!Names.namespace(type).equals("minecraft")) {
      r.words = new LinkedHashSet<>();
      words(json, r.words, 0);
      Object c = json.get("container");
      // The container may be a plain string or a map holding "item" or "id". It is kept only when
      // it contains a colon.
      String cid = c instanceof String ? (String) c
          : Json.str(Json.asMap(c), "item") != null ? Json.str(Json.asMap(c), "item")
          : Json.str(Json.asMap(c), "id");
      if (cid != null && cid.contains(":")) {
        r.container = cid;
      }
    }

    // collect declared conditions
    for (String ck : new String[] { "conditions", "forge:conditions", "neoforge:conditions", "fabric:load_conditions" }) {
      // A list of conditions is appended element by element, and a single map is appended as one
      // entry. All four keys feed one list, which stays null when none is present.
      List<Object> c = Json.asList(json.get(ck));
      if (c != null) {
        if (r.conditions == null) {
          r.conditions = new ArrayList<>();
        }
        r.conditions.addAll(c);
      } else if (Json.asMap(json.get(ck)) != null) {
        if (r.conditions == null) {
          r.conditions = new ArrayList<>();
        }
        r.conditions.add(json.get(ck));
      }
    }

    // inputs = any ingredient-shaped value in a non-output slot, outputs =
    // result/output-like keys, excluding secondary ones
    List<Object[]> outs = new ArrayList<>();
    // Map iteration order sets the order of inputs, and so the indexes recorded in roles.
    for (Map.Entry<String, Object> e : json.entrySet()) {
      String k = e.getKey();
      String kl = k.toLowerCase(Locale.ROOT);
      if (SKIP_KEYS.contains(kl) || isSkipFragment(kl)) {
        continue;
      }
      // A key such as "secondary_output" is an output key and also a secondary key, so it is
      // dropped entirely. Primary outputs start at chance 1.0.
      if (isOutputKey(kl)) {
        if (!isSecondaryKey(kl)) {
          collectOutputs(e.getValue(), outs, 1.0);
        }
        continue;
      }
      // The size snapshot lets a role be recorded only when the key produced exactly one
      // ingredient, whose index is then before.
      int before = r.inputs.size();
      collectInputs(e.getValue(), kl, r.inputs);
      // Role-named inputs (template/base/addition) get their slot index recorded
      if ((kl.equals("template") || kl.equals("base") || kl.equals("addition")) && r.inputs.size() == before + 1) {
        r.roles.put(kl, before);
      }
    }
    // keep_held_item: the last input is dropped
    if ((Json.bool(json, "keepHeldItem", false) || Json.bool(json, "keep_held_item", false))
        && r.inputs.size() >= 2) {
      // At least two inputs must remain, so a single-input recipe keeps its only input. The
      // removed input is the last in iteration order.
      r.inputs.remove(r.inputs.size() - 1);
    }
    // Outputs keep only entries whose chance is at least half the highest. For chances 1.0, 0.6
    // and 0.25 the threshold is 0.5, so the first two stay. Duplicate ids are added once, and an
    // empty outs list leaves outputs empty.
    double max = 0;
    for (Object[] o : outs) {
      max = Math.max(max, (double) o[1]);
    }
    for (Object[] o : outs) {
      if ((double) o[1] >= 0.5 * max && !r.outputs.contains(o[0])) {
        r.outputs.add((String) o[0]);
      }
    }
    r.outputCount = outputCount(json);

    // crafting-table shape when dimensions are declared
    boolean byName = r.isCrafting();
    List<Object> ingredients = Json.asList(json.get("ingredients"));
    if (Json.asList(json.get("pattern")) != null && Json.asMap(json.get("key")) != null) {
      // Slots count every non-space pattern character, even characters missing from the key.
      r.slots = countPatternSlots(json);
      readPattern(json, r);
      // readPattern accepts up to 9x9, but anything beyond 3x3, or a pattern left null, is not a
      // crafting-table recipe.
      if (r.pattern == null || r.pattern.size() > 3 || r.pattern.stream().anyMatch(row -> row.length() > 3)) {
        r.craftingTable = false; // unreadable or larger than 3x3
      } else if (!byName && plainCraft(json)) {
        r.craftingTable = true;
      }
    } else if (ingredients != null
        && (byName || CRAFTING_CATEGORIES.contains(String.valueOf(json.get("category"))) && plainCraft(json))) {
      r.slots = ingredients.size();
      if (ingredients.size() > 9) {
        r.craftingTable = false;
      } else if (!byName) {
        r.craftingTable = true;
      }
    }
    return r;
  }

  private static final Set<String> CRAFTING_CATEGORIES = Set.of("building", "redstone", "equipment", "misc");

  /**
   * True when no top-level key hints at machine requirements (time, energy,
   * fluid, temperature, catalyst and the like).
   */
  private static boolean plainCraft(Map<String, Object> json) {
    // Any top-level key containing a fragment disqualifies the recipe. For example "experience"
    // matches both "experience" and "xp", and "blockstate" matches "block".
    for (String k : json.keySet()) {
      String kl = k.toLowerCase(Locale.ROOT);
      for (String f : new String[] { "time", "energy", "power", "duration", "heat", "fluid", "experience", "xp", "mana",
          "ticks", "processing", "dimension", "biome", "temperature", "catalyst", "station", "block" }) {
        if (kl.contains(f)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Substring match, so "bonus_results" and "extra_output" are both secondary.
   */
  static boolean isSecondaryKey(String kl) {
    return kl.contains("secondar") || kl.contains("byproduct") || kl.contains("bonus") || kl.contains("extra");
  }

  /**
   * Substring match, so "results" and "result_item" count as outputs.
   */
  static boolean isOutputKey(String kl) {
    return kl.contains("result") || kl.contains("output") || OUTPUT_KEYS.contains(kl);
  }

  static boolean isSkipFragment(String kl) {
    for (String f : SKIP_FRAGMENTS) {
      if (kl.contains(f)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Result count from result.count / output.count, else a top-level count.
   * Absent or outside (0,64]: one item.
   */
  private static int outputCount(Map<String, Object> json) {
    // "result" is tried before "output". The first numeric count found decides, and an
    // out-of-range value such as 128 gives 1 without falling back to the top-level count.
    for (String k : new String[] { "result", "output" }) {
      Map<String, Object> m = Json.asMap(json.get(k));
      if (m != null && m.get("count") instanceof Number) {
        int n = ((Number) m.get("count")).intValue();
        return n > 0 && n <= 64 ? n : 1;
      }
    }
    Object n = json.get("count");
    return n instanceof Number && ((Number) n).intValue() > 0 && ((Number) n).intValue() <= 64
        ? ((Number) n).intValue()
        : 1;
  }

  /**
   * Stores the pattern rows and key symbols as declared; leaves them unset
   * when the pattern is missing, malformed or too large.
   */
  private static void readPattern(Map<String, Object> json, RecipeInfo r) {
    List<Object> rows = Json.asList(json.get("pattern"));
    Map<String, Object> key = Json.asMap(json.get("key"));
    // On any early return r.pattern stays null, which read treats as not fitting a crafting table.
    if (rows == null || key == null || rows.isEmpty() || rows.size() > 9) {
      return;
    }
    List<String> pattern = new ArrayList<>();
    for (Object row : rows) {
      // One non-string or over-long row abandons the whole pattern.
      if (row instanceof String && ((String) row).length() <= 9) {
        pattern.add((String) row);
      } else {
        return;
      }
    }
    Map<Character, RecipeInfo.Ingredient> symbols = new HashMap<>();
    for (Map.Entry<String, Object> e : key.entrySet()) {
      // Multi-character key entries cannot be pattern symbols and are ignored.
      if (e.getKey().length() != 1) {
        continue;
      }
      List<RecipeInfo.Ingredient> found = new ArrayList<>();
      // "key" is not a singular key and has three characters, so a list such as ["a:x","a:y"]
      // yields two ingredients. The merge below folds them back into one slot.
      collectInputs(e.getValue(), "key", found);
      if (found.isEmpty()) {
        continue;
      }
      // The first found ingredient is extended in place and becomes the symbol's ingredient.
      RecipeInfo.Ingredient merged = found.get(0);
      for (int i = 1; i < found.size(); i++) {
        merged.items.addAll(found.get(i).items);
        merged.tags.addAll(found.get(i).tags);
      }
      symbols.put(e.getKey().charAt(0), merged);
    }
    r.pattern = pattern;
    r.key = symbols;
  }

  private static int countPatternSlots(Map<String, Object> json) {
    List<Object> pattern = Json.asList(json.get("pattern"));
    if (pattern == null) {
      return 0;
    }
    int n = 0;
    // Non-string rows are ignored here, unlike in readPattern.
    for (Object row : pattern) {
      if (row instanceof String) {
        for (char c : ((String) row).toCharArray()) {
          if (c != ' ') {
            n++;
          }
        }
      }
    }
    return n;
  }

  /**
   * Recursive, key-agnostic input extraction. Ingredient-shaped subtrees
   * become inputs whatever the slot is named; fluid-like trees and skipped
   * keys never do.
   */
  @SuppressWarnings("unchecked")
  private static void collectInputs(Object node, String key, List<RecipeInfo.Ingredient> out) {
    if (node instanceof String) {
      RecipeInfo.Ingredient ing = new RecipeInfo.Ingredient();
      addRef(ing, (String) node, key);
      if (!ing.isEmpty()) {
        out.add(ing);
      }
    } else if (node instanceof Map) {
      Map<String, Object> m = Json.asMap(node);
      // A fluid-like map discards its whole subtree, including any items nested inside it.
      if (isFluidLike(m)) {
        return;
      }
      // A { type, ingredient } wrapper counts as one ingredient
      Object wrapped = inner(m);
      if (wrapped != null) {
        RecipeInfo.Ingredient ing = new RecipeInfo.Ingredient();
        gatherAlternatives(wrapped, ing, "ingredient");
        if (!ing.isEmpty()) {
          out.add(ing);
        }
        return;
      }
      // A leaf map flattens into one ingredient, with the current key passed on so tag-keyed
      // strings become tags.
      if (isIngredientLeaf(m)) {
        RecipeInfo.Ingredient ing = new RecipeInfo.Ingredient();
        gatherAlternatives(m, ing, key);
        if (!ing.isEmpty()) {
          out.add(ing);
        }
        return;
      }
      // Compound ingredients: descend into the remaining keys
      for (Map.Entry<String, Object> e : m.entrySet()) {
        String kl = e.getKey().toLowerCase(Locale.ROOT);
        if (SKIP_KEYS.contains(kl) || isSkipFragment(kl) || isOutputKey(kl)) {
          continue;
        }
        collectInputs(e.getValue(), kl, out);
      }
    } else if (node instanceof List) {
      List<Object> l = Json.asList(node);
      // Under "ingredient", the list ["a:x","#a:t"] becomes one slot with two alternatives, while
      // under "ingredients" it becomes two slots.
      boolean singular = SINGULAR_INGREDIENT_KEYS.contains(key) || key.length() <= 2;
      // allMatch is true for an empty list, but the resulting ingredient is empty and is not
      // added.
      boolean leaves = l.stream().allMatch(RecipeReader::isLeafLike);
      if (singular && leaves) {
        // One slot, several alternatives
        RecipeInfo.Ingredient ing = new RecipeInfo.Ingredient();
        for (Object o : l) {
          gatherAlternatives(o, ing, key);
        }
        if (!ing.isEmpty()) {
          out.add(ing);
        }
      } else {
        for (Object o : l) {
          // A nested list always forms one slot, whatever the key.
          if (o instanceof List) {
            // inner list: one slot's alternatives
            RecipeInfo.Ingredient ing = new RecipeInfo.Ingredient();
            gatherAlternatives(o, ing, key);
            if (!ing.isEmpty()) {
              out.add(ing);
            }
          } else {
            collectInputs(o, key, out);
          }
        }
      }
    }
  }

  /** The ingredient under a { type, ingredient|base } wrapper, or null. */
  private static Object inner(Map<String, Object> m) {
    // A wrapper needs a "type" or "fabric:type" string. "ingredient" is preferred over "base".
    if (!(m.get("type") instanceof String) && !(m.get("fabric:type") instanceof String)) {
      return null;
    }
    for (String k : new String[] { "ingredient", "base" }) {
      Object v = m.get(k);
      if (v instanceof Map || v instanceof List || v instanceof String) {
        return v;
      }
    }
    return null;
  }

  /**
   * Fluid maps count as leaf-like, so a singular list mixing items and fluids stays one slot.
   * gatherAlternatives then drops the fluid entries.
   */
  private static boolean isLeafLike(Object o) {
    if (o instanceof String) {
      return true;
    }
    Map<String, Object> m = Json.asMap(o);
    return m != null && (isIngredientLeaf(m) || isFluidLike(m));
  }

  private static boolean isIngredientLeaf(Map<String, Object> m) {
    // && binds tighter than ||. An "id" map counts as an item leaf only without "amount", which
    // mirrors the fluid rule in isFluidLike.
    return m.get("item") instanceof String || m.get("tag") instanceof String
        || m.containsKey("items") || m.containsKey("children")
        || m.containsKey("ingredients") && m.containsKey("type")
        || m.get("id") instanceof String && !m.containsKey("amount")
        || m.containsKey("base") && (m.containsKey("type") || m.containsKey("fabric:type"))
        // small map holding an ingredient key
        || m.containsKey("ingredient") && m.size() <= 3;
  }

  /**
   * Key names are compared exactly, unlike the substring SKIP_FRAGMENTS.
   * {"id":"a:water","amount":1000} is fluid, but adding "count" makes it an item stack.
   */
  private static boolean isFluidLike(Map<String, Object> m) {
    for (String k : m.keySet()) {
      String kl = k.toLowerCase(Locale.ROOT);
      if (kl.equals("fluid") || kl.equals("fluidtag") || kl.equals("fluid_tag") || kl.equals("gas")
          || kl.equals("chemical") || kl.equals("gastype") || kl.equals("chemicaltype")
          || kl.equals("infuse_type") || kl.equals("slurry") || kl.equals("pigment")) {
        return true;
      }
    }
    // { id, amount } without a count is treated as a fluid stack
    return m.get("id") instanceof String && m.containsKey("amount") && !m.containsKey("count");
  }

  /**
   * Everything under the node is flattened into one ingredient as alternatives. The key of the
   * nearest enclosing entry decides how strings are read.
   */
  private static void gatherAlternatives(Object node, RecipeInfo.Ingredient ing, String key) {
    if (node instanceof String) {
      addRef(ing, (String) node, key);
    } else if (node instanceof Map) {
      Map<String, Object> m = Json.asMap(node);
      if (isFluidLike(m)) {
        return;
      }
      Object wrapped = inner(m);
      if (wrapped != null) {
        gatherAlternatives(wrapped, ing, "ingredient");
        return;
      }
      for (Map.Entry<String, Object> e : m.entrySet()) {
        String kl = e.getKey().toLowerCase(Locale.ROOT);
        // "tag" is not skipped, so {"tag":"c:ingots"} reaches addRef with key "tag".
        if (SKIP_KEYS.contains(kl) || isSkipFragment(kl)) {
          continue;
        }
        gatherAlternatives(e.getValue(), ing, kl);
      }
    } else if (node instanceof List) {
      for (Object o : Json.asList(node)) {
        gatherAlternatives(o, ing, key);
      }
    }
  }

  private static void addRef(RecipeInfo.Ingredient ing, String s, String key) {
    // Under "tag" or "tags" the leading "#" is optional. Under any other key only a "#" prefix
    // makes a string a tag.
    if (key.equals("tag") || key.equals("tags")) {
      String t = s.startsWith("#") ? s.substring(1) : s;
      if (Names.looksLikeId(t)) {
        ing.tags.add(Names.normalize(t));
      }
      return;
    }
    // Strings rejected by Names.looksLikeId add nothing.
    if (!Names.looksLikeId(s)) {
      return;
    }
    if (s.startsWith("#")) {
      ing.tags.add(Names.normalize(s.substring(1)));
    } else {
      ing.items.add(Names.normalize(s));
    }
  }

  /** Collects [item id, chance] pairs from an output subtree. */
  private static void collectOutputs(Object node, List<Object[]> out, double chance) {
    // Tag references are never outputs, and the chance is capped at 1e9.
    if (node instanceof String s) {
      if (!s.startsWith("#") && Names.looksLikeId(s)) {
        out.add(new Object[] { Names.normalize(s), Math.min(chance, 1e9) });
      }
    } else if (node instanceof Map) {
      Map<String, Object> m = Json.asMap(node);
      if (isFluidLike(m)) {
        return;
      }
      // A map inherits its parent's chance unless it has its own "chance" or "probability". A
      // value of 1.5 becomes 1.0, while 2.5 is kept as 2.5.
      double c = chance;
      Object ch = m.get("chance");
      if (ch == null) {
        ch = m.get("probability");
      }
      if (ch instanceof Number) {
        double v = ((Number) ch).doubleValue();
        c = v > 1.0 && v <= 2.0 ? 1.0 : v; // values just above 1 clamp to 1
      }
      // "item" takes precedence over "id". Only when both are absent are the remaining keys
      // walked, excluding tags and secondary keys.
      Object item = m.get("item");
      if (item instanceof String || item instanceof Map) {
        collectOutputs(item, out, c);
      } else if (m.get("id") instanceof String) {
        collectOutputs(m.get("id"), out, c);
      } else {
        for (Map.Entry<String, Object> e : m.entrySet()) {
          String kl = e.getKey().toLowerCase(Locale.ROOT);
          if (SKIP_KEYS.contains(kl) || isSkipFragment(kl) || kl.equals("tag")
              || isSecondaryKey(kl)) {
            continue;
          }
          collectOutputs(e.getValue(), out, c);
        }
      }
    } else if (node instanceof List) {
      // List elements inherit the enclosing chance unchanged.
      for (Object o : Json.asList(node)) {
        collectOutputs(o, out, chance);
      }
    }
  }

  /** Capped bag of lowercased keys and short strings. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void words(Object node, Set<String> out, int depth) {
    // The size cap and the depth limit are checked on entry to each call, not per key added.
    if (out.size() >= 60 || depth > 8) {
      return;
    }
    if (node instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
        String k = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
        // Only the key names "type", "conditions" and "count" are left out. Their values are still
        // walked, so the type string itself enters the bag.
        if (!k.equals("type") && !k.equals("conditions") && !k.equals("count")) {
          out.add(k);
        }
        words(e.getValue(), out, depth + 1);
      }
    } else if (node instanceof List) {
      for (Object o : (List<?>) node) {
        words(o, out, depth + 1);
      }
    } else if (node instanceof String && ((String) node).length() <= 64) {
      out.add(((String) node).toLowerCase(Locale.ROOT));
    }
  }
}

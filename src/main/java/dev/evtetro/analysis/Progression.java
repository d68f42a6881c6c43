package dev.evtetro.analysis;

import dev.evtetro.scan.Conditions;
import dev.evtetro.scan.PackData;
import dev.evtetro.scan.RecipeInfo;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolved recipe graph for a pack.
 *
 * <ul>
 *   <li>Resolves every recipe's inputs to the concrete present items/tags and computes:</li>
 *   <li><em>Depth</em> — crafting steps from raw materials.</li>
 *   <li><em>Usage</em> — how much an item is consumed by recipes: the importance signal.</li>
 *   <li><em>Best recipe</em> per item — the recipe that gave it its depth.</li>
 * </ul>
 */
public final class Progression {

  /** A resolved recipe: each input slot expressed as the set of acceptable items. */
  public static final class Recipe {
    public final RecipeInfo info;
    public final List<Set<String>> inputs = new ArrayList<>();
    public final List<String> outputs;
    /** Station block required, or null. */
    public String station;

    Recipe(RecipeInfo info) {
      this.info = info;
      // outputs is the same list object as info.outputs, so the removeIf during resolution also
      // prunes the RecipeInfo held in data.recipes.
      this.outputs = info.outputs;
    }
  }

  public final PackData data;
  public final Set<String> knownItems;

  public final List<Recipe> recipes = new ArrayList<>();
  public final Map<String, List<Recipe>> producers = new HashMap<>();
  /** Weighted usage: one share per distinct input-to-output pair, split across a slot's alternatives. */
  public final Map<String, Double> usage = new HashMap<>();
  /** Concrete items producible from this item in one step. */
  public final Map<String, Set<String>> consumers = new HashMap<>();
  public final Map<String, Integer> depth = new HashMap<>();
  /** The recipe that gave depth to each item. */
  public final Map<String, Recipe> best = new HashMap<>();
  /** recipe type id -> station block in this pack (from the built-in table or a name guess). */
  public final Map<String, String> stations = new HashMap<>();
  /** station block id -> recipe types it serves. */
  public final Map<String, Set<String>> stationTypes = new HashMap<>();
  /** recipe types whose station was guessed by name matching */
  public final Set<String> guessedStations = new HashSet<>();
  /** recipes dropped, for the summary */
  public int disabledByCondition;
  public int droppedUnknownType;
  public int unusable;
  /** Items that count as "already have at the start": features + their natural drops. */
  public final Set<String> natural = new HashSet<>();

  private Progression(PackData data) {
    this.data = data;
    this.knownItems = data.knownItems();
  }

  /**
   * Order matters here. Stations must be in recipe inputs before usage and depth read them, and
   * natural items must be known before depth starts.
   */
  public static Progression build(PackData data) {
    Progression p = new Progression(data);
    p.findNatural();
    p.resolveRecipes();
    p.assignStations();
    p.computeUsage();
    p.computeDepth();
    return p;
  }

  public int depthOf(String item) {
    return depth.getOrDefault(item, 0);
  }

  public double usageOf(String item) {
    return usage.getOrDefault(item, 0.0);
  }

  public boolean hasRecipe(String item) {
    return producers.containsKey(item);
  }

  /**
   * Does this item exist in this pack? Known items count, as do items of a namespace with a known
   * owner, and minecraft:* items when vanilla itself isn't loaded.
   */
  public boolean present(String item) {
    if (knownItems.contains(item)) {
      return true;
    }
    String ns = Names.namespace(item);
    return data.namespaceOwner.containsKey(ns) || (ns.equals("minecraft") && !data.vanillaLoaded);
  }

  /** Resolve recipe inputs, dropping disabled, unknown-type and unsatisfiable recipes. */
  private void resolveRecipes() {
    Conditions.Context ctx = conditionContext();
    for (RecipeInfo r : data.recipes.values()) {
      String typeNs = Names.namespace(r.type);
      // The type's namespace, such as create in create:milling, must be a loaded mod or a loader
      // namespace.
      if (!ctx.modLoaded(typeNs)) {
        droppedUnknownType++;
        continue;
      }
      if (r.conditions != null && !Conditions.evalAll(r.conditions, ctx)) {
        disabledByCondition++;
        continue;
      }
      Recipe resolved = new Recipe(r);
      boolean satisfiable = true;
      for (RecipeInfo.Ingredient ing : r.inputs) {
        Set<String> alts = new LinkedHashSet<>();
        for (String i : ing.items) {
          if (present(i)) {
            alts.add(i);
          }
        }
        for (String t : ing.tags) {
          for (String i : data.tagMembers(t)) {
            if (present(i)) {
              alts.add(i);
            }
          }
        }
        if (alts.isEmpty()) {
          satisfiable = false;
          break;
        }
        resolved.inputs.add(alts);
      }
      // A recipe with no input slots at all is also treated as unusable.
      if (!satisfiable || resolved.inputs.isEmpty()) {
        unusable++;
        continue;
      }
      // outputs that don't exist get dropped
      resolved.outputs.removeIf(output -> !present(output));
      if (resolved.outputs.isEmpty()) {
        // Recipes dropped here are not counted in any of the summary counters.
        continue;
      }
      recipes.add(resolved);
      for (String o : resolved.outputs) {
        producers.computeIfAbsent(o, k -> new ArrayList<>()).add(resolved);
      }
    }
    // vanilla interactions that aren't data recipes
    addInteractions();
  }

  /**
   * Adds pseudo-recipes for filling a bucket or bottle, which aren't data recipes. They are
   * typed "evtetro:interaction".
   */
  private void addInteractions() {
    String[][] pairs = {
        {"minecraft:bucket", "minecraft:water_bucket"},
        {"minecraft:bucket", "minecraft:lava_bucket"},
        {"minecraft:bucket", "minecraft:milk_bucket"},
        {"minecraft:bucket", "minecraft:powder_snow_bucket"},
        {"minecraft:glass_bottle", "minecraft:honey_bottle"},
        {"minecraft:glass_bottle", "minecraft:potion"},
        {"minecraft:glass_bottle", "minecraft:dragon_breath"},
    };
    for (String[] pair : pairs) {
      if (present(pair[0]) && present(pair[1])) {
        RecipeInfo info = new RecipeInfo(
            "evtetro:interaction/" + Names.path(pair[1]),
            "evtetro:interaction", "minecraft");
        info.outputs.add(pair[1]);
        Recipe recipe = new Recipe(info);
        Set<String> in = new LinkedHashSet<>();
        in.add(pair[0]);
        recipe.inputs.add(in);
        recipes.add(recipe);
        producers.computeIfAbsent(pair[1], k -> new ArrayList<>()).add(recipe);
      }
    }
  }

  public Conditions.Context conditionContext() {
    return new Conditions.Context() {
      @Override public boolean modLoaded(String modId) {
        return data.loadedModIds.contains(modId) || isLoaderNamespace(modId);
      }
      @Override public Boolean itemExists(String itemId) {
        // Only knownItems is checked here, unlike present(), which also accepts owned namespaces.
        return knownItems.contains(itemId);
      }
      @Override public Boolean tagEmpty(String tagId) {
        // A tag whose members are all absent from this pack counts as empty, not only a tag with
        // no members.
        return data.tagMembers(tagId).stream().noneMatch(Progression.this::present);
      }
    };
  }

  /** Loader/vanilla namespaces that are always "present" regardless of mod jars. */
  private static boolean isLoaderNamespace(String ns) {
    return ns.equals("minecraft") || ns.equals("forge") || ns.equals("neoforge")
        || ns.equals("fabric") || ns.equals("c") || ns.equals("quilt");
  }

  // ---------------- natural items ----------------

  private void findNatural() {
    for (String b : data.featureBlocks) {
      if (knownItems.contains(b)) {
        natural.add(b);
      }
      // Drops count as natural even when they aren't in knownItems, unlike the block itself.
      for (String drop : data.blockDrops.getOrDefault(b, java.util.Set.of())) {
        natural.add(drop);
      }
    }
    natural.remove("minecraft:air");
  }

  // ---------------- station assignment ----------------

  /** Decorative by name, or only ever made by stonecutting. */
  public boolean decorative(String item) {
    if (dev.evtetro.analysis.Taxonomy.isDecorativeName(item)) {
      return true;
    }
    java.util.List<Recipe> rs = producers.get(item);
    return rs != null && !rs.isEmpty()
        && rs.stream().allMatch(r -> Names.path(r.info.type).contains("stonecutting"));
  }

  /**
   * Assigns a station block to each recipe type, from the built-in table or else a name guess,
   * and adds that station as an extra input to the type's recipes.
   */
  private void assignStations() {
    Map<String, String> table = loadStationTable();
    java.util.Set<String> types = new java.util.HashSet<>();
    for (Recipe r : recipes) {
      types.add(r.info.type);
    }
    for (String type : types) {
      String st = table.get(type);
      if (st != null && !present(st)) {
        st = null; // the table's station isn't in this pack
      }
      // Crafting-grid types, vanilla types and grid-only types get no guessed station.
      if (st == null && !isCraftingType(type)
          && !Names.namespace(type).equals("minecraft")
          && !gridOnly(type)) {
        st = guessStation(type);
        if (st != null) {
          guessedStations.add(type);
        }
      }
      if (st != null) {
        stations.put(type, st);
        stationTypes.computeIfAbsent(st, k -> new java.util.LinkedHashSet<>()).add(type);
      }
    }
    for (Recipe r : recipes) {
      String st = stations.get(r.info.type);
      // A recipe whose output is its own station doesn't get the station as an input, because it
      // would then need its own product and could never resolve.
      if (st != null && !r.outputs.contains(st)) {
        r.station = st;
        java.util.Set<String> s = new java.util.LinkedHashSet<>();
        s.add(st);
        // The station becomes one more required slot. It raises output depth to at least the
        // station's depth + 1, and because usage is computed afterwards, the station also counts
        // as used.
        r.inputs.add(s);
      }
    }
    if (!stations.isEmpty()) {
      Log.debug("Recipe stations: " + stations);
    }
  }

  /**
   * Does the player actually know how to do this? Vanilla and evtetro's own recipe types
   * always are; other types without a station only if they are crafting recipes, and
   * station-gated ones only if the station wasn't guessed.
   */
  public boolean understood(Recipe r) {
    String type = r.info.type;
    if (type.startsWith("evtetro:") || Names.namespace(type).equals("minecraft")) {
      return true;
    }
    if (r.station == null) {
      return r.info.isCrafting();
    }
    // station-gated: a guessed station doesn't count as known
    return !guessedStations.contains(type);
  }

  /** True if this type has recipes and all of them are crafting-table recipes. */
  private boolean gridOnly(String type) {
    boolean any = false;
    for (Recipe r : recipes) {
      if (r.info.type.equals(type)) {
        // A null craftingTable counts as a recipe outside the crafting table.
        if (!Boolean.TRUE.equals(r.info.craftingTable)) {
          return false; // has a recipe outside the crafting table
        }
        any = true;
      }
    }
    return any;
  }

  /** Grid-style recipe types, judged by the path of the type id. */
  private static boolean isCraftingType(String type) {
    String p = Names.path(type);
    return p.startsWith("crafting")
        || p.contains("shaped") || p.contains("shapeless")
        || p.contains("upgrade") || p.contains("nbt") || p.contains("copy")
        || p.contains("special");
  }

  /** Recipe-type words that aren't evidence of a station by themselves. */
  private static final java.util.Set<String> GENERIC_TOKENS = java.util.Set.of(
      "recipe", "recipes", "processing", "process", "machine", "item", "items",
      "crafting", "basic", "advanced", "special", "custom", "type", "mod",
      "block", "blocks", "shaped", "shapeless");

  /** Words that mark an item as a machine. */
  private static final java.util.Set<String> MACHINE_WORDS = java.util.Set.of(
      "machine", "chamber", "furnace", "smelter", "crusher", "grinder", "press", "mixer", "factory",
      "assembler", "reactor", "infuser", "compressor", "centrifuge", "extractor", "injector", "purifier",
      "enricher", "refinery", "altar", "table", "station", "bench", "workbench", "crucible", "oven", "kiln",
      "forge", "anvil", "pedestal", "apparatus", "condenser", "separator", "electrolyzer", "fabricator",
      "constructor", "processor", "inscriber", "charger", "pulverizer", "sawmill", "cauldron", "pot",
      "board", "basin", "core", "controller", "matrix", "crafter", "stove", "grill");

  /**
   * Last-resort station guess: scores items of the recipe type's namespace by how well their words
   * match the type's non-generic words. Candidates must be blocks or carry a machine word, and must
   * not be outputs of the type, decorative, or building blocks. Returns null unless the best score
   * reaches 1.0.
   */
  private String guessStation(String type) {
    String ns = Names.namespace(type);
    List<String> typeTokens = new ArrayList<>();
    for (String t : Names.tokens(type)) {
      // Words under four letters could never pass stemMatch. Keeping them would make the
      // every-word rule below impossible to meet for items without a machine word.
      if (!GENERIC_TOKENS.contains(t) && t.length() >= 4) {
        typeTokens.add(t);
      }
    }
    if (typeTokens.isEmpty()) {
      return null;
    }
    Set<String> productsOfType = new HashSet<>();
    for (Recipe r : recipes) {
      if (r.info.type.equals(type)) {
        productsOfType.addAll(r.outputs);
      }
    }
    String bestItem = null;
    double bestScore = 0;
    for (String item : knownItems) {
      if (!Names.namespace(item).equals(ns) || productsOfType.contains(item)
          || dev.evtetro.analysis.Taxonomy.isDecorativeName(item)
          || hasBuildingVariants(item)) {
        continue;
      }
      List<String> itemTokens = Names.tokens(item);
      boolean isBlock = data.lang.containsKey("block." + ns + "." + Names.path(item));
      boolean machineWord = itemTokens.stream().anyMatch(MACHINE_WORDS::contains);
      if (!isBlock && !machineWord) {
        continue; // a plain item is not a station however its words rhyme
      }
      double score = 0;
      int matched = 0;
      for (String tt : typeTokens) {
        double m = 0;
        for (String it : itemTokens) {
          // an `-ed` adjective is no evidence for an `-ing` action
          boolean participle = tt.endsWith("ing") && it.endsWith("ed") && !tt.equals(it);
          m = Math.max(m, participle ? 0 : stemMatch(tt, it));
        }
        score += m;
        if (m > 0) {
          matched++;
        }
      }
      if (score <= 0) {
        continue;
      }
      // without a machine word, every type word must match
      if (!machineWord && matched < typeTokens.size()) {
        continue;
      }
      if (machineWord) {
        score += 0.5; // machine-named items are preferred
      }
      if (isBlock) {
        score += 0.25; // blocks are preferred over items
      }
      // For example, crusher loses 0.035 and crusher_casing loses 0.07, so on equal matches the
      // shorter id wins.
      score -= Names.path(item).length() * 0.005; // shorter ids win close calls
      if (score > bestScore) {
        bestScore = score;
        bestItem = item;
      }
    }
    // An item only gets here if at least one type word matched, so the bonuses alone never clear
    // the bar. One match on a block with an 8-letter path gives 1 + 0.25 - 0.04 = 1.21.
    return bestScore >= 1.0 ? bestItem : null;
  }

  /** Does this item (or its singular form) have slab/stairs/wall variants? Such building blocks
   *  are never guessed as stations. */
  private boolean hasBuildingVariants(String item) {
    String ns = Names.namespace(item);
    String p = Names.path(item);
    // Only one trailing s is stripped, so bricks checks both bricks_slab and brick_slab.
    String one = p.endsWith("s") ? p.substring(0, p.length() - 1) : p;
    for (String base : new String[]{p, one}) {
      for (String v : new String[]{"_slab", "_stairs", "_wall"}) {
        if (knownItems.contains(ns + ":" + base + v)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Shared-prefix length (min 4) ≥ half the shorter: laser↔lase yes, crusher↔crucible no. */
  static double stemMatch(String a, String b) {
    int n = 0;
    int max = Math.min(a.length(), b.length());
    while (n < max && a.charAt(n) == b.charAt(n)) {
      n++;
    }
    // For pressing and press, the shared prefix is 5 and the shorter length is 5; since 5 ≥ 4 and
    // 5 ≥ 2.5, they match with 1.0. Words that share only three letters never match, however short
    // they are.
    return n >= 4 && n >= 0.5 * max ? 1.0 : 0.0;
  }

  // ---------------- usage ----------------

  private final Set<String> countedPairs = new HashSet<>();

  private void computeUsage() {
    for (Recipe r : recipes) {
      boolean decorRecipe = Names.path(r.info.type).contains("stonecutting")
          || r.outputs.stream().allMatch(Taxonomy::isDecorativeName);
      for (Set<String> alts : r.inputs) {
        // a slot's weight is split across its alternatives; decorative recipes count less
        double w = (decorRecipe ? 0.15 : 1.0) / alts.size();
        // Slots with more than three alternatives still add usage but never record consumers.
        boolean specific = alts.size() <= 3;
        for (String a : alts) {
          for (String o : r.outputs) {
            // An item that a recipe hands back as an output is not counted as used by that recipe.
            if (o.equals(a)) {
              continue;
            }
            // The set is created even for decorative recipes, so an item can map to an empty
            // consumer set.
            Set<String> cons = specific
                ? consumers.computeIfAbsent(a, k -> new LinkedHashSet<>())
                : null;
            String key = a + ">" + o;
            // A pair that appears in several recipes is counted once, with the weight of whichever
            // recipe reached it first.
            if (countedPairs.add(key)) {
              usage.merge(a, w, Double::sum);
            }
            if (cons != null && !decorRecipe) {
              cons.add(o);
            }
          }
        }
      }
    }
  }

  // ---------------- depth ----------------

  public static final int INF = Integer.MAX_VALUE / 4;

  private java.util.Map<String, int[]> usedBy;
  private boolean[] dirty, scanDirty;
  private int[] scanDepth, scanUnknown, scanKnown;

  private void computeDepth() {
    for (String o : producers.keySet()) {
      // Only produced items get entries here. Every other item reads as 0 through getOrDefault,
      // which makes it a raw material.
      depth.put(o, natural.contains(o) ? 0 : INF);
    }
    // input → recipes that read it, so a depth change re-marks only these
    Map<String, List<Integer>> uses = new HashMap<>();
    for (int i = 0; i < recipes.size(); i++) {
      for (Set<String> alts : recipes.get(i).inputs) {
        for (String a : alts) {
          List<Integer> l = uses.computeIfAbsent(a, k -> new ArrayList<>());
          // Each recipe index is handled in one contiguous pass, so any repeat of i would be the
          // last entry. This check therefore leaves every list free of duplicates. The Integer is
          // unboxed, so the comparison is numeric.
          if (l.isEmpty() || l.get(l.size() - 1) != i) {
            l.add(i); // consecutive duplicates collapsed at build; dirty-marking is idempotent anyway
          }
        }
      }
    }
    usedBy = new java.util.HashMap<>();
    for (var e : uses.entrySet()) {
      usedBy.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
    }
    int n = recipes.size();
    dirty = new boolean[n];
    scanDirty = new boolean[n];
    scanDepth = new int[n];
    scanUnknown = new int[n];
    scanKnown = new int[n];
    // Every recipe starts dirty, so the first relax evaluates each of them once.
    Arrays.fill(dirty, true);
    Arrays.fill(scanDirty, true);
    relax();
    // Cycle-break: give one unresolved output a depth via the recipe with the fewest unknown
    // inputs, then the most known inputs, then the deepest known input; then relax again.
    // Worklist: indexes of still-open recipes, compacted as they resolve.
    List<Integer> pending = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      pending.add(i);
    }
    int guard = 0;
    // This caps the number of cycle picks, and each pick resolves at least one output.
    while (guard++ < 10000) {
      String pick = null;
      int pickDepth = -1, pickUnknown = Integer.MAX_VALUE, pickKnown = -1;
      Recipe pickRecipe = null;
      List<Integer> still = new ArrayList<>(pending.size());
      for (int i : pending) {
        Recipe r = recipes.get(i);
        boolean open = false;
        for (String o : r.outputs) {
          if (depth.getOrDefault(o, 0) >= INF) {
            open = true;
            break;
          }
        }
        if (!open) {
          continue; // every output resolved: out of the worklist for good
        }
        still.add(i);
        // Input stats change only when an input's depth changes, which marks every recipe
        // reading it (usedBy), so cached stats stay exact.
        if (scanDirty[i]) {
          int d = 0, unknown = 0, known = 0;
          for (Set<String> alts : r.inputs) {
            int m = minDepth(alts);
            if (m < INF) { d = Math.max(d, m); known++; }
            else { unknown++; }
          }
          scanDepth[i] = d; scanUnknown[i] = unknown; scanKnown[i] = known;
          scanDirty[i] = false;
        }
        int d = scanDepth[i], unknown = scanUnknown[i], known = scanKnown[i];
        if (unknown == r.inputs.size()) {
          continue; // no resolved inputs yet
        }
        for (String o : r.outputs) {
          if (depth.getOrDefault(o, 0) < INF) {
            continue;
          }
          // The order of preference is fewest unknown slots, then most known slots, then the
          // larger resulting depth.
          boolean better = unknown < pickUnknown
              || (unknown == pickUnknown && known > pickKnown)
              || (unknown == pickUnknown && known == pickKnown && d + 1 > pickDepth);
          if (better) {
            pick = o;
            pickDepth = d + 1;
            pickUnknown = unknown;
            pickKnown = known;
            pickRecipe = r;
          }
        }
      }
      pending = still;
      if (pick == null) {
        break;
      }
      // This depth uses only the maximum over known slots; unknown slots are ignored for this
      // pick.
      setDepth(pick, pickDepth);
      best.put(pick, pickRecipe);
      relax();
    }
    Log.debug("Crafting tiers: " + guard + " cycle picks");
    // Remaining cycle leaves: leave them producible at minimal depth so nothing is "unreachable"
    depth.replaceAll((k, v) -> v >= INF ? 1 : v);
    // these caches are only needed during this phase
    usedBy = null;
    scanDirty = null;
    dirty = null;
    scanKnown = scanUnknown = scanDepth = null;
  }

  private void setDepth(String item, int d) {
    depth.put(item, d);
    int[] users = usedBy.get(item);
    if (users != null) {
      for (int i : users) {
        dirty[i] = true;
        scanDirty[i] = true;
      }
    }
  }

  private int minDepth(Set<String> alts) {
    int m = INF;
    for (String a : alts) {
      // An item without a depth entry has no producer and counts as depth 0.
      int ad = depth.getOrDefault(a, 0);
      if (ad < m) {
        m = ad;
      }
    }
    return m;
  }

  /**
   * Re-evaluates dirty recipes until no depth drops, for at most 500 rounds. Recipes with an
   * unresolved input slot are skipped; they only fire after the cycle-break resolves it.
   */
  private void relax() {
    boolean changed = true;
    int rounds = 0;
    // Recipes dirtied by setDepth at a later index are evaluated in the same round; earlier ones
    // wait for the next round.
    while (changed && rounds++ < 500) {
      changed = false;
      for (int i = 0; i < recipes.size(); i++) {
        if (!dirty[i]) {
          continue;
        }
        dirty[i] = false;
        Recipe r = recipes.get(i);
        int d = 0;
        boolean ok = true;
        for (Set<String> alts : r.inputs) {
          int m = minDepth(alts);
          if (m >= INF) {
            ok = false;
            break;
          }
          d = Math.max(d, m);
        }
        if (!ok) {
          continue;
        }
        int cand = d + 1;
        for (String o : r.outputs) {
          // Natural outputs keep depth 0 whatever other recipe also makes them.
          if (natural.contains(o)) {
            continue;
          }
          // The depth only changes when it is strictly lower, so on a tie the recipe that got
          // there first stays best.
          if (cand < depth.getOrDefault(o, INF)) {
            setDepth(o, cand);
            best.put(o, r);
            changed = true;
          }
        }
      }
    }
  }

  // ---------------- resolution helpers ----------------

  /** Among alternatives: shallowest wins; non-vanilla items with no recipe and no natural source
   *  cost 4 extra. Ties prefer vanilla, then alphabetical order. */
  public String cheapest(Set<String> alts) {
    String b = null;
    int bd = INF;
    for (String a : alts) {
      // A non-vanilla item with no recipe and no natural source costs 0 + 4 = 4, so a vanilla item
      // at depth 3 beats it.
      int d = depthOf(a) + (hasRecipe(a) || natural.contains(a) || Names.namespace(a).equals("minecraft") ? 0 : 4);
      boolean better = b == null || d < bd
          || (d == bd && a.startsWith("minecraft:") && !b.startsWith("minecraft:"))
          || (d == bd && a.startsWith("minecraft:") == b.startsWith("minecraft:") && a.compareTo(b) < 0);
      if (better) {
        b = a;
        bd = d;
      }
    }
    return b;
  }

  static Map<String, String> loadStationTable() {
    Map<String, String> out = new HashMap<>();
    try (InputStream in = Progression.class.getResourceAsStream("stations.json")) {
      if (in == null) {
        return out;
      }
      Map<String, Object> m = Json.asMap(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
      if (m != null) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
          // Keys starting with an underscore and non-string values are ignored.
          if (!e.getKey().startsWith("_") && e.getValue() instanceof String) {
            out.put(e.getKey(), (String) e.getValue());
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      // If reading or parsing fails, the table comes back empty, so every station then has to come
      // from name guessing.
      Log.warn("Could not load built-in station table: " + e.getMessage());
    }
    return out;
  }
}

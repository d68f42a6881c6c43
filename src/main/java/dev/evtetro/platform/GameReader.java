package dev.evtetro.platform;

import dev.evtetro.Evtetro;
import dev.evtetro.scan.GameSnapshot;
import dev.evtetro.util.Json;
import dev.evtetro.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads what the running game registered: the recipes, items, item tags,
 * brewing steps and potions, and writes them out as one JSON snapshot.
 *
 * <p>Everything is found by reflection, mostly by type and shape rather than by
 * method name, so one build can read the game under different mappings. A part
 * that can't be read is left out of the snapshot; it never stops the game.
 */
final class GameReader {
    private GameReader() {
    }

    /** The Minecraft types, by Mojang name and by Fabric intermediary name. */
    private enum Mc {
        RECIPE_MANAGER("net.minecraft.world.item.crafting.RecipeManager", "net.minecraft.class_1863"),
        RECIPE("net.minecraft.world.item.crafting.Recipe", "net.minecraft.class_1860"),
        RECIPE_TYPE("net.minecraft.world.item.crafting.RecipeType", "net.minecraft.class_3956"),
        INGREDIENT("net.minecraft.world.item.crafting.Ingredient", "net.minecraft.class_1856"),
        ITEM_STACK("net.minecraft.world.item.ItemStack", "net.minecraft.class_1799"),
        ITEM("net.minecraft.world.item.Item", "net.minecraft.class_1792"),
        LOCATION("net.minecraft.resources.ResourceLocation", "net.minecraft.class_2960"),
        // The later name of ResourceLocation.
        IDENTIFIER("net.minecraft.resources.Identifier", null),
        REGISTRY_ACCESS("net.minecraft.core.RegistryAccess", "net.minecraft.class_5455"),
        NON_NULL_LIST("net.minecraft.core.NonNullList", "net.minecraft.class_2371"),
        POTION_BREWING("net.minecraft.world.item.alchemy.PotionBrewing", "net.minecraft.class_1845"),
        BUILT_IN_REGISTRIES("net.minecraft.core.registries.BuiltInRegistries", "net.minecraft.class_7923"),
        REGISTRY("net.minecraft.core.Registry", "net.minecraft.class_2378"),
        POTION("net.minecraft.world.item.alchemy.Potion", "net.minecraft.class_1842"),
        EFFECT("net.minecraft.world.effect.MobEffect", "net.minecraft.class_1291"),
        COMPOUND_TAG("net.minecraft.nbt.CompoundTag", "net.minecraft.class_2487");

        final String mojang;
        final String fabric;

        Mc(String mojang, String fabric) {
            this.mojang = mojang;
            this.fabric = fabric;
        }
    }

    /** Resolved Minecraft classes, each looked up once; a missing one stays {@code null}. */
    private static final class Classes {
        /**
         * Enum constants are singletons, so identity keys are enough.
         */
        final Map<Mc, Class<?>> found = new IdentityHashMap<>();
        final ClassLoader loader;

        Classes(ClassLoader loader) {
            this.loader = loader;
        }

        Class<?> get(Mc c) {
            // containsKey is used rather than a null check, so a class that failed to load is
            // cached as null and never looked up again.
            if (found.containsKey(c)) {
                return found.get(c);
            }
            Class<?> k = load(c.mojang);
            if (k == null && c.fabric != null) {
                k = load(fabricName(c.fabric));
            }
            // Where ResourceLocation is called Identifier, that class serves
            // as the location type.
            if (k == null && c == Mc.LOCATION) {
                // IDENTIFIER has no intermediary name, so this call tries only its Mojang name.
                // The result is cached under both keys.
                k = get(Mc.IDENTIFIER);
            }
            found.put(c, k);
            return k;
        }

        private Class<?> load(String name) {
            try {
                // Passing false finds the class without running its static initializer.
                return Class.forName(name, false, loader);
            } catch (Throwable t) {
                return null;
            }
        }

        /** Intermediary → runtime name through Fabric's mapping resolver; unchanged without Fabric. */
        private static String fabricName(String intermediary) {
            try {
                Object fl = Class.forName("net.fabricmc.loader.api.FabricLoader").getMethod("getInstance").invoke(null);
                Object resolver = fl.getClass().getMethod("getMappingResolver").invoke(fl);
                Method map = resolver.getClass().getMethod("mapClassName", String.class, String.class);
                map.setAccessible(true);
                return (String) map.invoke(resolver, "intermediary", intermediary);
            } catch (Throwable t) {
                return intermediary;
            }
        }
    }

    /** @return the snapshot as JSON text, or {@code null} if the running game can't be read. */
    static String snapshot(Object server, Path modsDir) throws Exception {
        Classes mc = new Classes(server.getClass().getClassLoader());
        Class<?> managerType = mc.get(Mc.RECIPE_MANAGER);
        Class<?> recipeType = mc.get(Mc.RECIPE);
        // Without these two classes nothing else can be read, so no snapshot is taken.
        if (managerType == null || recipeType == null) {
            Log.info("Evtetro can't find this game's recipe classes; the book uses the mods' files only.");
            return null;
        }

        Object manager = callReturning(server, managerType);
        // The recipe list is the first non-empty collection on the manager whose
        // elements are recipes or records holding a recipe.
        Collection<?> entries = null;
        if (manager != null) {
            for (Method m : instanceMethods(manager.getClass(), 0)) {
                if (Collection.class.isAssignableFrom(m.getReturnType())) {
                    Object c = call(m, manager);
                    // Only the first element is tested, so an empty collection can't be judged and
                    // is passed over.
                    if (c instanceof Collection && !((Collection<?>) c).isEmpty()) {
                        Object first = ((Collection<?>) c).iterator().next();
                        boolean holds = recipeType.isInstance(first)
                                || recipeType.isInstance(recordComponent(first, recipeType));
                        if (holds) {
                            entries = (Collection<?>) c;
                            break;
                        }
                    }
                }
            }
        }
        if (entries == null) {
            Log.info("Evtetro can't list this game's recipes; the book uses the mods' files only.");
            return null;
        }

        Object ops = serializationOps(server);
        Registries reg = new Registries(mc);
        // The codecs encode through the ops found just before.
        Codecs codecs = new Codecs(mc, ops);

        // The initial capacity of 1 << 20 is 1,048,576 characters; the builder still grows past it
        // when needed.
        StringBuilder sb = new StringBuilder(1 << 20);
        sb.append("{\n\"format\": ").append(GameSnapshot.FORMAT)
                .append(",\n\"generator\": ").append(jsonText(Evtetro.version()))
                .append(",\n\"takenAt\": ").append(jsonText(LocalDateTime.now().withNano(0).toString()))
                .append(",\n\"mods\": ").append(jsonText(GameSnapshot.modsKey(modsDir)));

        List<String> ids = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        StringBuilder recipes = new StringBuilder();
        // Without registry access no result getter matches in plainRecipe, so every recipe the
        // codecs can't encode goes to failed.
        Object access = callReturning(server, mc.get(Mc.REGISTRY_ACCESS));
        for (Object entry : entries) {
            // An entry is either the recipe itself or a record pairing an id
            // with the recipe; the halves are told apart by type.
            Object recipe = recipeType.isInstance(entry) ? entry : recordComponent(entry, recipeType);
            // For a bare recipe the id comes from its one location getter; for a record it comes
            // from the record's other component.
            String id = recipeType.isInstance(entry) ? recipeId(entry, mc) : recordId(entry, recipeType);
            if (recipe == null || id == null) {
                continue;
            }
            // The id is recorded before encoding, so recipeIds lists every recipe, including those
            // that end up in failed.
            ids.add(id);
            // The game's own recipe codec first; the plain form covers recipes
            // no codec encodes.
            String json = codecs.recipe(recipe);
            if (json == null) {
                json = plainRecipe(recipe, mc, reg, codecs, access);
            }
            if (json == null) {
                failed.add(id);
                continue;
            }
            // The separator depends on whether anything has been written yet, so the object never
            // gets a leading comma even when the first recipes fail.
            recipes.append(recipes.length() == 0 ? "\n" : ",\n").append(jsonText(id)).append(": ").append(json);
        }
        sb.append(",\n\"recipeIds\": ").append(jsonText(ids));
        sb.append(",\n\"failed\": ").append(jsonText(failed));
        sb.append(",\n\"recipes\": {").append(recipes).append("\n}");

        List<String> itemIds = itemIds(reg, mc);
        sb.append(",\n\"items\": ").append(jsonText(itemIds));
        Map<String, List<String>> tags = itemTags(reg);
        sb.append(",\n\"itemTags\": ").append(Json.write(tags));
        // The brewing pass fills this set and potionInfo reads it afterwards, so brewing must run
        // first or the potions map comes out empty.
        Set<String> potions = new LinkedHashSet<>();
        List<String> brews = brewing(server, mc, reg, codecs, potions);
        sb.append(",\n\"brewing\": [").append(String.join(",\n", brews)).append("]");
        sb.append(",\n\"potions\": ").append(Json.write(potionInfo(potions, mc, reg)));
        sb.append("\n}\n");
        Log.debug("Game snapshot: " + ids.size() + " recipes (" + failed.size()
                + " without fixed ingredients), " + brews.size() + " brewing recipes, "
                + tags.size() + " item tags");
        return sb.toString();
    }

    private static String recipeId(Object recipe, Classes mc) {
        Method m = only(mc.get(Mc.RECIPE), 0, mc.get(Mc.LOCATION));
        return m == null ? null : str(call(m, recipe));
    }

    /** The id half of a recipe record: its first non-null component that isn't the recipe. */
    private static String recordId(Object holder, Class<?> recipeType) {
        if (holder == null || !holder.getClass().isRecord()) {
            return null;
        }
        for (RecordComponent rc : holder.getClass().getRecordComponents()) {
            // The first non-null component that isn't the recipe decides the result. If its text
            // is not an id, the whole record gives null and later components are not tried.
            Object v = accessor(rc, holder);
            if (v != null && !recipeType.isInstance(v)) {
                return idText(v);
            }
        }
        return null;
    }

    /**
     * Writes a recipe that no codec encodes from its type, ingredients and
     * result: as a shaped crafting recipe when its width and height match the
     * ingredient list, otherwise as a list of ingredients under its own type.
     * A recipe without a result or without fixed ingredients gives {@code null}.
     */
    private static String plainRecipe(Object recipe, Classes mc, Registries reg, Codecs codecs, Object access) {
        Class<?> r = mc.get(Mc.RECIPE);
        Method type = only(r, 0, mc.get(Mc.RECIPE_TYPE));
        Method ingredients = only(r, 0, mc.get(Mc.NON_NULL_LIST));
        // The result getter is the one-argument ItemStack method that takes the
        // registry access.
        Method result = null;
        for (Method m : instanceMethods(r, 1)) {
            // Only a getter whose single parameter accepts the registry access qualifies. When
            // several do, the last one listed is used.
            if (m.getReturnType() == mc.get(Mc.ITEM_STACK)
                    && access != null && m.getParameterTypes()[0].isInstance(access)) {
                result = m;
            }
        }
        if (type == null || ingredients == null || result == null) {
            return null;
        }
        String typeId = reg.key("recipe_type", call(type, recipe));
        Object stack = call(result, recipe, access);
        String item = itemId(stack, mc, reg);
        int count = count(stack, codecs);

        List<String> inputs = new ArrayList<>();
        List<String> cells = new ArrayList<>();
        Object list = call(ingredients, recipe);
        if (list instanceof List) {
            for (Object ing : (List<?>) list) {
                String j = codecs.ingredient(ing);
                // An ingredient that encodes to nothing, "[]" or "{}" is an empty slot. It becomes
                // a blank in the pattern and is left out of the inputs.
                boolean empty = j == null || j.equals("[]") || j.equals("{}");
                cells.add(empty ? "" : j);
                if (!empty) {
                    inputs.add(j);
                }
            }
        }
        // An air result counts as no result.
        if (typeId == null || item == null || item.equals("minecraft:air") || inputs.isEmpty()) {
            return null;
        }
        // A count of 1 is left out of the result.
        String res = "\"result\":{\"item\":" + jsonText(item) + (count > 1 ? ",\"count\":" + count : "") + "}";

        int[] size = shapedSize(recipe);
        // The shaped form needs width times height to equal the cell count and each side to be at
        // most 9, so a 2 by 2 recipe must list exactly 4 ingredients, blanks included. Anything
        // else is written as a flat ingredient list under its own type.
        if (size == null || size[0] * size[1] != cells.size() || size[0] > 9 || size[1] > 9) {
            return "{\"type\":" + jsonText(typeId) + ",\"ingredients\":[" + String.join(",", inputs) + "],"
                    + res + "}";
        }
        Map<String, Character> symbols = new LinkedHashMap<>();
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < size[1]; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < size[0]; x++) {
                String c = cells.get(y * size[0] + x);
                // The symbol is picked before the new entry is stored, so the first distinct
                // ingredient gets 'A' and the second 'B'. Equal ingredient JSON shares one letter.
                // For width 3, height 2 and cells plank, plank, blank, plank, plank, blank, the
                // rows are "AA " and "AA ".
                row.append(c.isEmpty() ? ' ' : symbols.computeIfAbsent(c, k -> (char) ('A' + symbols.size())));
            }
            rows.add(jsonText(row.toString()));
        }
        List<String> key = new ArrayList<>();
        symbols.forEach((json, sym) -> key.add(jsonText(String.valueOf(sym)) + ":" + json));
        return "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[" + String.join(",", rows)
                + "],\"key\":{" + String.join(",", key) + "},"
                + res + "}";
    }

    private static int[] shapedSize(Object recipe) {
        Integer w = intCall(recipe, "getRecipeWidth", "method_8150");
        Integer h = intCall(recipe, "getRecipeHeight", "method_8158");
        // A missing width or height, or one below 1, means the recipe has no grid.
        return w == null || h == null || w < 1 || h < 1 ? null : new int[] { w, h };
    }

    /** The first of the named public no-argument methods that exists and returns an int, or {@code null}. */
    private static Integer intCall(Object target, String... names) {
        for (String n : names) {
            try {
                Method m = target.getClass().getMethod(n);
                // A method of that name with another return type is passed over rather than cast.
                if (m.getReturnType() != int.class) {
                    continue;
                }
                return (Integer) m.invoke(target);
            } catch (Throwable t) {
                // try the next name
            }
        }
        return null;
    }

    private static int count(Object stack, Codecs codecs) {
        if (stack == null) {
            return 1;
        }
        String json = codecs.stack(stack);
        if (json != null) {
            // The first "count" or "Count" key in the encoded stack is taken, so
            // {"id":"minecraft:stick","count":4} gives 4.
            Matcher m = Pattern.compile("\"[Cc]ount\"\\s*:\\s*(\\d+)").matcher(json);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        // The count getter under its Mojang, intermediary and SRG names.
        Integer n = intCall(stack, "getCount", "method_7947", "m_41613_");
        // A count that can't be read, or is zero or negative, is written as 1.
        return n == null || n < 1 ? 1 : n;
    }

    private static String itemId(Object stack, Classes mc, Registries reg) {
        if (stack == null) {
            return null;
        }
        Method getItem = only(mc.get(Mc.ITEM_STACK), 0, mc.get(Mc.ITEM));
        return getItem == null ? null : reg.key("item", call(getItem, stack));
    }

    /**
     * The brewing steps: potion mixes from PotionBrewing's list fields (static
     * ones, or the instance's when the server has one), plus the recipes that a
     * {@code getRecipes} method on that instance and Forge's brewing registry
     * hand out.
     */
    private static List<String> brewing(Object server, Classes mc, Registries reg, Codecs codecs,
            Set<String> potions) {
        List<String> out = new ArrayList<>();
        Class<?> brewingType = mc.get(Mc.POTION_BREWING);
        Class<?> ingredientType = mc.get(Mc.INGREDIENT);
        if (brewingType == null || ingredientType == null) {
            return out;
        }
        // The instance comes from the server by type: a getter first, then a field.
        Object brewing = callReturning(server, brewingType);
        if (brewing == null) {
            // With several matching instance fields, the value of the last one read is kept.
            for (Field f : allFields(server.getClass())) {
                if (f.getType() == brewingType && !Modifier.isStatic(f.getModifiers())) {
                    brewing = get(f, server);
                }
            }
        }
        // With an instance its list fields are read, without one the static ones.
        for (Field f : allFields(brewingType)) {
            if (!List.class.isAssignableFrom(f.getType())
                    || Modifier.isStatic(f.getModifiers()) == (brewing != null)) {
                continue;
            }
            Object list = get(f, Modifier.isStatic(f.getModifiers()) ? null : brewing);
            if (!(list instanceof List)) {
                continue;
            }
            for (Object mix : (List<?>) list) {
                // A list entry that is itself an Ingredient is not a mix, so lists of bare
                // ingredients add nothing here.
                if (mix == null || ingredientType.isInstance(mix)) {
                    continue;
                }
                Object ingredient = null;
                List<Object> ends = new ArrayList<>();
                for (Object v : parts(mix)) {
                    if (ingredientType.isInstance(v)) {
                        ingredient = v;
                    } else if (v != null) {
                        ends.add(v);
                    }
                }
                // A mix needs exactly one ingredient and two other non-null parts. The first of
                // those is read as the source potion and the second as the result, so the parts'
                // declaration order decides the direction.
                if (ingredient == null || ends.size() != 2) {
                    continue;
                }
                String from = reg.potionId(ends.get(0));
                String to = reg.potionId(ends.get(1));
                String ing = codecs.ingredient(ingredient);
                if (from == null || to == null || ing == null) {
                    continue;
                }
                potions.add(from);
                potions.add(to);
                out.add("{\"kind\":\"potion\",\"from\":" + jsonText(from) + ",\"ingredient\":" + ing
                        + ",\"to\":" + jsonText(to) + "}");
            }
        }
        // Brewing recipes kept apart from the mix lists: the instance's own
        // getRecipes, and Forge's BrewingRecipeRegistry.
        List<Object> extra = new ArrayList<>();
        Object vanilla = GameSnapshotWriter.invoke(brewing, "getRecipes");
        if (vanilla instanceof List) {
            extra.addAll((List<?>) vanilla);
        }
        try {
            // The Forge registry class is looked up without initializing it, and getRecipes is
            // called statically. Any failure, including the class being absent, just adds nothing.
            Object forge = Class.forName("net.minecraftforge.common.brewing.BrewingRecipeRegistry", false,
                    mc.loader).getMethod("getRecipes").invoke(null);
            if (forge instanceof List) {
                extra.addAll((List<?>) forge);
            }
        } catch (Throwable t) {
            // no Forge registry -- nothing extra to read
        }
        for (Object r : extra) {
            Object input = part(r, "input", ingredientType);
            Object ingredient = part(r, "ingredient", ingredientType);
            Object output = part(r, "output", mc.get(Mc.ITEM_STACK));
            String in = codecs.ingredient(input);
            String ing = codecs.ingredient(ingredient);
            // A recipe missing its input, ingredient or output is skipped.
            if (in == null || ing == null || output == null) {
                continue;
            }
            String to = potionOf(output, mc, codecs);
            String from = potionIn(in);
            if (to != null) {
                potions.add(to);
                if (from != null) {
                    potions.add(from);
                }
                // An input that names no potion is written as an awkward potion.
                out.add("{\"kind\":\"potion\",\"from\":" + jsonText(from == null ? "minecraft:awkward" : from)
                        + ",\"ingredient\":" + ing + ",\"to\":" + jsonText(to) + "}");
            } else {
                // An output that is not a potion is written as an item recipe.
                String item = itemId(output, mc, reg);
                if (item != null) {
                    out.add("{\"kind\":\"recipe\",\"input\":" + in + ",\"ingredient\":" + ing
                            + ",\"output\":{\"id\":" + jsonText(item) + "}}");
                }
            }
        }
        return out;
    }

    /**
     * The potion a stack holds: read from the stack's encoded form, or else
     * from the text of its CompoundTag where the stack has one.
     */
    private static String potionOf(Object stack, Classes mc, Codecs codecs) {
        String p = potionIn(codecs.stack(stack));
        if (p == null) {
            Method tag = only(mc.get(Mc.ITEM_STACK), 0, mc.get(Mc.COMPOUND_TAG));
            p = tag == null ? null : potionIn(str(call(tag, stack)));
        }
        return p;
    }

    /**
     * The key may be quoted or bare and followed by ':' or '='. The value must be quoted, and its
     * quotes may be backslash-escaped, as in NBT text held inside JSON.
     * {"Potion":"minecraft:swiftness"} and Potion:\"minecraft:swiftness\" both give
     * minecraft:swiftness.
     */
    private static final Pattern POTION_REF = Pattern.compile(
            "[\"']?(?:potion|Potion)[\"']?\\s*[:=]\\s*\\\\?[\"']"
            + "([a-z0-9_.-]+:[a-z0-9_/.-]+)\\\\?[\"']");

    /** The potion id named under a {@code potion}/{@code Potion} key in the text, if any. */
    static String potionIn(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = POTION_REF.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Name and effects of each potion, read off the registered instances. */
    private static Map<String, Object> potionInfo(Set<String> potions, Classes mc, Registries reg) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String id : potions) {
            Object potion = reg.value("potion", id);
            if (potion == null) {
                continue;
            }
            Map<String, Object> p = new LinkedHashMap<>();
            // The first non-static String field holding a value is the name.
            for (Field f : allFields(potion.getClass())) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object name = get(f, potion);
                // A field holding null is passed over, so the name comes from the first String
                // field that is actually set.
                if (name instanceof String) {
                    p.put("name", name);
                    break;
                }
            }
            List<String> effects = new ArrayList<>();
            for (Method m : instanceMethods(potion.getClass(), 0)) {
                if (!List.class.isAssignableFrom(m.getReturnType())) {
                    continue;
                }
                Object list = call(m, potion);
                if (!(list instanceof List)) {
                    continue;
                }
                for (Object inst : (List<?>) list) {
                    String e = effectOf(inst, mc, reg);
                    if (e != null) {
                        effects.add(e);
                    }
                }
                // The first list method that yields at least one effect ends the search. A potion
                // without readable effects gets an empty list.
                if (!effects.isEmpty()) {
                    break;
                }
            }
            p.put("effects", effects);
            out.put(id, p);
        }
        return out;
    }

    private static String effectOf(Object instance, Classes mc, Registries reg) {
        if (instance == null) {
            return null;
        }
        Class<?> effectType = mc.get(Mc.EFFECT);
        for (Method m : instanceMethods(instance.getClass(), 0)) {
            Class<?> rt = m.getReturnType();
            // A getter returning the MobEffect is looked up in the registry; one
            // returning a registry holder gives the id from the holder's text.
            if (rt.isPrimitive() || rt == String.class || rt == Optional.class) {
                continue;
            }
            if (effectType != null && effectType.isAssignableFrom(rt)
                    || rt.getName().endsWith("Holder") || rt.getName().equals("net.minecraft.class_6880")) {
                Object v = call(m, instance);
                String id = v == null ? null
                        : effectType != null && effectType.isInstance(v)
                                ? reg.key("mob_effect", v) : holderText(v);
                if (id != null) {
                    return id;
                }
            }
        }
        return null;
    }

    private static List<String> itemIds(Registries reg, Classes mc) {
        Object items = reg.byName.get("item");
        Class<?> loc = mc.get(Mc.LOCATION);
        if (items == null || loc == null) {
            return List.of();
        }
        for (Method m : instanceMethods(items.getClass(), 0)) {
            if (!Set.class.isAssignableFrom(m.getReturnType())) {
                continue;
            }
            Object v = call(m, items);
            // The id set is told apart from other Set getters by its first element being a
            // location.
            if (v instanceof Set && !((Set<?>) v).isEmpty() && loc.isInstance(((Set<?>) v).iterator().next())) {
                List<String> out = new ArrayList<>();
                for (Object id : (Set<?>) v) {
                    out.add(str(id));
                }
                // The list is sorted in the ids' natural text order, so it doesn't follow registry
                // order.
                out.sort(null);
                return out;
            }
        }
        return List.of();
    }

    /**
     * "TagKey[minecraft:item / minecraft:logs]" gives "minecraft:logs"; the registry half before
     * the slash is dropped.
     */
    private static final Pattern TAG = Pattern.compile("TagKey\\[[^/\\]]+ / ([^\\]]+)]");

    /**
     * The item tags: the item registry's Stream of (tag, members) entries is
     * found by its first element, then opened again to read every entry,
     * since a stream can only be consumed once.
     */
    private static Map<String, List<String>> itemTags(Registries reg) {
        Map<String, List<String>> out = new TreeMap<>();
        Object items = reg.byName.get("item");
        if (items == null) {
            return out;
        }
        for (Method m : instanceMethods(items.getClass(), 0)) {
            if (!Stream.class.isAssignableFrom(m.getReturnType())) {
                continue;
            }
            // A stream that fails to yield its first element is skipped.
            Object first;
            try (Stream<?> s = (Stream<?>) call(m, items)) {
                // An empty stream gives null, and that method is skipped.
                first = s == null ? null : s.findFirst().orElse(null);
            } catch (RuntimeException e) {
                continue;
            }
            if (first == null || tagSet(first) == null) {
                continue;
            }
            try (Stream<?> s = (Stream<?>) call(m, items)) {
                if (s == null) {
                    continue;
                }
                s.forEach(e -> {
                    Object[] t = tagSet(e);
                    if (t == null) {
                        return;
                    }
                    List<String> members = new ArrayList<>();
                    for (Object holder : (Iterable<?>) t[1]) {
                        // A holder carries the resource key in its text;
                        // otherwise the item is looked up in the registry.
                        String id = holderText(holder);
                        if (id == null) {
                            id = reg.key("item", holderValue(holder) != null ? holderValue(holder) : holder);
                        }
                        // Duplicates are dropped, and members keep the order they were first seen
                        // in.
                        if (id != null && !members.contains(id)) {
                            members.add(id);
                        }
                    }
                    // Keyed by the tag name alone, without the registry prefix.
                    out.put((String) t[0], members);
                });
            } catch (RuntimeException e) {
                Log.debug("Could not read the game's item tags: " + e);
                // A failure part way through drops every tag read so far, so a half-read registry
                // is never kept, and the next Stream method is tried.
                out.clear();
                continue;
            }
            // The first Stream method that yields any tags ends the search.
            if (!out.isEmpty()) {
                break;
            }
        }
        return out;
    }

    /**
     * A (tag, members) entry as {name, members}, or {@code null} if it isn't one.
     * A datafixers Pair is split by its getters; the name is read from the
     * TagKey's text.
     */
    private static Object[] tagSet(Object e) {
        Object key = e;
        Object set = e;
        // Anything other than a datafixers Pair must be both halves at once: it must be iterable
        // and also render as a TagKey.
        if (e != null && e.getClass().getName().equals("com.mojang.datafixers.util.Pair")) {
            try {
                key = e.getClass().getMethod("getFirst").invoke(e);
                set = e.getClass().getMethod("getSecond").invoke(e);
            } catch (ReflectiveOperationException | RuntimeException x) {
                return null;
            }
        }
        if (!(set instanceof Iterable)) {
            return null;
        }
        Matcher m = TAG.matcher(String.valueOf(key));
        return m.find() ? new Object[] { m.group(1), set } : null;
    }

    /**
     * The built-in registries, keyed by the name their text shows, and read by
     * method shape: id lookups by what a method takes and returns, not by its name.
     */
    private static final class Registries {
        final Map<String, Object> byName = new LinkedHashMap<>();
        final Classes mc;

        Registries(Classes mc) {
            this.mc = mc;
            Class<?> holder = mc.get(Mc.BUILT_IN_REGISTRIES);
            if (holder == null) {
                return;
            }
            for (Field f : holder.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object r = get(f, null);
                // Registry fields render as a ResourceKey under the root registry.
                // "ResourceKey[minecraft:root / minecraft:item]" gives "minecraft:item", which is
                // stored as "item". Only the first field with a given name is kept.
                Matcher m = r == null ? null
                        : Pattern.compile("minecraft:root / ([a-z0-9_:/.-]+)]").matcher(String.valueOf(r));
                if (m != null && m.find()) {
                    String name = m.group(1);
                    // "minecraft:" is 10 characters long, so substring(10) drops exactly that
                    // prefix.
                    byName.putIfAbsent(name.startsWith("minecraft:") ? name.substring(10) : name, r);
                }
            }
        }

        /** key(registry, object) -> resource id, or null. */
        String key(String registry, Object value) {
            Object r = byName.get(registry);
            if (r == null || value == null) {
                return null;
            }
            Class<?> loc = mc.get(Mc.LOCATION);
            // Each one-argument method that returns a location and whose parameter accepts the
            // value is tried. The first non-null answer wins.
            for (Method m : instanceMethods(r.getClass(), 1)) {
                if (loc != null && loc.isAssignableFrom(m.getReturnType())
                        && m.getParameterTypes()[0].isInstance(value)) {
                    Object k = call(m, r, value);
                    if (k != null) {
                        return str(k);
                    }
                }
            }
            return null;
        }

        /** The object an id names, from a lookup returning it directly or in an Optional. */
        Object value(String registry, String id) {
            Object r = byName.get(registry);
            Class<?> loc = mc.get(Mc.LOCATION);
            if (r == null || loc == null) {
                return null;
            }
            Object location = location(loc, id);
            if (location == null) {
                return null;
            }
            // Lookups returning the object directly first.
            for (Method m : instanceMethods(r.getClass(), 1)) {
                // A generic lookup's return type erases to Object, so the exact Object return type
                // picks out the direct lookups and passes over typed getters.
                if (m.getParameterTypes()[0] != loc || m.getReturnType() != Object.class) {
                    continue;
                }
                Object v = call(m, r, location);
                // An Optional returned through an Object-typed method is left to the second loop.
                if (v != null && !(v instanceof Optional)) {
                    return v;
                }
            }
            // Then Optional lookups; a holder found there is unwrapped to its value.
            for (Method m : instanceMethods(r.getClass(), 1)) {
                if (m.getParameterTypes()[0] != loc || m.getReturnType() != Optional.class) {
                    continue;
                }
                Object v = call(m, r, location);
                if (v instanceof Optional && ((Optional<?>) v).isPresent()) {
                    Object inner = ((Optional<?>) v).get();
                    Object value = holderValue(inner);
                    // A holder with no Object field set is returned as it is.
                    return value != null ? value : inner;
                }
            }
            return null;
        }

        /** The potion id a mix's end names, from a potion holder's text or the potion registry. */
        String potionId(Object v) {
            String direct = GameReader.holderText(v);
            // Only a holder keyed in the potion registry counts.
            if (direct != null) {
                // Only a holder whose text shows the potion registry counts, as in
                // "ResourceKey[minecraft:potion / minecraft:swiftness]". A holder from another
                // registry gives null rather than its id.
                return String.valueOf(v).contains("minecraft:potion /") ? direct : null;
            }
            Class<?> potion = mc.get(Mc.POTION);
            return potion != null && potion.isInstance(v) ? key("potion", v) : null;
        }
    }

    /** The resource id in a rendered ResourceKey. */
    private static final Pattern KEY = Pattern.compile("ResourceKey\\[[^/\\]]+ / ([^\\]]+)]");

    private static String holderText(Object holder) {
        Matcher m = KEY.matcher(String.valueOf(holder));
        return m.find() ? m.group(1) : null;
    }

    /** An id as "ns:path": out of a rendered ResourceKey, or the text itself when it already is one. */
    private static String idText(Object id) {
        String s = String.valueOf(id);
        Matcher m = KEY.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        // Plain text is accepted only in lowercase "namespace:path" form; anything else gives
        // null.
        return s.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") ? s : null;
    }

    /** The first non-null instance field of type Object, which is what a holder wraps. */
    private static Object holderValue(Object holder) {
        for (Field f : allFields(holder.getClass())) {
            if (f.getType() == Object.class && !Modifier.isStatic(f.getModifiers())) {
                Object v = get(f, holder);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Builds an id from a string: with the public String constructor, or else
     * with a static String factory whose result reads back as the same id.
     */
    private static Object location(Class<?> loc, String id) {
        try {
            return loc.getConstructor(String.class).newInstance(id);
        } catch (Throwable t) {
            for (Method m : loc.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == String.class && m.getReturnType() == loc) {
                    try {
                        Object v = m.invoke(null, id);
                        // A factory's result must render as exactly the id it was given, so a
                        // factory that alters the id is not used.
                        if (v == null || !id.equals(String.valueOf(v))) {
                            continue;
                        }
                        return v;
                    } catch (Throwable t1) {
                        // this factory rejects the id; try the next
                    }
                }
            }
            return null;
        }
    }

    /**
     * Encoders for recipes, ingredients and stacks, reusing the game's own
     * public static Codec fields rather than reimplementing them.
     */
    private static final class Codecs {
        final Object ops;
        final List<Object> recipeCodecs;
        final List<Object> ingredientCodecs;
        final List<Object> stackCodecs;
        final Method ingredientToJson;

        Codecs(Classes mc, Object ops) {
            this.ops = ops;
            recipeCodecs = staticCodecs(mc.get(Mc.RECIPE));
            ingredientCodecs = staticCodecs(mc.get(Mc.INGREDIENT));
            stackCodecs = staticCodecs(mc.get(Mc.ITEM_STACK));
            // Fallback for ingredients no codec encodes: a no-argument method
            // returning a Gson JsonElement.
            Method toJson = null;
            Class<?> ing = mc.get(Mc.INGREDIENT);
            if (ing != null) {
                for (Method m : instanceMethods(ing, 0)) {
                    if (m.getReturnType().getName().equals("com.google.gson.JsonElement")) {
                        toJson = m;
                    }
                }
            }
            ingredientToJson = toJson;
        }

        /** The recipe as a JSON object with a "type", or null if no codec gives one. */
        String recipe(Object recipe) {
            for (Object c : recipeCodecs) {
                String json = GameReader.encode(c, ops, recipe);
                // Only a recipe-shaped result is kept.
                if (json != null && json.startsWith("{") && json.contains("\"type\"")) {
                    return json;
                }
            }
            return null;
        }

        /** The ingredient as JSON, or null if it can't be encoded. */
        String ingredient(Object ingredient) {
            if (ingredient == null) {
                return null;
            }
            for (Object c : ingredientCodecs) {
                String json = encode(c, ops, ingredient);
                if (json != null) {
                    return json;
                }
            }
            return ingredientToJson == null ? null : str(call(ingredientToJson, ingredient));
        }

        /** The stack as JSON, or null if no codec encodes it. */
        String stack(Object stack) {
            for (Object c : stackCodecs) {
                String json = encode(c, ops, stack);
                if (json != null) {
                    return json;
                }
            }
            return null;
        }
    }

    /** The public static Codec fields of a class. */
    private static List<Object> staticCodecs(Class<?> owner) {
        List<Object> out = new ArrayList<>();
        if (owner == null) {
            return out;
        }
        Class<?> codec;
        try {
            codec = Class.forName("com.mojang.serialization.Codec", false, owner.getClassLoader());
        } catch (Throwable t) {
            return out;
        }
        for (Field f : owner.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && codec.isAssignableFrom(f.getType())) {
                Object c = get(f, null);
                if (c != null) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /**
     * JsonOps bound to the server's registries where a server getter returns
     * something that wraps DynamicOps; plain JsonOps otherwise.
     */
    private static Object serializationOps(Object server) {
        Object jsonOps;
        Class<?> dynamicOps;
        try {
            ClassLoader cl = server.getClass().getClassLoader();
            jsonOps = Class.forName("com.mojang.serialization.JsonOps", false, cl).getField("INSTANCE").get(null);
            dynamicOps = Class.forName("com.mojang.serialization.DynamicOps", false, cl);
        } catch (Throwable t) {
            // Without the serialization library's JsonOps the ops are null. Every codec encode
            // then gives null, which leaves only the JsonElement fallback for ingredients.
            return null;
        }
        for (Method getter : instanceMethods(server.getClass(), 0)) {
            Method context = null;
            // The context method takes a DynamicOps and returns one, and the last such method on
            // the getter's type is used. It is called with JsonOps to get ops that know the
            // server's registries.
            for (Method m : getter.getReturnType().getMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == dynamicOps && dynamicOps.isAssignableFrom(m.getReturnType())) {
                    context = m;
                }
            }
            if (context == null) {
                continue;
            }
            Object access = call(getter, server);
            Object ops = access == null ? null : call(context, access, jsonOps);
            // The first getter whose context method yields ops wins; plain JsonOps is the
            // fallback.
            if (ops != null) {
                return ops;
            }
        }
        return jsonOps;
    }

    /** {@code codec.encodeStart(ops, value).result().get()} as text, or null when encoding gives no result. */
    private static String encode(Object codec, Object ops, Object value) {
        if (codec == null || ops == null || value == null) {
            return null;
        }
        try {
            Method encodeStart = null;
            for (Method m : codec.getClass().getMethods()) {
                // The last two-argument encodeStart found is the one called.
                if (m.getName().equals("encodeStart") && m.getParameterCount() == 2) {
                    encodeStart = m;
                }
            }
            if (encodeStart == null) {
                return null;
            }
            Object result = call(encodeStart, codec, ops, value);
            if (result == null) {
                return null;
            }
            Object opt = call(result.getClass().getMethod("result"), result);
            // A failed encode has an empty result and gives null rather than throwing.
            if (!(opt instanceof Optional) || !((Optional<?>) opt).isPresent()) {
                return null;
            }
            // The encoded value's own text is used as the JSON.
            return ((Optional<?>) opt).get().toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The first non-null value of a no-argument getter whose return type is assignable to {@code type}. */
    private static Object callReturning(Object target, Class<?> type) {
        if (target == null || type == null) {
            return null;
        }
        for (Method m : instanceMethods(target.getClass(), 0)) {
            if (type.isAssignableFrom(m.getReturnType())) {
                Object v = call(m, target);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The one method with this many parameters and this exact return type, or null when there isn't exactly one. */
    private static Method only(Class<?> type, int params, Class<?> returns) {
        if (type == null || returns == null) {
            return null;
        }
        // The same name and parameters listed twice count as one method.
        List<Method> found = new ArrayList<>();
        for (Method m : instanceMethods(type, params)) {
            if (m.getReturnType() == returns && found.stream().noneMatch(f -> f.getName().equals(m.getName())
                    && Arrays.equals(f.getParameterTypes(), m.getParameterTypes()))) {
                found.add(m);
            }
        }
        if (found.size() > 1) {
            // Narrow ties to the type's own declarations, then to non-default methods.
            List<Method> own = found.stream().filter(m -> m.getDeclaringClass() == type).toList();
            if (!own.isEmpty()) {
                found = own;
            }
            List<Method> notDefault = found.stream().filter(m -> !m.isDefault()).toList();
            if (!notDefault.isEmpty()) {
                found = notDefault;
            }
        }
        // Ties that survive both narrowings give null, the same as no match at all.
        return found.size() == 1 ? found.get(0) : null;
    }

    /** Public instance methods by arity, excluding bridges, synthetic ones and Object's. */
    private static List<Method> instanceMethods(Class<?> type, int params) {
        List<Method> out = new ArrayList<>();
        for (Method m : type.getMethods()) {
            // Bridge and synthetic methods are dropped so that a covariant override doesn't show
            // up as a second candidate with a wider return type.
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == params && !m.isBridge()
                    && !m.isSynthetic() && m.getDeclaringClass() != Object.class) {
                out.add(m);
            }
        }
        return out;
    }

    /** An object's record components, or else its instance field values. */
    private static List<Object> parts(Object o) {
        List<Object> out = new ArrayList<>();
        // Record components are listed in declaration order; otherwise the instance fields are
        // listed, subclass first.
        if (o.getClass().isRecord()) {
            for (RecordComponent rc : o.getClass().getRecordComponents()) {
                out.add(accessor(rc, o));
            }
            return out;
        }
        for (Field f : allFields(o.getClass())) {
            if (!Modifier.isStatic(f.getModifiers())) {
                out.add(get(f, o));
            }
        }
        return out;
    }

    /** A part by its getter or field name, if it is of the given type. */
    private static Object part(Object r, String name, Class<?> type) {
        // The getter name capitalises the first letter, so "input" is read through getInput, then
        // through a field named input.
        Object v = GameSnapshotWriter.invoke(r, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        // A value of the wrong type is passed over, and the lookup falls through to the fields.
        if (v != null && (type == null || type.isInstance(v))) {
            return v;
        }
        for (Field f : allFields(r.getClass())) {
            if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                v = get(f, r);
                if (v != null && (type == null || type.isInstance(v))) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The first component of a record that is an instance of the type. */
    private static Object recordComponent(Object record, Class<?> type) {
        if (record == null || !record.getClass().isRecord()) {
            return null;
        }
        for (RecordComponent rc : record.getClass().getRecordComponents()) {
            Object v = accessor(rc, record);
            if (type.isInstance(v)) {
                return v;
            }
        }
        return null;
    }

    private static Object accessor(RecordComponent rc, Object record) {
        try {
            Method m = rc.getAccessor();
            m.setAccessible(true);
            return m.invoke(record);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Every declared and inherited field, below Object. */
    static List<Field> allFields(Class<?> c) {
        List<Field> out = new ArrayList<>();
        // The class's own fields come before its superclasses' fields. A field hidden by a
        // subclass still appears once for each class that declares it.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                out.add(f);
            }
        }
        return out;
    }

    private static Object get(Field f, Object target) {
        try {
            f.setAccessible(true);
            return f.get(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (IllegalAccessException e) {
            try {
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (Throwable t) {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    static String jsonText(Object v) {
        return Json.write(v).strip();
    }
}

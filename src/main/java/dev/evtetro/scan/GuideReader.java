package dev.evtetro.scan;

import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Patchouli and Citadel page data, collected into {@link PackData#guidePages}. */
final class GuideReader {
    private GuideReader() {}

    /** Patchouli {@code book.json}s and the pages of each entry, with the items, recipes and entities they name. */
    static void readPatchouli(List<Object[]> files, PackData data) {
        for (var f : files) {
            // Each file is {namespace, path, bytes}. The path must contain '/', since its first
            // part names the book.
            String ns = (String) f[0], path = (String) f[1];
            var j = Json.asMap(Json.tryParse(new String((byte[]) f[2], StandardCharsets.UTF_8)));
            if (j == null) continue;
            // The first path part is the book's name.
            String bookName = path.substring(0, path.indexOf('/'));
            String bookId = ns + ":" + bookName;
            // Only "<book>/book.json" directly under the book's folder is the book itself. Deeper
            // book.json files are read as entries.
            if (path.endsWith("/book.json") && path.split("/").length == 2) { data.guideBooks.put(bookId, j); continue; }
            // The entry is the path after "/entries/" without ".json", e.g.
            // "guide/en_us/entries/tools/axe.json" gives "tools/axe".
            String entry = path.substring(path.indexOf("/entries/") + 9, path.length() - 5);
            var pages = Json.asList(j.get("pages"));
            if (pages == null) continue;
            String entryTitle = Json.str(j, "name");
            String icon = itemId(Json.str(j, "icon"));
            String category = Json.str(j, "category");
            Object sort = j.get("sortnum");
            int sortnum = sort instanceof Number n ? n.intValue() : 0;
            // Only object pages advance the index.
            int i = 0;
            for (Object po : pages) {
                var p = Json.asMap(po);
                if (p == null) continue;
                var g = new GuidePage(GuidePage.Format.PATCHOULI, bookId, ns, entry, entryTitle, icon, category,
                                      sortnum, i++, Json.str(p, "title"), Json.str(p, "text"), null);
                // item is a comma-separated list; recipe, recipe2 and recipes name recipes.
                String item = Json.str(p, "item");
                if (item != null) for (String one : item.split(",")) { String id = itemId(one); if (id != null) g.items.add(id); }
                // A recipe id is kept only if it still looks like an id after normalising.
                for (String k : new String[]{"recipe", "recipe2"}) { String r = Json.str(p, k); if (r != null && Names.looksLikeId(Names.normalize(r))) g.recipes.add(Names.normalize(r)); }
                var rl = Json.asList(p.get("recipes"));
                if (rl != null) for (Object r : rl) if (r instanceof String s && Names.looksLikeId(Names.normalize(s))) g.recipes.add(Names.normalize(s));
                String entity = Json.str(p, "entity");
                if (entity != null) {
                    String base = itemId(entity);
                    // Armor stands are not recorded as entities, though ids in their NBT still
                    // count as items.
                    if (base != null && !base.equals("minecraft:armor_stand")) g.entities.add(base);
                    // Ids inside the entity's NBT are items.
                    Matcher m = NBT_ID.matcher(entity);
                    while (m.find()) g.items.add(Names.normalize(m.group(1)));
                }
                data.guidePages.add(g);
            }
        }
    }

    /**
     * Matches id:"ns:path" with optional quotes, lower-case ids only.
     */
    private static final Pattern NBT_ID = Pattern.compile("id\\s*:\\s*['\"]?([a-z0-9_.-]+:[a-z0-9_./-]+)");

    /** Citadel pages: a json per page whose text sits in a .txt file. */
    static void readCitadel(Map<String, byte[]> files, PackData data) {
        for (var e : files.entrySet()) {
            String key = e.getKey();
            if (!key.endsWith(".json")) continue;
            // Keys are "<ns>/<path>.json". path drops both the namespace and the extension.
            String ns = key.substring(0, key.indexOf('/'));
            String path = key.substring(ns.length() + 1, key.length() - 5);
            var j = Json.asMap(Json.tryParse(new String(e.getValue(), StandardCharsets.UTF_8)));
            String textFile = j == null ? null : Json.str(j, "text");
            if (textFile == null || !textFile.endsWith(".txt")) continue;
            // The text is in <ns>/en_us/, or in en_us/ beside the page's folder.
            byte[] text = files.get(ns + "/en_us/" + textFile);
            if (text == null && path.contains("/")) text = files.get(ns + "/" + path.substring(0, path.lastIndexOf('/')) + "/en_us/" + textFile);
            if (text == null) continue; // no text found
            String parent = Json.str(j, "parent");
            if (parent != null && parent.endsWith(".json")) parent = parent.substring(0, parent.length() - 5); // file name: drop the extension
            String title = Json.str(j, "title");
            var g = new GuidePage(GuidePage.Format.CITADEL, ns + ":books", ns, path, title, null, null, 0, 0,
                                  null, new String(text, StandardCharsets.UTF_8), parent);
            // A title of the form entity.<ns>.<id> names an entity.
            if (title != null && title.startsWith("entity.") && title.split("\\.").length == 3) {
                String[] p = title.split("\\.");
                g.entities.add(p[1] + ":" + p[2]);
            }
            // Rendered entities and items, each once.
            for (String kind : new String[]{"entity", "item"}) {
                var renders = Json.asList(j.get(kind + "_renders"));
                if (renders == null) continue;
                for (Object ro : renders) {
                    var r = Json.asMap(ro);
                    String id = r == null ? null : itemId(Json.str(r, kind));
                    var into = kind.equals("entity") ? g.entities : g.items;
                    // Renders are deduplicated against what the page already lists.
                    if (id != null && !into.contains(id)) into.add(id);
                }
            }
            // Widgets name items, entities and recipes.
            var widgets = Json.asList(j.get("widgets"));
            if (widgets != null) for (Object wo : widgets) {
                var w = Json.asMap(wo);
                if (w == null) continue;
                String item = itemId(Json.str(w, "item"));
                if (item != null) g.items.add(item);
                String ent = itemId(Json.str(w, "entity_id"));
                if (ent != null && !g.entities.contains(ent)) g.entities.add(ent);
                String recipe = Json.str(w, "recipe");
                if (recipe != null && Names.looksLikeId(Names.normalize(recipe))) g.recipes.add(Names.normalize(recipe));
            }
            data.guidePages.add(g);
        }
    }

    /**
     * The id in an item/icon field, cut before any NBT, tag mark or space;
     * null unless it is a namespaced id.
     */
    static String itemId(String s) {
        if (s == null) return null;
        String t = s.trim();
        // Cuts at each mark found after the first character, e.g. "minecraft:stick{Count:2}" gives
        // "minecraft:stick". A leading mark is not cut.
        for (char c : new char[]{'{', '[', '#', ' '}) { int i = t.indexOf(c); if (i > 0) t = t.substring(0, i); }
        t = Names.normalize(t);
        // Ids without a namespace give null.
        return Names.looksLikeId(t) && t.contains(":") ? t : null;
    }
}

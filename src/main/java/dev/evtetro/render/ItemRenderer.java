/*
 * Builds an item icon by resolving its model: an item definition, when present, is reduced to one
 * plain model and a list of tints, then the model's parent chain is walked, nearest values first,
 * until builtin/generated or the end. Generated items stack their layer textures over the whole
 * icon; element models have each face's corners transformed, back faces dropped, shaded by two
 * fixed lights, tinted, and painted far to near through Canvas.texture. Results, failures included
 * as null, are cached per id string, so repeated lookups of one id cost a map lookup.
 */
package dev.evtetro.render;

import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws an item's inventory icon from the pack's own models and textures: flat items from their
 * texture layers, block items from their model elements under the GUI display transform. What it
 * cannot draw faithfully (code-drawn models, missing models or textures) gives null.
 */
final class ItemRenderer {

    /** The tint of a tinted block face whose colour the pack does not name: the game's default
     *  foliage green. */
    private static final int FOLIAGE = 0x48B518;
    /** The game's two GUI item lights in view space (x right, y up, z toward the viewer). Each
     *  adds 0.6 of its cosine to 0.4 ambient, so tops come out full, left sides about 0.8 and
     *  right sides about 0.6. */
    private static final double[] LIGHT0 = {-0.223, 0.171, 0.960};
    private static final double[] LIGHT1 = {-0.215, 0.972, 0.097};
    /**
     * The six face keys of a model element, in the order faces are gathered; this order breaks
     * ties in the depth sort.
     */
    private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};

    private final Assets assets;
    /**
     * Pixels per model unit: the icon is 16 * scale square and screen() multiplies by it.
     */
    private final int scale;
    /** Icon by id, tint suffix included; null for an item that cannot be drawn. */
    private final Map<String, Canvas> cache = new HashMap<>();

    ItemRenderer(Assets assets, int scale) {
        this.assets = assets;
        this.scale = scale;
    }

    /** Whether the item can really be drawn. Never throws. */
    boolean sure(String itemId) {
        // Draws and caches the icon as a side effect, so a later render of the same id is only a
        // lookup.
        return render(itemId) != null;
    }

    /** The item's icon at 16 * scale pixels, or null when it cannot be drawn. An id may end in
     *  '#' and an unpadded RGB hex colour, the tint of its first layer (a potion's colour). */
    Canvas render(String itemId) {
        // containsKey, so an item found undrawable is not tried again.
        if (cache.containsKey(itemId)) return cache.get(itemId);
        Canvas out;
        try {
            out = draw(itemId);
        } catch (RuntimeException e) {
            out = null; // a malformed model or tint counts as undrawable
        }
        cache.put(itemId, out);
        return out;
    }

    private Canvas draw(String itemId) {
        int hash = itemId.indexOf('#');
        // Everything after the first '#' is the tint hex; e.g. "minecraft:potion#ff0000" gives id
        // minecraft:potion.
        String id = hash < 0 ? itemId : itemId.substring(0, hash);
        String ns = Names.namespace(id), path = Names.path(id);
        // Tint colours by tint index; null where unknown.
        List<Integer> tints = new ArrayList<>();
        // The fallback when the pack has no item definition; e.g. minecraft:stick gives
        // minecraft:item/stick.
        String model = ns + ":item/" + path;
        // Since 1.21.4 an item definition names the model and its tints; older packs have only
        // the item model.
        String def = "assets/" + ns + "/items/" + path + ".json";
        if (assets.has(def)) {
            Map<String, Object> d = assets.json(def);
            Map<String, Object> m = plain(d == null ? null : Json.asMap(d.get("model")), 0);
            // A definition whose default is not a plain model (special, or a broken tree) makes
            // the item undrawable.
            if (m == null) return null;
            // A node without a string "model" leaves model null; the walk below then never runs,
            // elements stay null and the item gives null.
            model = Json.str(m, "model");
            List<Object> list = Json.asList(m.get("tints"));
            if (list != null) {
                for (Object t : list) {
                    Map<String, Object> tm = Json.asMap(t);
                    // A constant has its value; tints read from the stack have a default.
                    Object v = tm == null ? null : tm.containsKey("value") ? tm.get("value") : tm.get("default");
                    // A tint that is not a number keeps its slot as null so later indices still
                    // line up; layers then draw untinted and faces fall back to FOLIAGE.
                    tints.add(v instanceof Number ? ((Number) v).intValue() : null);
                }
            }
        }
        if (hash >= 0) {
            if (tints.isEmpty()) tints.add(null);
            // The suffix overrides tint 0, adding the slot when the definition gave none;
            // "#ff0000" sets it to 0xFF0000, and bad hex throws NumberFormatException, which
            // render turns into null.
            tints.set(0, Integer.parseInt(itemId.substring(hash + 1), 16));
        }

        // Walk the parent chain: the nearest model's textures, elements and GUI transform win.
        Map<String, String> textures = new HashMap<>();
        List<Object> elements = null;
        Map<String, Object> gui = null;
        boolean generated = false;
        for (int depth = 0; model != null; depth++) {
            // depth counts models visited, so a chain is cut after 17 of them.
            if (depth > 16) return null; // a parent cycle
            String m = Names.normalize(model);
            if (m.equals("minecraft:builtin/generated")) {
                // Ends the walk: the textures gathered so far, from the item model up to here, are
                // drawn as flat layers.
                generated = true;
                break;
            }
            // builtin/entity and other built-in models are drawn by code.
            if (m.startsWith("minecraft:builtin/")) return null;
            Map<String, Object> json = assets.json("assets/" + Names.namespace(m) + "/models/" + Names.path(m) + ".json");
            if (json == null) return null;
            Map<String, Object> tex = Json.asMap(json.get("textures"));
            if (tex != null) {
                for (var e : tex.entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof Map) v = Json.asMap(v).get("sprite"); // {"sprite": "ns:path"}
                    // putIfAbsent keeps a child's binding over its parent's, since children are
                    // read first.
                    if (v instanceof String) textures.putIfAbsent(e.getKey(), (String) v);
                }
            }
            // Elements come whole from the nearest model that has any; a parent's elements are
            // never merged with a child's.
            if (elements == null) elements = Json.asList(json.get("elements"));
            Map<String, Object> display = Json.asMap(json.get("display"));
            if (gui == null && display != null) gui = Json.asMap(display.get("gui"));
            // A model without a string parent ends the loop with generated still false.
            model = Json.str(json, "parent");
        }
        Canvas out = new Canvas(16 * scale, 16 * scale);
        if (generated) {
            if (!textures.containsKey("layer0")) return null;
            // Layers are read while consecutive, layer0, layer1 and so on up to the first gap, so
            // a layer2 without a layer1 is never drawn.
            for (int i = 0; textures.containsKey("layer" + i); i++) {
                Canvas tex = texture(textures, "layer" + i);
                if (tex == null) return null;
                Integer tint = i < tints.size() ? tints.get(i) : null;
                // Each layer is stretched over the whole icon; a known tint is made opaque by
                // or-ing in alpha 0xFF, otherwise -1 is passed.
                out.draw(tex, 0, 0, out.width, out.height, tint == null ? -1 : tint | 0xFF000000);
            }
            return out;
        }
        if (elements == null) return null;
        if (gui == null) {
            // Element models with no GUI transform anywhere in their chain borrow the one in
            // block/block.json; when that is missing too, vec below yields the identity.
            Map<String, Object> block = assets.json("assets/minecraft/models/block/block.json");
            Map<String, Object> display = block == null ? null : Json.asMap(block.get("display"));
            gui = display == null ? null : Json.asMap(display.get("gui"));
        }
        // The defaults give the identity: no rotation, no move, scale 1 on every axis.
        double[] rot = vec(gui, "rotation", 0), move = vec(gui, "translation", 0), size = vec(gui, "scale", 1);

        List<Face> faces = new ArrayList<>();
        for (Object eo : elements) {
            Map<String, Object> el = Json.asMap(eo);
            // A missing from is 0 and a missing to is 16 on each axis, the full block.
            double[] from = vec(el, "from", 0), to = vec(el, "to", 16);
            Map<String, Object> spin = Json.asMap(el.get("rotation"));
            Map<String, Object> sides = Json.asMap(el.get("faces"));
            if (sides == null) continue;
            for (String dir : FACES) {
                Map<String, Object> f = Json.asMap(sides.get(dir));
                if (f == null) continue;
                // Model-space corners: the texture's top-left, then along its u and its v.
                double[][] c = corners(dir, from, to);
                for (double[] p : c) {
                    if (spin != null) {
                        double[] o = vec(spin, "origin", 8);
                        // A missing or unknown axis gives -1, and turn then leaves the point as it
                        // is; the origin defaults to the block centre 8, 8, 8.
                        int axis = "xyz".indexOf(String.valueOf(spin.get("axis")));
                        for (int k = 0; k < 3; k++) p[k] -= o[k];
                        turn(p, axis, Json.num(spin, "angle", 0));
                        for (int k = 0; k < 3; k++) p[k] += o[k];
                    }
                    // The item transform: centred, scaled, turned about z, then y, then x
                    // (the game's XYZ order), then moved.
                    for (int k = 0; k < 3; k++) p[k] = (p[k] - 8) * size[k];
                    turn(p, 2, rot[2]);
                    turn(p, 1, rot[1]);
                    turn(p, 0, rot[0]);
                    for (int k = 0; k < 3; k++) p[k] += move[k];
                }
                // The outward normal; a face turned away from the viewer is not drawn.
                double[] a = sub(c[2], c[0]), b = sub(c[1], c[0]);
                // n is the along-v edge crossed with the along-u edge; e.g. a south face with no
                // transform has u = (w, 0, 0) and v = (0, -h, 0), giving n = (0, 0, w*h), toward
                // the viewer.
                double[] n = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
                double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
                // Zero-area faces (such as the sides of a flat element) and faces seen edge-on or
                // from behind are skipped.
                if (len < 1e-9 || n[2] <= 0) continue;
                // Textures are looked up only for visible faces, so an unresolvable texture on a
                // hidden face does not make the item undrawable.
                Canvas tex = texture(textures, Json.str(f, "texture"));
                if (tex == null) return null;
                // Dividing by len uses the unit normal and each light is clamped at zero; e.g. a
                // face pointing straight up gets 0.4 + 0.6 * (0.171 + 0.972) = 1.086, capped to 1.
                double light = Math.min(1, 0.4 + 0.6 * (Math.max(0, dot(n, LIGHT0)) + Math.max(0, dot(n, LIGHT1))) / len);
                int tint = -1;
                if (f.get("tintindex") instanceof Number) {
                    int i = ((Number) f.get("tintindex")).intValue();
                    Integer t = i >= 0 && i < tints.size() ? tints.get(i) : null;
                    // Any tintindex marks the face as tinted; an index with no known colour uses
                    // FOLIAGE, and the mask drops alpha bits before Canvas.light.
                    tint = (t == null ? FOLIAGE : t) & 0xFFFFFF;
                }
                // The depth key is the z halfway between the along-u and along-v corners, which is
                // the centre of the face's parallelogram.
                faces.add(new Face(c, uv(f, dir, from, to, tex), tex, Canvas.light(light, tint),
                        (c[1][2] + c[2][2]) / 2));
            }
        }
        if (faces.isEmpty()) return null;
        // Painter's order: the far faces first.
        faces.sort(Comparator.comparingDouble(Face::depth));
        for (Face f : faces) {
            // The view depth is dropped here: only x and y reach the canvas, an orthographic
            // projection.
            out.texture(f.tex, screen(f.at[0]), screen(f.at[1]), screen(f.at[2]),
                    f.uv[0], f.uv[1], f.uv[2], f.mul);
        }
        return out;
    }

    /**
     * at holds the three transformed corners, uv the matching texture pixels, mul the packed light
     * and tint from Canvas.light, and depth the sort key.
     */
    private record Face(double[][] at, double[][] uv, Canvas tex, int mul, double depth) {}

    /** The model node an item definition shows by default: conditions and selections are followed
     *  to their fallback or first choice; code-drawn ("special") models give null. */
    private static Map<String, Object> plain(Map<String, Object> m, int depth) {
        // depth caps how deeply nested nodes are followed.
        if (m == null || depth > 16) return null;
        switch (Names.path(String.valueOf(m.get("type")))) {
            case "model":
                return m;
            case "condition":
                // A condition shows its on_false branch, how the item looks when the condition
                // does not hold.
                return plain(Json.asMap(m.get("on_false")), depth + 1);
            case "select":
            case "range_dispatch":
                if (m.get("fallback") != null) return plain(Json.asMap(m.get("fallback")), depth + 1);
                // select lists its choices under cases and range_dispatch under entries; only the
                // first one is shown.
                List<Object> cases = Json.asList(m.containsKey("cases") ? m.get("cases") : m.get("entries"));
                return cases == null || cases.isEmpty() ? null
                        : plain(Json.asMap(Json.asMap(cases.get(0)).get("model")), depth + 1);
            case "composite":
                List<Object> models = Json.asList(m.get("models"));
                // A composite shows only its first model.
                return models == null || models.isEmpty() ? null : plain(Json.asMap(models.get(0)), depth + 1);
            default:
                return null;
        }
    }

    /** A texture variable ("#side" or "layer0") followed through "#" references to its image. */
    private Canvas texture(Map<String, String> textures, String ref) {
        String name = ref;
        // At most 16 hops; e.g. "#side" to "#all" to "minecraft:block/stone" reads
        // assets/minecraft/textures/block/stone.png, while a longer chain or a loop gives null.
        for (int i = 0; name != null && i < 16; i++) {
            // The leading '#' is dropped for the lookup, so "#side" and "side" name the same
            // variable.
            String v = textures.get(name.startsWith("#") ? name.substring(1) : name);
            if (v == null) return null;
            if (!v.startsWith("#")) {
                return assets.image("assets/" + Names.namespace(v) + "/textures/" + Names.path(v) + ".png");
            }
            name = v;
        }
        return null;
    }

    /** A face's top-left, along-u and along-v corners: the face as seen from outside, with its
     *  texture's top toward the sky (toward north on the top and bottom faces). */
    private static double[][] corners(String dir, double[] f, double[] t) {
        switch (dir) {
            case "down":  return new double[][]{{f[0], f[1], t[2]}, {t[0], f[1], t[2]}, {f[0], f[1], f[2]}};
            case "up":    return new double[][]{{f[0], t[1], f[2]}, {t[0], t[1], f[2]}, {f[0], t[1], t[2]}};
            case "north": return new double[][]{{t[0], t[1], f[2]}, {f[0], t[1], f[2]}, {t[0], f[1], f[2]}};
            case "south": return new double[][]{{f[0], t[1], t[2]}, {t[0], t[1], t[2]}, {f[0], f[1], t[2]}};
            case "west":  return new double[][]{{f[0], t[1], f[2]}, {f[0], t[1], t[2]}, {f[0], f[1], f[2]}};
            // east; FACES names only the six sides, so nothing else reaches here.
            default:      return new double[][]{{t[0], t[1], t[2]}, {t[0], t[1], f[2]}, {t[0], f[1], t[2]}};
        }
    }

    /** The texture pixels at a face's three corners. Without "uv" the face takes its own spot of
     *  the 16x16 grid; "rotation" turns the texture clockwise in steps of 90 degrees. */
    private static double[][] uv(Map<String, Object> face, String dir, double[] f, double[] t, Canvas tex) {
        double[] r = vec(face, "uv", Double.NaN);
        // NaN marks a face with no "uv" list.
        if (Double.isNaN(r[0])) {
            // Default uv in 0..16 texture units, flipped where model y grows up but texture v
            // grows down; e.g. a south face of an element from (0,0,0) to (16,8,16) gets u 0..16
            // and v 8..16, the texture's lower half.
            r = switch (dir) {
                case "down" -> new double[]{f[0], 16 - t[2], t[0], 16 - f[2]};
                case "up" -> new double[]{f[0], f[2], t[0], t[2]};
                case "north" -> new double[]{16 - t[0], 16 - t[1], 16 - f[0], 16 - f[1]};
                case "south" -> new double[]{f[0], 16 - t[1], t[0], 16 - f[1]};
                case "west" -> new double[]{f[2], 16 - t[1], t[2], 16 - f[1]};
                default -> new double[]{16 - t[2], 16 - t[1], 16 - f[2], 16 - f[1]};
            };
        }
        // uv units are sixteenths of the image, so a 32-pixel texture gives su = 2.
        double su = tex.width / 16.0, sv = tex.height / 16.0;
        // The texture's corners clockwise from its top-left; the face's top-left, top-right and
        // bottom-left corners take them shifted by the rotation.
        double[][] ring = {{r[0] * su, r[1] * sv}, {r[2] * su, r[1] * sv}, {r[2] * su, r[3] * sv}, {r[0] * su, r[3] * sv}};
        // The rotation is rounded to the nearest quarter turn and wrapped into 0..3; 270 and -90
        // both give k = 3.
        int k = (int) Math.floorMod(Math.round(Json.num(face, "rotation", 0) / 90), 4L);
        // With k = 0 the face takes ring 0, 1, 3 (top-left, top-right, bottom-left); with k = 1 it
        // takes 3, 0, 2, putting the image's bottom-left at the face's top-left, a quarter turn
        // clockwise.
        return new double[][]{ring[(4 - k) % 4], ring[(5 - k) % 4], ring[(7 - k) % 4]};
    }

    /** A point of the centred model on the canvas: 16 model units fill the icon, y grows down. */
    private double[] screen(double[] p) {
        // e.g. with scale 4, model point (0, 0) lands on (32, 32), the icon centre, and (8, 8) on
        // the top-right corner (64, 0).
        return new double[]{(8 + p[0]) * scale, (8 - p[1]) * scale};
    }

    /** Turns p in place about axis 0, 1 or 2 (x, y, z) by the given degrees, right-handed. */
    private static void turn(double[] p, int axis, double degrees) {
        if (degrees == 0 || axis < 0) return;
        double a = Math.toRadians(degrees), cos = Math.cos(a), sin = Math.sin(a);
        // i and j are the other two axes in cyclic order, which keeps every turn right-handed;
        // e.g. 90 degrees about z takes (1, 0, 0) to (0, 1, 0).
        int i = (axis + 1) % 3, j = (axis + 2) % 3;
        // Both old values are read first because the new p[j] needs the old p[i].
        double pi = p[i], pj = p[j];
        p[i] = cos * pi - sin * pj;
        p[j] = sin * pi + cos * pj;
    }

    /** A numeric list of the key (three numbers, or four for "uv"), each missing one as def. */
    private static double[] vec(Map<String, Object> m, String key, double def) {
        List<Object> l = m == null ? null : Json.asList(m.get(key));
        double[] out = new double["uv".equals(key) ? 4 : 3];
        for (int i = 0; i < out.length; i++) {
            // A non-numeric entry also takes def; e.g. "from": [1, "x"] with def 0 gives {1, 0,
            // 0}.
            out[i] = l != null && i < l.size() && l.get(i) instanceof Number ? ((Number) l.get(i)).doubleValue() : def;
        }
        return out;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}

package dev.evtetro.export;

import dev.evtetro.util.Json;
import dev.evtetro.util.Snbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * A hash of a quest book's content, built from the parsed files rather than their raw text.
 *
 * <p>The canonical form lists every chapter, every quest with its position, dependencies,
 * presentation, tasks and rewards, the chapter groups and the language entries. Quests and
 * language keys are sorted, so key order and whitespace in the files do not change it.
 */
public final class BookSignature {

  /** The item standing in when a reference's item is missing from the pack. */
  public static final String MISSING_ITEM = "ftbquests:missing_item";

  private BookSignature() {}

  /** Signature of a folder of book files, judging every read from its own file. */
  public static String of(Path questsDir) {
    // Nothing recorded and nothing collected, so every MISSING_ITEM reference stays as it is.
    return sha256(canonical(questsDir, Map.of(), null));
  }

  /**
   * Signature of a folder of book files, where a {@link #MISSING_ITEM} reference reads as the item
   * recorded for it under its key (see {@link #itemRefs}). A reference with nothing recorded is
   * read from the file.
   *
   * @param missing collects the recorded items that stood in for missing ones; may be null
   */
  public static String of(Path questsDir, Map<String, String> recorded, Set<String> missing) {
    return sha256(canonical(questsDir, recorded, missing));
  }

  /** The canonical text the signature is computed from. */
  public static String canonical(Path questsDir) {
    return canonical(questsDir, Map.of(), null);
  }

  /** @param recorded stored references by key (see {@link #of(Path, Map, Set)}) */
  static String canonical(Path questsDir, Map<String, String> recorded, Set<String> missing) {
    // No IOException escapes this method. A failed read ends the text with "error <message>", so
    // the signature still changes instead of the call failing.
    StringBuilder sb = new StringBuilder();
    Refs refs = new Refs(recorded, missing);
    try {
      // Chapters in file name order; a file that cannot be parsed is noted by name.
      List<Map<String, Object>> chapters = new ArrayList<>();
      Path dir = questsDir.resolve("chapters");
      if (Files.isDirectory(dir)) {
        for (Path f : chapterFiles(dir)) {
          Map<String, Object> ch = read(f);
          if (ch == null) {
            // An unparseable chapter still contributes its file name. Breaking or repairing a file
            // therefore changes the signature.
            sb.append("unreadable:").append(f.getFileName()).append('\n');
            continue;
          }
          chapters.add(ch);
        }
      }
      // Ranks rather than raw order_index values go into the text. For example, indices 0, 5, 10
      // and 0, 1, 2 give the same signature.
      Map<String, Integer> rank = orderRanks(chapters);
      for (Map<String, Object> ch : chapters) {
        chapter(sb, ch, rank, refs);
      }

      // The SNBT file wins. The JSON5 file is read only when the SNBT one is absent or does not
      // parse to a map.
      Map<String, Object> groups = read(questsDir.resolve("chapter_groups.snbt"));
      if (groups == null) {
        groups = read(questsDir.resolve("chapter_groups.json5"));
      }
      if (groups != null) {
        List<Object> l = Json.asList(groups.get("chapter_groups"));
        if (l != null) {
          for (Object g : l) {
            Map<String, Object> gm = Json.asMap(g);
            // The group id is what a chapter's "group" points at.
            sb.append("group ").append(Json.str(gm, "id")).append(' ')
                .append(norm(gm == null ? null : gm.get("title"))).append('\n');
          }
        }
      }

      Path lang = questsDir.resolve("lang");
      if (Files.isDirectory(lang)) {
        // Sorted by "locale|key", so entry order inside files does not matter. Files are walked in
        // sorted order, so when a key repeats, the later file wins every time.
        TreeMap<String, String> entries = new TreeMap<>();
        try (Stream<Path> s = Files.walk(lang)) {
          for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
            String rel = lang.relativize(f).toString().replace('\\', '/');
            // "en_us.snbt" or "en_us/...": the locale is the first folder, or the file name
            String locale = rel.contains("/") ? rel.substring(0, rel.indexOf('/'))
                : rel.substring(0, rel.indexOf('.'));
            Map<String, Object> m = read(f);
            if (m != null) {
              for (Map.Entry<String, Object> e : m.entrySet()) {
                entries.put(locale + "|" + e.getKey(), norm(e.getValue()));
              }
            }
          }
        }
        entries.forEach((k, v) -> sb.append("lang ").append(k).append('=').append(v).append('\n'));
      }
    } catch (IOException e) {
      sb.append("error ").append(e.getMessage());
    }
    return sb.toString();
  }

  /**
   * Every item reference in a book and the item behind it, by key: chapters "c:&lt;id&gt;", quests
   * "q:&lt;id&gt;", tasks "t:&lt;id&gt;" and rewards "r:&lt;id&gt;". A reference without an item is
   * left out.
   */
  public static Map<String, String> itemRefs(Path questsDir) {
    // Keys must be built the same way as the ones chapter() passes to Refs.item, or the recorded
    // items will never be found. When an id repeats, the later entry wins.
    Map<String, String> out = new LinkedHashMap<>();
    Path dir = questsDir.resolve("chapters");
    if (!Files.isDirectory(dir)) {
      return out;
    }
    try {
      for (Path f : chapterFiles(dir)) {
        Map<String, Object> ch = read(f);
        if (ch == null) {
          continue;
        }
        put(out, "c:" + Json.str(ch, "id"), itemId(ch.get("icon")));
        List<Object> quests = Json.asList(ch.get("quests"));
        if (quests == null) {
          continue;
        }
        for (Object qo : quests) {
          Map<String, Object> q = Json.asMap(qo);
          if (q == null) {
            continue;
          }
          put(out, "q:" + q.get("id"), itemId(q.get("icon")));
          List<Object> tasks = Json.asList(q.get("tasks"));
          if (tasks != null) {
            for (Object to : tasks) {
              Map<String, Object> t = Json.asMap(to);
              if (t != null) {
                put(out, "t:" + t.get("id"), itemId(t.get("item")));
              }
            }
          }
          List<Object> rewards = Json.asList(q.get("rewards"));
          if (rewards != null) {
            for (Object ro : rewards) {
              Map<String, Object> r = Json.asMap(ro);
              if (r != null) {
                put(out, "r:" + r.get("id"), itemId(r.get("item")));
              }
            }
          }
        }
      }
    } catch (IOException ignored) {
      // an unreadable folder yields what was collected so far
    }
    return out;
  }

  /**
   * Empty values are skipped, so an absent icon or item is never recorded.
   */
  private static void put(Map<String, String> m, String k, String v) {
    if (v != null && !v.isEmpty()) {
      m.put(k, v);
    }
  }

  /** Each chapter's position within its group, by {@code order_index} and then by id. */
  private static Map<String, Integer> orderRanks(List<Map<String, Object>> chapters) {
    // Chapters without a group share one bucket under "".
    Map<String, List<Map<String, Object>>> byGroup = new HashMap<>();
    for (Map<String, Object> ch : chapters) {
      String g = Json.str(ch, "group");
      byGroup.computeIfAbsent(g == null ? "" : g, k -> new ArrayList<>()).add(ch);
    }
    Map<String, Integer> rank = new HashMap<>();
    for (List<Map<String, Object>> l : byGroup.values()) {
      // A missing or non-numeric order_index counts as 0, and ties are broken by id. Ranks are
      // keyed by id alone, so a duplicate id keeps the last rank written.
      l.sort(Comparator.<Map<String, Object>>comparingDouble(
              c -> c.get("order_index") instanceof Number n ? n.doubleValue() : 0)
          .thenComparing(c -> String.valueOf(c.get("id"))));
      for (int i = 0; i < l.size(); i++) {
        rank.put(String.valueOf(l.get(i).get("id")), i);
      }
    }
    return rank;
  }

  /**
   * Reads a stored item reference. A {@value #MISSING_ITEM} reference reads as the item recorded
   * under its key, if any, and that item is added to {@code missing}.
   */
  private static final class Refs {
    final Map<String, String> recorded;
    final Set<String> missing;

    Refs(Map<String, String> recorded, Set<String> missing) {
      // A null map is treated as empty.
      this.recorded = recorded == null ? Map.of() : recorded;
      this.missing = missing;
    }

    String item(String key, Object raw) {
      String id = itemId(raw);
      // Only MISSING_ITEM is replaced. With nothing recorded under the key, MISSING_ITEM itself
      // goes into the text. When a recorded item is found, a book whose items went missing hashes
      // as it did before.
      if (MISSING_ITEM.equals(id)) {
        String original = recorded.get(key);
        if (original != null) {
          if (missing != null) {
            missing.add(original);
          }
          return original;
        }
      }
      return id;
    }
  }

  /** The canonical text of one chapter, as {@link #canonical} renders it inside the whole book. */
  public static String chapterCanonical(Map<String, Object> ch) {
    StringBuilder sb = new StringBuilder();
    // With no ranks supplied, order is always 0 here, and no missing items are replaced.
    chapter(sb, ch, Map.of(), new Refs(Map.of(), null));
    return sb.toString();
  }

  private static void chapter(StringBuilder sb, Map<String, Object> ch, Map<String, Integer> rank,
      Refs refs) {
    String cid = Json.str(ch, "id");
    sb.append("chapter ").append(cid).append(' ').append(Json.str(ch, "filename"))
        .append(" group=").append(Json.str(ch, "group"))
        .append(" title=").append(norm(ch.get("title")))
        .append(" subtitle=").append(norm(ch.get("subtitle")))
        .append(" icon=").append(refs.item("c:" + cid, ch.get("icon")))
        .append(" order=").append(rank.getOrDefault(String.valueOf(ch.get("id")), 0)).append('\n');

    List<Object> quests = Json.asList(ch.get("quests"));
    if (quests == null) {
      return;
    }
    // Quests are sorted by id as text, and a duplicate id keeps the last quest.
    TreeMap<String, String> sorted = new TreeMap<>();
    for (Object qo : quests) {
      Map<String, Object> q = Json.asMap(qo);
      if (q == null) {
        continue;
      }
      String qid = String.valueOf(q.get("id"));
      StringBuilder qs = new StringBuilder();
      qs.append(" x=").append(num(q.get("x"))).append(" y=").append(num(q.get("y")));
      List<Object> deps = Json.asList(q.get("dependencies"));
      List<String> d = new ArrayList<>();
      if (deps != null) {
        deps.forEach(x -> d.add(String.valueOf(x)));
      }
      // Sorted, so dependency order in the file does not change the signature.
      d.sort(String::compareTo);
      qs.append(" deps=").append(d);
      qs.append(" shape=").append(norm(q.get("shape")))
          .append(" size=").append(num(q.get("size")))
          .append(" optional=").append(norm(q.get("optional")))
          .append(" icon=").append(q.get("icon") == null ? "" : refs.item("q:" + qid, q.get("icon")))
          .append(" title=").append(norm(q.get("title")))
          .append(" subtitle=").append(norm(q.get("subtitle")))
          .append(" desc=").append(norm(q.get("description")));
      List<Object> tasks = Json.asList(q.get("tasks"));
      if (tasks != null) {
        for (Object to : tasks) {
          Map<String, Object> t = Json.asMap(to);
          if (t == null) {
            continue;
          }
          String tid = Json.str(t, "id");
          qs.append(" task[").append(tid).append(' ').append(Json.str(t, "type")).append(' ');
          // the thing a task names: item, or the equivalent for non-item tasks
          for (String k : new String[]{"advancement", "entity", "to_observe", "biome", "structure",
              "dimension"}) {
            if (t.get(k) != null) {
              qs.append(norm(t.get(k)));
            }
          }
          // item tasks: the item id, or the recorded one if the item went missing
          qs.append(t.get("item") == null ? "" : refs.item("t:" + tid, t.get("item")))
              .append(" n=").append(num(t.get("count")))
              .append(num(t.get("value")))
              .append(']');
        }
      }
      List<Object> rewards = Json.asList(q.get("rewards"));
      if (rewards != null) {
        for (Object ro : rewards) {
          Map<String, Object> r = Json.asMap(ro);
          if (r == null) {
            continue;
          }
          qs.append(" reward[").append(Json.str(r, "type")).append(' ').append(num(r.get("xp")));
          if (r.get("xp_levels") != null) {
            qs.append(" levels=").append(num(r.get("xp_levels")));
          }
          if (r.get("item") != null) {
            qs.append(refs.item("r:" + Json.str(r, "id"), r.get("item")));
          }
          if (r.get("count") != null) {
            qs.append(" n=").append(num(r.get("count")));
          }
          qs.append(']');
        }
      }
      sorted.put(qid, qs.toString());
    }
    sorted.forEach((id, s) -> sb.append("quest ").append(id).append(s).append('\n'));
  }

  private static List<Path> chapterFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.list(dir)) {
      return new ArrayList<>(s
          .filter(p -> (p.toString().endsWith(".snbt") || p.toString().endsWith(".json5"))
              && !LookNote.isNote(p))
          .sorted()
          .toList());
    }
  }

  /** An item is its id or a {@code {id:...}} map - both name the same item. */
  private static String itemId(Object item) {
    if (item == null) {
      return "";
    }
    if (item instanceof String s) {
      return s;
    }
    Map<String, Object> m = Json.asMap(item);
    // A map without an id yields the text "null".
    return m == null ? "" : String.valueOf(m.get("id"));
  }

  private static String num(Object o) {
    if (o instanceof Number n) {
      double d = n.doubleValue();
      // whole numbers print without a fraction, so 5 and 5.0 read the same
      return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.3f", d);
    }
    // A non-number is used as text, so the string "5" and the number 5 read the same.
    return o == null ? "" : String.valueOf(o);
  }

  /** The same value however the file writes it: lists keep their order, numbers are normalised. */
  private static String norm(Object o) {
    if (o == null) {
      return "";
    }
    if (o instanceof List<?> l) {
      List<String> out = new ArrayList<>();
      for (Object x : l) {
        out.add(norm(x));
      }
      return out.toString();
    }
    if (o instanceof Number) {
      return num(o);
    }
    // Maps fall back to String.valueOf, so their text follows the map's own iteration order.
    return String.valueOf(o);
  }

  /**
   * Returns null for a path that is not a regular file, an I/O error, or content that does not
   * parse to a map.
   */
  private static Map<String, Object> read(Path f) {
    if (!Files.isRegularFile(f)) {
      return null;
    }
    try {
      String s = Files.readString(f, StandardCharsets.UTF_8);
      // Anything not ending in .json5 is parsed as SNBT.
      Object o = f.toString().endsWith(".json5") ? Json.tryParse(s) : Snbt.tryParse(s);
      return Json.asMap(o);
    } catch (IOException e) {
      return null;
    }
  }

  private static String sha256(String s) {
    try {
      // Gives 64 lowercase hex characters. Every Java platform must provide SHA-256, so the
      // hashCode fallback is not expected to run.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      return Integer.toHexString(s.hashCode());
    }
  }
}

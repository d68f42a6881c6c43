/*
 * Counts, across a set of quest books, how many books use each item as a quest task and how many
 * link one item's quest to another's by a direct dependency. load sends each folder source through
 * findQuestsFolder and loadQuestsFolder, and every other file through loadZip. Both collect
 * chapter file text keyed by name and hand it to addBook. addBook parses each chapter, takes the
 * first usable item task of each quest, and pairs quests with their listed dependencies. It adds
 * at most one per book to any item or edge count, and popularity and edgeCount read those counts
 * back.
 */
package dev.evtetro.reference;

import dev.evtetro.util.Json;
import dev.evtetro.util.Log;
import dev.evtetro.util.Names;
import dev.evtetro.util.Snbt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Statistics learned from existing FTB Quests books: how many books use each item as a
 * quest task, and how many books have a quest for one item directly depending on a quest
 * for another.
 */
public final class ReferenceHints {
  /**
   * Holds no books, so popularity and edgeCount return 0 for every input.
   */
  public static final ReferenceHints EMPTY = new ReferenceHints();

  private final Map<String, Integer> itemBooks = new HashMap<>();  // item -> #books referencing it
  /**
   * Keys join the two normalized ids with ">", and edgeCount builds the same key to look them up.
   */
  private final Map<String, Integer> edgeBooks = new HashMap<>();  // "depItem>item" -> #books
  /**
   * Counts only books that yielded at least one item task, because addBook returns before
   * incrementing otherwise.
   */
  private int books;

  public int books() {
    return books;
  }

  /** Fraction of reference books with a quest task for the item, in [0,1]; 0 without books. */
  public double popularity(String item) {
    // For example, an item used in 3 of 4 books gives 0.75.
    return books == 0 ? 0 : itemBooks.getOrDefault(item, 0) / (double) books;
  }

  /** #books where a quest for {@code dep} is a direct dependency of a quest for {@code item}. */
  public int edgeCount(String dep, String item) {
    return edgeBooks.getOrDefault(dep + ">" + item, 0);
  }

  public Set<String> items() {
    return itemBooks.keySet();
  }

  /** Load every reference source: folders are searched for books, other files read as zips. */
  public static ReferenceHints load(List<Path> sources) {
    ReferenceHints h = new ReferenceHints();
    // A path that is neither a directory nor a regular file, such as one that does not exist, is
    // skipped without a warning.
    for (Path p : sources) {
      if (Files.isDirectory(p)) {
        h.loadFolderOfSources(p);
      } else if (Files.isRegularFile(p)) {
        h.loadZip(p);
      }
    }
    if (h.books > 0) {
      Log.info("Learned from " + h.books + " reference quest book(s): "
          + h.itemBooks.size() + " quest items");
    }
    return h;
  }

  /** A folder holding one or more packs (each directly, or under minecraft/config/…). */
  private void loadFolderOfSources(Path dir) {
    // When the folder is itself a book, or holds one at a known subpath, it counts as one book
    // named after the folder, and its children are not searched.
    Path quests = findQuestsFolder(dir);
    if (quests != null) {
      loadQuestsFolder(quests, dir.getFileName().toString());
      return;
    }
    try (Stream<Path> s = Files.list(dir)) {
      // Sorting fixes the order in which books are added and logged; the final counts do not
      // depend on it.
      for (Path p : (Iterable<Path>) s.sorted()::iterator) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (Files.isDirectory(p)) {
          Path q = findQuestsFolder(p);
          if (q != null) {
            loadQuestsFolder(q, p.getFileName().toString());
          }
        } else if (n.endsWith(".zip") || n.endsWith(".mrpack")) {
          loadZip(p);
        }
      }
    } catch (IOException e) {
      Log.warn("Could not read reference folder " + dir + ": " + e.getMessage());
    }
  }

  /** The FTB Quests book root (the dir holding chapters/), if this is one. */
  private static Path findQuestsFolder(Path dir) {
    // The empty candidate tests the folder itself first, and the first candidate with a chapters
    // directory wins.
    String[] candidates = {"", "config/ftbquests/quests", "overrides/config/ftbquests/quests",
        "minecraft/config/ftbquests/quests", ".minecraft/config/ftbquests/quests"};
    for (String c : candidates) {
      Path q = c.isEmpty() ? dir : dir.resolve(c);
      if (Files.isDirectory(q.resolve("chapters"))) {
        return q;
      }
    }
    return null;
  }

  private void loadQuestsFolder(Path quests, String label) {
    Map<String, String> files = new LinkedHashMap<>();
    // Files.list is not recursive, so only files directly in chapters/ are read, and one
    // unreadable file drops the whole book.
    try (Stream<Path> s = Files.list(quests.resolve("chapters"))) {
      for (Path p : (Iterable<Path>) s::iterator) {
        String n = p.getFileName().toString();
        if (n.endsWith(".snbt") || n.endsWith(".json5")) {
          // The file name is kept as the key because its extension chooses the parser in addBook.
          files.put(n, Files.readString(p, StandardCharsets.UTF_8));
        }
      }
    } catch (IOException e) {
      Log.warn("Could not read reference book " + label + ": " + e.getMessage());
      return;
    }
    addBook(files, label);
  }

  private void loadZip(Path zipPath) {
    Map<String, String> files = new LinkedHashMap<>();
    try (ZipFile zip = new ZipFile(zipPath.toFile())) {
      for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
        ZipEntry e = en.nextElement();
        // Backslash separators are normalized so archives written with them still match the
        // forward-slash pattern.
        String n = e.getName().replace('\\', '/');
        // The pattern may appear anywhere in the entry path, including nested folders, and every
        // matching entry in the archive adds to the same single book.
        int i = n.indexOf("ftbquests/quests/chapters/");
        if (i < 0 || !(n.endsWith(".snbt") || n.endsWith(".json5"))) {
          continue;
        }
        try (InputStream in = zip.getInputStream(e)) {
          files.put(n, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    } catch (IOException e) {
      Log.warn("Could not read reference pack " + zipPath.getFileName() + ": " + e.getMessage());
      return;
    }
    addBook(files, zipPath.getFileName().toString());
  }

  private void addBook(Map<String, String> chapterFiles, String label) {
    // An empty map means no chapters were found, and then the source is not counted as a book.
    if (chapterFiles.isEmpty()) {
      return;
    }
    // Sets make each item and edge count once per book; an item used in five quests across two
    // chapters still adds only 1 to itemBooks.
    Set<String> bookItems = new HashSet<>();
    Set<String> bookEdges = new HashSet<>();
    for (Map.Entry<String, String> f : chapterFiles.entrySet()) {
      // The extension picks the parser, and a chapter that does not yield a map is skipped by the
      // null check below.
      Object parsed = f.getKey().endsWith(".json5")
          ? Json.tryParse(f.getValue()) : Snbt.tryParse(f.getValue());
      Map<String, Object> chapter = Json.asMap(parsed);
      if (chapter == null) {
        continue;
      }
      List<Object> quests = Json.asList(chapter.get("quests"));
      if (quests == null) {
        continue;
      }
      Map<String, String> questItem = new HashMap<>();
      Map<String, List<String>> questDeps = new HashMap<>();
      for (Object qo : quests) {
        Map<String, Object> q = Json.asMap(qo);
        if (q == null) {
          continue;
        }
        // Ids are turned into text so that numeric and string ids compare equal to dependency
        // entries, which go through String.valueOf.
        String qid = q.get("id") == null ? null : q.get("id").toString();
        String item = firstItemTask(q);
        if (item != null) {
          bookItems.add(item);
          // A quest without an id still adds its item to the book but cannot be an end of an edge.
          if (qid != null) {
            questItem.put(qid, item);
          }
        }
        List<Object> deps = Json.asList(q.get("dependencies"));
        if (qid != null && deps != null) {
          List<String> dl = new ArrayList<>();
          for (Object d : deps) {
            dl.add(String.valueOf(d));
          }
          questDeps.put(qid, dl);
        }
      }
      // Edge dependency item -> item, for direct dependencies within the same chapter.
      for (Map.Entry<String, List<String>> e : questDeps.entrySet()) {
        String item = questItem.get(e.getKey());
        if (item == null) {
          continue;
        }
        for (String d : e.getValue()) {
          String depItem = questItem.get(d);
          // Dependencies between two quests for the same item produce no self-edge.
          if (depItem != null && !depItem.equals(item)) {
            bookEdges.add(depItem + ">" + item);
          }
        }
      }
    }
    // A book with chapters but no usable item task leaves books and every count unchanged.
    if (bookItems.isEmpty()) {
      return;
    }
    books++;
    for (String i : bookItems) {
      itemBooks.merge(i, 1, Integer::sum);
    }
    for (String e : bookEdges) {
      edgeBooks.merge(e, 1, Integer::sum);
    }
    Log.debug("Reference book " + label + ": " + bookItems.size() + " items");
  }

  /**
   * Returns the normalized id of the first task that is an item task and names a plain item, or
   * null when there is none.
   */
  private static String firstItemTask(Map<String, Object> quest) {
    List<Object> tasks = Json.asList(quest.get("tasks"));
    if (tasks == null) {
      return null;
    }
    for (Object to : tasks) {
      Map<String, Object> t = Json.asMap(to);
      if (t == null) {
        continue;
      }
      String type = Json.str(t, "type");
      // A task with no type is treated as an item task.
      if (type != null && !type.equals("item") && !type.equals("ftbquests:item")) {
        continue;
      }
      Object item = t.get("item");
      String id = null;
      if (item instanceof String) {
        id = (String) item;
      } else if (Json.asMap(item) != null) {
        id = Json.str(Json.asMap(item), "id");
      }
      // Ids starting with "#" are skipped, and so are strings that Names.looksLikeId rejects.
      if (id != null && Names.looksLikeId(id) && !id.startsWith("#")) {
        String n = Names.normalize(id);
        // The namespace check runs after normalization, so it sees the normalized form of the id.
        if (!n.startsWith("itemfilters:") && !n.startsWith("ftbfiltersystem:")) {
          return n;
        }
      }
    }
    return null;
  }
}

package dev.evtetro.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rails: one line image under each row of quests that share their in-chapter dependencies,
 * so a single dependency line serves the whole row.
 */
public final class Rails {

    private Rails() {}

    /** Whether the image is a rail. */
    public static boolean isRail(String texture) {
        // Removal in add only catches images matching one of these forms. The startsWith and
        // contains checks allow the "; u0=…" suffix appended below.
        return texture.contains("textures/book/line_")
                || texture.startsWith("ftbquests:textures/gui/dependency.png")
                || texture.startsWith("evtetro:textures/book/rail.png");
    }

    public static void add(Book book, Themes.Theme look) {
        for (Book.Chapter c : book.chapters) add(c, look);
    }

    static void add(Book.Chapter c, Themes.Theme look) {
        // Replace rather than pile up – rails of an earlier run would stack with the fresh ones.
        c.images.removeIf(im -> isRail(im.texture));
        // The quests of this chapter, by identity.
        Map<Book.Quest, Boolean> here = new IdentityHashMap<>();
        for (Book.Quest quest : c.quests) here.put(quest, true);
        // Rows: quests with the same in-chapter dependencies at the same height.
        Map<String, List<Book.Quest>> rows = new LinkedHashMap<>();
        Map<Book.Quest, Book.Quest> anchor = new IdentityHashMap<>();
        for (Book.Quest q : c.quests) {
            // Quests that are already heads stay in, so a rerun rebuilds the same rows.
            if (!q.hideDependencyLines && !q.railHead) continue;
            List<String> keys = new ArrayList<>();
            Book.Quest first = null;
            for (Book.Quest d : q.dependencies) {
                if (here.containsKey(d)) {
                    keys.add(d.key);
                    // The anchor is the first in-chapter dependency in list order, not the
                    // smallest key.
                    first = first == null ? d : first;
                }
            }
            if (first == null) continue;
            Collections.sort(keys);
            anchor.put(q, first);
            // Example: deps "b", "a" at y 3.02 give the key "a,b|60". Heights within about 0.05
            // share a row.
            rows.computeIfAbsent(String.join(",", keys) + "|" + Math.round(q.y * 20), k -> new ArrayList<>())
                    .add(q);
        }
        for (List<Book.Quest> row : rows.values()) {
            row.sort(Comparator.comparingDouble(quest -> quest.x));
            // Never bridge a gap: a row with holes would lay the rail across empty space.
            List<List<Book.Quest>> runs = new ArrayList<>();
            List<Book.Quest> run = new ArrayList<>();
            for (Book.Quest q : row) {
                // A step wider than 2.6 starts a new run.
                if (!run.isEmpty() && q.x - run.get(run.size() - 1).x > 2.6) {
                    runs.add(run);
                    run = new ArrayList<>();
                }
                run.add(q);
            }
            runs.add(run);
            for (List<Book.Quest> r : runs) {
            Book.Quest head = r.get(0);
            // An anchor to the right makes the rightmost quest the head.
            Book.Quest from = anchor.get(head);
            // anchor always has an entry here, since every quest in rows was put into it.
            if (from.x > head.x + 0.1 && r.size() > 1) head = r.get(r.size() - 1);
            // Only the head shows its line; the others keep theirs hidden.
            head.hideDependencyLines = false;
            head.railHead = true;
            // A lone quest is still marked head and shows its own line.
            if (r.size() < 2) continue;  // a single quest gets no rail
            double x0 = r.get(0).x;
            double x1 = r.get(r.size() - 1).x;
            double h = look.lineWidth();
            // Span in line widths, used as the texture repeat. Example: x0 2, x1 8, h 0.5 give 12.
            // The u values are reversed when the head is on the right.
            double n = round((x1 - x0) / h);
            String uv = head == r.get(0) ? "; u0=0; u1=" + n : "; u0=" + n + "; u1=0";
            // One image for the whole run, below the quests.
            Book.Image rail =
                    new Book.Image(look.lineTexture() + uv, round((x0 + x1) / 2), round(head.y), round(x1 - x0), h);
            rail.color = look.line();
            rail.alpha = look.lineAlpha();
            // Below the glow spots, which use -1.
            rail.order = -2;
            c.images.add(0, rail);
        }
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}

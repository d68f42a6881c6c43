package dev.evtetro.analysis;

import dev.evtetro.book.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Line-following tree layout.
 *
 * <p>Places a quest to the right of the quest it follows, keeps the dependency
 * that gave the quest its column as the visible spine, and drops extra
 * dependencies unless they are short local links.
 */
public final class Layout {
    private Layout() {}

    static final double COL = 1.75;
    static final double ROW = 1.5;
    /** Clear gap left after a placed quest or tree. */
    static final double GAP = 0.5;
    /** Largest leaf fan that is laid out one leaf per row. */
    static final int FAN_MAX = 6;
    /** Preferred width:height ratio of the laid-out chapter. */
    static final double ASPECT = 1.6;

    /** Chain length from which a single-path chain is folded into a snake. */
    static final int SNAKE_AT = 8;

    /** Quests per row of a snaked chain. See {@link #SNAKE_AT}. */
    static final int SNAKE_WIDTH = 5;

    /** Optional caller ordering for the current layout pass. */
    private static final ThreadLocal<Comparator<Book.Quest>> ORDER = new ThreadLocal<>();

    /** Lays out the chapter with the default ordering. */
    public static void apply(Book.Chapter chapter) {
        apply(chapter, null);
    }

    /** Lays out the chapter, ordering trees, singles and siblings by {@code order} when given. */
    public static void apply(Book.Chapter chapter, Comparator<Book.Quest> order) {
        // The order is kept in a thread-local so that childOrder and the tree and single sorts can
        // read it without passing it down. It is cleared in finally so a later call on the same
        // thread never inherits it.
        ORDER.set(order);
        try {
            layout(chapter);
        } finally {
            ORDER.remove();
        }
    }

    private static void layout(Book.Chapter chapter) {
        List<Book.Quest> quests = chapter.quests;
        if (quests.isEmpty()) return;
        // Membership is by reference, so two quests that are equal but distinct objects both
        // count.
        Set<Book.Quest> in = Collections.newSetFromMap(new IdentityHashMap<>());
        in.addAll(quests);

        Map<Book.Quest, Integer> depth = new IdentityHashMap<>();
        // Each start gets a fresh cycle stack, and depth memoizes the longest in-chapter
        // dependency path for each quest.
        for (Book.Quest q : quests) longest(q, depth, new HashSet<>(), in);

        Map<Book.Quest, Book.Quest> parent = new IdentityHashMap<>();
        Map<Book.Quest, List<Book.Quest>> kids = new IdentityHashMap<>();
        List<Book.Quest> roots = new ArrayList<>();

        for (Book.Quest q : quests) {
            Book.Quest best = null;
            // A declared main dependency wins. Otherwise choose the deepest
            // in-chapter dependency as the parent.
            if (q.mainDependency != null && in.contains(q.mainDependency) && q.dependencies.contains(q.mainDependency)) {
                best = q.mainDependency;
            }
            for (Book.Quest d : q.dependencies) {
                // Once a valid main dependency is chosen, the deepest-dependency search is
                // skipped.
                if (best == q.mainDependency && best != null) break;
                if (!in.contains(d) || d == q) continue;
                // closer is negative when d is deeper. On equal depth it prefers a key without
                // "/hub/", then the smaller sort key.
                if (best == null || closer(d, best, depth) < 0) best = d;
            }
            if (best == null) roots.add(q);
            else {
                parent.put(q, best);
                kids.computeIfAbsent(best, k -> new ArrayList<>()).add(q);
            }
        }

        Map<Book.Quest, Integer> weight = new IdentityHashMap<>();
        for (Book.Quest r : roots) weigh(r, kids, weight);
        for (List<Book.Quest> l : kids.values()) l.sort(childOrder(kids, weight));

        List<Book.Quest> trees = new ArrayList<>();
        List<Book.Quest> singles = new ArrayList<>();
        // A root with no children is laid out in the singles grid, not as a tree.
        for (Book.Quest r : roots) (kids.containsKey(r) ? trees : singles).add(r);
        trees.sort(ORDER.get() != null ? ORDER.get() : Comparator
                .comparingInt((Book.Quest q) -> -weight.get(q))
                .thenComparing(Book.Quest::sortKey));

        double top = 0;
        for (Book.Quest r : trees) {
            // Every root tree begins in the first column of its own vertical lane.
            top = place(r, 0, top, kids, weight) + GAP;
        }
        if (!singles.isEmpty()) {
            singles.sort(ORDER.get() != null ? ORDER.get() : Comparator
                    .comparing((Book.Quest q) -> q.section)
                    .thenComparingInt(q -> q.tier)
                    .thenComparing(Book.Quest::sortKey));

            // Isolated quests go in a grid below the trees, at least as wide as
            // the trees and at most 10 columns.
            double right = 0;
            for (Book.Quest q : quests) if (!singles.contains(q)) right = Math.max(right, q.x);
            // The grid is about sqrt(n * ASPECT) wide and clamped to 4..10 columns; 10 singles
            // give sqrt(16) = 4 columns and 40 give 8.
            int cols = Math.max(4, Math.min(10, (int) Math.round(Math.sqrt(singles.size() * ASPECT))));
            // Widest tree x 7.0 gives 7 / 1.75 + 1 = 5 columns, so the grid spans the trees.
            if (right > 0) cols = Math.max(cols, Math.min(10, (int) (right / COL) + 1));
            double y0 = trees.isEmpty() ? 0 : top + ROW * 0.5;
            for (int i = 0; i < singles.size(); i++) {
                Book.Quest q = singles.get(i);
                q.x = (i % cols) * COL;
                q.y = y0 + (i / cols) * ROW;
            }
        }

        // Pruning reads positions before orient may swap the axes, because its dx test means "to
        // the right".
        pruneLongLinks(quests, parent, in);
        orient(quests);
        // Snaps to quarter units after orienting; 1.3 becomes round(5.2) / 4 = 1.25.
        for (Book.Quest q : quests) {
            q.x = Math.round(q.x * 4) / 4.0;
            q.y = Math.round(q.y * 4) / 4.0;
        }
    }

    private static double size(Book.Quest q) {
        // A size of zero or below counts as 1.
        return q.size > 0 ? q.size : 1;
    }

    /**
     * Branches before leaves, then the caller's order, or else weight, section,
     * tier and sort key.
     */
    private static Comparator<Book.Quest> childOrder(Map<Book.Quest, List<Book.Quest>> kids, Map<Book.Quest, Integer> weight) {
        if (ORDER.get() != null) {
            // Boolean false sorts first, so quests with children come before leaves.
            return Comparator.<Book.Quest, Boolean>comparing(q -> !kids.containsKey(q))
                    .thenComparing(ORDER.get());
        }
        return Comparator.<Book.Quest, Boolean>comparing(q -> !kids.containsKey(q))
                .thenComparingInt(q -> -weight.getOrDefault(q, 1))
                .thenComparing(q -> q.section)
                .thenComparingInt(q -> q.tier)
                .thenComparing(Book.Quest::sortKey);
    }

    private static double place(Book.Quest q, int step, double top, Map<Book.Quest, List<Book.Quest>> kids, Map<Book.Quest, Integer> weight) {
        q.x = step * COL;

        // A long single-path chain is folded into a snake of SNAKE_WIDTH columns,
        // alternating direction on every row.
        List<Book.Quest> chain = tail(q, kids);
        // tail returns only q when the path branches, so only unbranched chains snake. With 12
        // quests there are 3 rows, and index 5 lands in column 4, under index 4.
        if (chain.size() >= SNAKE_AT) {
            int rows = (int) Math.ceil(chain.size() / (double) SNAKE_WIDTH);
            double big = chain.stream().mapToDouble(Layout::size).max().orElse(1);
            // Rows and columns widen past ROW and COL when the largest quest needs it.
            double rowH = Math.max(ROW, big + 0.25);
            double colW = Math.max(COL, big + 0.25);
            for (int i = 0; i < chain.size(); i++) {
                int row = i / SNAKE_WIDTH;
                int col = i % SNAKE_WIDTH;
                if (row % 2 == 1) col = SNAKE_WIDTH - 1 - col;
                Book.Quest c = chain.get(i);
                c.x = step * COL + col * colW;
                c.y = top + row * rowH + big / 2.0;
            }
            return top + rows * rowH + GAP;
        }

        List<Book.Quest> children = kids.getOrDefault(q, List.of());
        if (children.isEmpty()) {
            q.y = top + size(q) / 2.0;
            // Give every node its full footprint plus a gap.
            return top + Math.max(ROW, size(q) + GAP);
        }

        List<Book.Quest> branches = new ArrayList<>();
        List<Book.Quest> leaves = new ArrayList<>();
        for (Book.Quest c : children) (kids.containsKey(c) ? branches : leaves).add(c);

        double y = top;
        double first = Double.NaN, last = Double.NaN;
        // Branches first, each in its own band below the previous one.
        for (Book.Quest b : branches) {
            y = place(b, step + 1, y, kids, weight);
            first = Double.isNaN(first) ? b.y : first;
            last = b.y;
        }
        // Leaves stay one per row when there are at most 3, or at most 6 with no branches.
        // Otherwise they go to the grid.
        if (leaves.size() <= FAN_MAX && (leaves.size() <= 3 || branches.isEmpty())) {
            for (Book.Quest l : leaves) {
                y = place(l, step + 1, y, kids, weight);
                first = Double.isNaN(first) ? l.y : first;
                last = l.y;
            }
        } else {
            // A large fan of leaves is packed into a 2 to 4 column grid with
            // its dependency lines hidden.
            int cols = leaves.size() <= 8 ? 2 : leaves.size() <= 15 ? 3 : 4;
            int rows = (int) Math.ceil(leaves.size() / (double) cols);
            double cell = Math.max(ROW, leaves.stream().mapToDouble(Layout::size).max().orElse(1) + GAP);
            double x0 = (step + 1) * COL;
            for (int i = 0; i < leaves.size(); i++) {
                Book.Quest l = leaves.get(i);
                l.x = x0 + (i % cols) * Math.max(COL, cell);
                l.y = y + (i / cols) * cell + cell / 2.0;
                l.hideDependencyLines = true;
            }
            // With branches present, the parent centres on the branches only and the grid does not
            // move it.
            if (Double.isNaN(first)) { first = y + cell / 2.0; last = first; }
            y += rows * cell;
        }

        // The parent sits midway between its first and last placed child centres.
        q.y = (first + last) / 2.0;
        // If the parent would reach above its band, push the whole subtree down.
        if (q.y - size(q) / 2.0 < top) {
            double dy = top - (q.y - size(q) / 2.0);
            // The shift also moves grid leaves and snake members, since they are all in kids.
            shift(q, kids, dy);
            y += dy;
        }
        // Returns the top of the next free band: at least below the parent's footprint plus GAP.
        return Math.max(y, q.y + size(q) / 2.0 + GAP);
    }

    private static List<Book.Quest> tail(Book.Quest q, Map<Book.Quest, List<Book.Quest>> kids) {
        List<Book.Quest> out = new ArrayList<>();
        Book.Quest x = q;
        while (true) {
            out.add(x);
            List<Book.Quest> k = kids.getOrDefault(x, List.of());
            if (k.isEmpty()) return out;
            // The 200-step cap bounds the walk even if the parent links loop.
            if (k.size() > 1 || out.size() > 200) return List.of(q);
            x = k.get(0);
        }
    }

    private static void shift(Book.Quest q, Map<Book.Quest, List<Book.Quest>> kids, double dy) {
        q.y += dy;
        for (Book.Quest c : kids.getOrDefault(q, List.of())) shift(c, kids, dy);
    }

    private static int weigh(Book.Quest q, Map<Book.Quest, List<Book.Quest>> kids, Map<Book.Quest, Integer> memo) {
        Integer known = memo.get(q);
        if (known != null) return known;
        int n = 1;
        for (Book.Quest c : kids.getOrDefault(q, List.of())) n += weigh(c, kids, memo);
        memo.put(q, n);
        return n;
    }

    private static int closer(Book.Quest a, Book.Quest b, Map<Book.Quest, Integer> depth) {
        int da = depth.getOrDefault(a, 0);
        int db = depth.getOrDefault(b, 0);
        if (da != db) return db - da;
        boolean ha = a.key.contains("/hub/"), hb = b.key.contains("/hub/");
        if (ha != hb) return ha ? 1 : -1;
        return a.sortKey().compareTo(b.sortKey());
    }

    private static int longest(Book.Quest q, Map<Book.Quest, Integer> memo, Set<Book.Quest> stack, Set<Book.Quest> in) {
        Integer known = memo.get(q);
        if (known != null) return known;
        // A quest already on the stack is a cycle and counts as depth 0. That result is not
        // memoized.
        if (!stack.add(q)) return 0;
        int l = 0;
        for (Book.Quest d : q.dependencies) if (in.contains(d) && d != q) l = Math.max(l, longest(d, memo, stack, in) + 1);
        stack.remove(q);
        memo.put(q, l);
        return l;
    }

    /**
     * Drops extra in-chapter dependencies that are not short forward links.
     * Quests with hidden dependency lines lose all of them except the parent.
     */
    private static void pruneLongLinks(List<Book.Quest> quests, Map<Book.Quest, Book.Quest> parent, Set<Book.Quest> in) {
        for (Book.Quest q : quests) {
            Book.Quest main = parent.get(q);
            q.dependencies.removeIf(d -> {
                if (d == main || !in.contains(d)) return false;
                double dx = q.x - d.x;
                double dy = Math.abs(q.y - d.y);
                // A link is dropped when it does not point right by more than 0.1, reaches over
                // 4.375 across or spans over 5.25 down. The parent and out-of-chapter dependencies
                // are always kept.
                return q.hideDependencyLines || dx <= 0.1 || dx > COL * 2.5 || dy > ROW * 3.5;
            });
        }
    }

    /** Moves the layout to the origin and turns it when the turned shape is closer to {@link #ASPECT}. */
    private static void orient(List<Book.Quest> quests) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Book.Quest q : quests) {
            minX = Math.min(minX, q.x); maxX = Math.max(maxX, q.x);
            minY = Math.min(minY, q.y); maxY = Math.max(maxY, q.y);
        }
        // The +1 keeps w and h above zero for a single point or a straight line.
        double w = maxX - minX + 1, h = maxY - minY + 1;
        // Log distance treats too wide and too tall alike. For w 10 and h 4, as-is is |ln(2.5 /
        // 1.6)| = 0.45 and turned is |ln(0.25)| = 1.39, so there is no turn.
        double asIs = Math.abs(Math.log((w / h) / ASPECT));
        double turned = Math.abs(Math.log((h / w) / ASPECT));
        // The 0.15 margin turns only on a clear gain.
        boolean turn = turned + 0.15 < asIs;

        for (Book.Quest q : quests) {
            double x = q.x - minX, y = q.y - minY;
            // Turned rows become columns scaled from ROW to COL; y 3.0 becomes x 3.5.
            if (turn) { q.x = y / ROW * COL; q.y = x; } else { q.x = x; q.y = y; }
        }
    }

}

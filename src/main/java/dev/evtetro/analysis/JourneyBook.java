package dev.evtetro.analysis;

import dev.evtetro.Config;
import dev.evtetro.book.Book;
import dev.evtetro.scan.ModInfo;
import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;
import dev.evtetro.util.Names;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reshapes the generated {@link Book} into a guided journey: an invented main questline, a few
 * overview chapters, mod chapters sorted into groups, joined or split to a readable size, and
 * trimmed so the book stays near its original quest count.
 */
public final class JourneyBook {

	public static final String MAIN = "Main Questline";

	/** The groups chapters are sorted into, in book order. */
	static final List<String> GROUPS = List.of("Tools and Gear", "Storage", "Logistics", "Farming and Food",
			"Resources", "Home and Building", "Adventure and Exploration", "Technology", "Creatures and Bosses",
			"Magic", "Utilities");

	private final Book book;
	private final Journey j;
	private final PackData data;
	private final Progression prog;
	private final Config cfg;
	private final Text text;
	/** The pack's name, as shown in quest text. */
	private final String pack;

	/** mod -> the items it adds to the pack, in quest order */
	private final Map<String, List<String>> modItems = new LinkedHashMap<>();
	/** the wanted item tags each item sits in (forge:ingots, forge:tools/..., ...) */
	private final Map<String, Set<String>> itemTags = new HashMap<>();
	/** quest keys already handed out, so each one is unique */
	private final Set<String> usedKeys = new HashSet<>();

	private JourneyBook(Book book, Journey j, PackData data, Progression prog, Config cfg, String pack) {
		this.book = book;
		this.j = j;
		this.data = data;
		this.prog = prog;
		this.cfg = cfg;
		this.text = new Text(data);
		this.pack = pack;
	}

	public static void apply(Book book, Journey j, PackData data, Progression prog, Config cfg,
			java.nio.file.Path instanceDir) {
		new JourneyBook(book, j, data, prog, cfg, packName(instanceDir)).run();
	}

	private void run() {
		// The original quest count sets the target size before anything is added or removed.
		int originalCount = book.questCount();
		for (Book.Chapter c : book.chapters) {
			if (c.modId == null) continue;
			// modItems must be filled first, because modGroup, isQuestItem and medianStage all
			// read it.
			List<String> items = modItems.computeIfAbsent(c.modId, k -> new ArrayList<>());
			for (Book.Quest q : c.quests) {
				if (q.item != null && !items.contains(q.item)) items.add(q.item);
			}
		}
		// item tags, kept raw so the full tag ("forge:ingots/iron") can be read too
		for (String tag : data.tagEntries.keySet()) {
			// Only tags matching WANTED_TAG are kept, and each member item gets the full tag
			// string.
			if (!WANTED_TAG.matcher(tag).find()) continue;
			for (String m : data.tagMembers(tag)) itemTags.computeIfAbsent(m, k -> new HashSet<>()).add(tag);
		}

		// the group of each mod, computed once here
		Map<String, String> groupOf = new LinkedHashMap<>();
		// mainQuestline reuses this same map, so both see one grouping.
		for (String m : modItems.keySet()) groupOf.put(m, modGroup(m));

		// the raw per-mod chapters, the misc chapter, and everything else
		List<Book.Chapter> loose = new ArrayList<>();
		List<Book.Chapter> mods = new ArrayList<>();
		Book.Chapter misc = null;
		for (Book.Chapter c : book.chapters) {
			if (c.modId != null) mods.add(c);
			else if ("misc".equals(c.key)) misc = c;
			else loose.add(c);
		}

		// the fixed chapters come first
		List<Book.Chapter> out = new ArrayList<>(loose);
		Book.Chapter useful = cfg.includeUsefulItems ? usefulItems(groupOf) : null;
		if (useful != null) out.add(useful);
		Book.Chapter bounty = bountyBoard();
		if (bounty != null) out.add(bounty);

		// the invented main questline becomes an ordered set of chapters
		String mainName = JourneyNames.pick("questline", cfg, pack);
		for (Book.Chapter c : mainQuestline(groupOf)) {
			if (c != null && !c.quests.isEmpty()) {
				c.group = mainName;
				out.add(c);
				// mainChapters must be filled before keepTo and oneQuestEach, which both rank by
				// it.
				mainChapters.add(c);
			}
		}

		// order modded content by group, then by how deep into the pack it sits
		Map<String, Double> when = new HashMap<>();
		for (String m : modItems.keySet()) {
			when.put(m, medianStage(m));
		}
		// An unknown group falls back to "Utilities". Within a group, the earlier median stage
		// goes first, and 99 puts mods with no staged quest item last.
		mods.sort(Comparator.comparingInt((Book.Chapter c) -> GROUPS.indexOf(
						groupOf.getOrDefault(c.modId, "Utilities")))
				.thenComparingDouble(c -> when.getOrDefault(c.modId, 99.0)));

		// big mods get their own joined chapters; small ones share a page per group
		Map<String, Integer> modSize = new HashMap<>();
		for (Book.Chapter c : mods) modSize.merge(c.modId, c.quests.size(), Integer::sum);
		Map<String, List<Book.Chapter>> byMod = new LinkedHashMap<>();
		for (Book.Chapter c : mods) byMod.computeIfAbsent(c.modId, k -> new ArrayList<>()).add(c);
		List<Book.Chapter> joined = new ArrayList<>();
		for (Map.Entry<String, List<Book.Chapter>> e : byMod.entrySet()) {
			List<Book.Chapter> parts = e.getValue();
			// A mod with a single chapter keeps it as is. The chapters of a mod under SMALL_MOD
			// quests stay separate here and go onto shared pages below.
			if (parts.size() == 1 || modSize.get(e.getKey()) < SMALL_MOD) {
				joined.addAll(parts);
				continue;
			}
			joined.addAll(ownChapters(e.getKey(), parts));
		}
		mods = joined;
		List<Book.Chapter> kept = new ArrayList<>();
		Map<String, List<Book.Chapter>> small = new LinkedHashMap<>();
		for (Book.Chapter c : mods) {
			if (modSize.get(c.modId) < SMALL_MOD) {
				small.computeIfAbsent(groupOf.getOrDefault(c.modId, "Utilities"), k -> new ArrayList<>()).add(c);
			} else kept.add(c);
		}
		for (Map.Entry<String, List<Book.Chapter>> e : small.entrySet()) {
			kept.addAll(together(e.getKey(), e.getValue()));
		}
		// Shared pages have no modId, so they sort by their own group at stage 50. That puts them
		// after mods with a median stage under 50 and before unstaged mods at 99.
		kept.sort(Comparator.comparingInt((Book.Chapter c) -> GROUPS.indexOf(
						c.modId != null ? groupOf.getOrDefault(c.modId, "Utilities") : c.group))
				.thenComparingDouble(c -> c.modId != null ? when.getOrDefault(c.modId, 99.0) : 50.0));
		mods = kept;

		// trim the mod chapters so the whole book stays near the original quest count
		List<Book.Chapter> trimmed = new ArrayList<>(mods);
		if (misc != null) trimmed.add(misc);
		// Fixed chapters count toward the total but are never cut; misc is trimmed along with the
		// mods. Example: 437 original quests give a target of round(349.6) = 350.
		keepTo(out, trimmed, (int) Math.round(originalCount * JOURNEY_SHARE));

		// split and lay out whatever is left
		Set<String> seenGroup = new HashSet<>();
		List<Book.Chapter> fitted = new ArrayList<>();
		for (Book.Chapter c : mods) {
			// Only chapters over 90 quests are split, into pages of up to MOD_MAX quests.
			fitted.addAll(c.quests.size() > 90 ? split(c) : List.of(c));
		}
		mods = fitted;
		for (Book.Chapter c : mods) {
			relayout(c);
		}
		for (Book.Chapter c : mods) {
			if (c.modId == null) {
				// basicTools is inserted once, just before the first "Tools and Gear" chapter,
				// whether that is a mod chapter or a shared page.
				if (seenGroup.add(c.group) && c.group.equals("Tools and Gear")) {
					Book.Chapter tools = basicTools();
					if (tools != null) { tools.group = c.group; out.add(tools); }
				}
				out.add(c);
				continue;
			}
			// the chapter's old group is the mod's folder name; it moves into the title
			String g = groupOf.getOrDefault(c.modId, "Utilities");
			// Up to here a mod chapter's group holds its folder name. It is cleaned, used as a
			// "Folder: " prefix unless the title already contains it, and then replaced by the
			// real group.
			String modFolder = c.group == null ? null : cleanName(c.group);
			if (c.title != null) {
				String t = text.spelled(c.title);
				c.title = cleanName(modFolder != null && !c.group.isBlank() ? t.replace(c.group, modFolder) : t);
			}
			if (modFolder != null && !modFolder.isBlank() && c.title != null
					&& !c.title.contains(modFolder)) {
				c.title = modFolder + ": " + c.title;
			}
			c.group = g;
			if (seenGroup.add(g) && g.equals("Tools and Gear")) {
				Book.Chapter tools = basicTools();
				if (tools != null) { tools.group = g; out.add(tools); }
			}

			Double w = when.get(c.modId);
			// A median under 90 means the mod has staged items, since 99 means none. The "Useful
			// from" line is added only once.
			if (w != null && w < 90 && c.subtitle.stream().noneMatch(s -> s.startsWith("Useful from"))) {
				c.subtitle.add(Text.lit("Useful from " + stageTitle((int) Math.floor(w)) + " on."));
			}
			out.add(c);
		}
		if (misc != null) { misc.group = "Utilities"; out.add(misc); }

		// Duplicates are removed last, after layout, so the links they leave sit at final
		// positions.
		oneQuestEach(out);

		for (Book.Chapter c : out) {
			if (c.icon == null) {
				// A chapter without an icon takes the icon, or else the item, of its first quest
				// that has one.
				for (Book.Quest q : c.quests) if (q.icon != null || q.item != null) {
					c.icon = q.icon != null ? q.icon : q.item;
					break;
				}
			}
		}
		// The chapter list is replaced in place, so anyone holding this Book sees the result.
		book.chapters.clear();
		book.chapters.addAll(out);
	}

	/** What a single-task quest asks for, as a comparable key; null for anything else. */
	private static String askFor(Book.Quest q) {
		// The key joins kind, target, count and components, so "1 iron ingot" and "16 iron ingots"
		// are different asks. Multi-task and checkmark quests get null and are never merged or
		// cut.
		if (q.tasks.size() != 1 || q.tasks.get(0).kind == Book.TaskKind.CHECKMARK) return null;
		Book.Task t = q.tasks.get(0);
		return t.kind + "|" + t.target + "|" + t.count + "|"
				+ (t.components == null ? "" : t.components.toString());
	}

	/** the chapters of the main questline */
	private final Set<Book.Chapter> mainChapters = new HashSet<>();

	/**
	 * Each ask appears once in the book. Of several quests asking the same thing, the main
	 * questline keeps it first, then the chapter of the mod the target belongs to, then the
	 * first one seen. The others are removed; where the kept copy lives in another chapter, a
	 * link to it takes their place.
	 */
	void oneQuestEach(List<Book.Chapter> chapters) {
		// This must run after every chapter is final and mainChapters is filled. keepTo already
		// treated main-questline duplicates as gone on the strength of this pass.
		Map<String, Book.Quest> canonical = new HashMap<>();
		Map<String, Integer> rank = new HashMap<>();
		Map<Book.Quest, Book.Chapter> home = new IdentityHashMap<>();
		for (Book.Chapter c : chapters) {
			for (Book.Quest q : c.quests) {
				home.put(q, c);
				String k = askFor(q);
				if (k == null) continue;
				String target = q.tasks.get(0).target;
				// Rank 0 goes to the main questline, 1 to the chapter of the mod that owns the
				// target's namespace, and 2 to anything else. Because of the strict < below, the
				// first quest seen wins among equal ranks.
				int r = mainChapters.contains(c) ? 0
						: (c.modId != null && target != null && target.contains(":")
								&& c.modId.equals(modOf(target))) ? 1 : 2;
				if (!rank.containsKey(k) || r < rank.get(k)) { canonical.put(k, q); rank.put(k, r); }
			}
		}
		Map<Book.Quest, Book.Quest> replaced = new IdentityHashMap<>();
		for (Book.Chapter c : chapters) {
			java.util.Set<Book.Quest> linked = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Book.Link l : c.links) linked.add(l.quest);
			Iterator<Book.Quest> it = c.quests.iterator();
			while (it.hasNext()) {
				Book.Quest q = it.next();
				String k = askFor(q);
				Book.Quest keep = k == null ? null : canonical.get(k);
				if (keep == null || keep == q) continue;
				// When the kept copy lives in another chapter, a link is put at the removed
				// quest's position, with its shape and size. There is one link per kept quest per
				// chapter, and linked already holds the chapter's existing links, so none is
				// doubled.
				if (home.get(keep) != c && linked.add(keep)) {
					Book.Link l = new Book.Link(keep, q.x, q.y);
					l.shape = q.shape;
					l.size = q.size;
					c.links.add(l);
				}
				replaced.put(q, keep);
				it.remove();
			}
		}
		if (replaced.isEmpty()) return;
		// everything that leaned on a removed duplicate leans on its canonical copy
		for (Book.Chapter c : chapters) {
			for (Book.Quest q : c.quests) {
				List<Book.Quest> deps = new ArrayList<>();
				for (Book.Quest d : q.dependencies) {
					Book.Quest r = replaced.getOrDefault(d, d);
					// A dependency on a removed duplicate moves to its kept copy. It is dropped if
					// that copy is q itself, is already listed, or already depends on q, since
					// these would make a self-loop, a double or a cycle.
					if (r != q && !deps.contains(r) && !reaches(r, q)) deps.add(r);
				}
				q.dependencies.clear();
				q.dependencies.addAll(deps);
			}
			List<Book.Link> links = new ArrayList<>();
			java.util.Set<Book.Quest> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Book.Link l : c.links) {
				Book.Quest r = replaced.getOrDefault(l.quest, l.quest);
				// Links whose target now sits in this same chapter are dropped, as are second
				// links to one quest. A link to a removed quest is rebuilt to point at the kept
				// copy.
				if (home.get(r) == c || !seen.add(r)) continue;
				if (r == l.quest) { links.add(l); continue; }
				Book.Link nl = new Book.Link(r, l.x, l.y);
				nl.shape = l.shape;
				nl.size = l.size;
				links.add(nl);
			}
			c.links.clear();
			c.links.addAll(links);
		}
	}

	/** Does from depend, directly or not, on to? Adding such a dependency would make a cycle. */
	private static boolean reaches(Book.Quest from, Book.Quest to) {
		// Quests are compared by identity here, as everywhere in this class. seen keeps shared
		// ancestors from being walked twice.
		ArrayDeque<Book.Quest> todo = new ArrayDeque<>(from.dependencies);
		java.util.Set<Book.Quest> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		while (!todo.isEmpty()) {
			Book.Quest d = todo.pop();
			if (d == to) return true;
			if (seen.add(d)) todo.addAll(d.dependencies);
		}
		return false;
	}

	/** Share of the original quest count the finished book aims for. */
	static final double JOURNEY_SHARE = 0.8;
	/** At or above this worth, a quest is never cut. */
	private static final double KEEP = 6;
	/** Mods with fewer quests than this share a page with others. */
	static final int SMALL_MOD = 20;

	/**
	 * Cut mod quests until the book is about {@code target} quests. Variants (other woods, other
	 * colours, cosmetic families) nothing depends on go first, then the least worth, spread across
	 * the mods. The fixed chapters are never touched.
	 */
	private void keepTo(List<Book.Chapter> fixed, List<Book.Chapter> mods, int target) {
		Set<String> mainAsks = new HashSet<>();
		int total = 0;
		for (Book.Chapter c : fixed) {
			total += c.quests.size();
			if (mainChapters.contains(c)) for (Book.Quest q : c.quests) {
				String k = askFor(q);
				if (k != null) mainAsks.add(k);
			}
		}
		// candidates per chapter; what the main questline also asks for is not counted
		Map<Book.Chapter, List<Book.Quest>> removable = new IdentityHashMap<>();
		Map<Book.Quest, Integer> dependents = new IdentityHashMap<>();
		int modTotal = 0;
		for (Book.Chapter c : mods) {
			for (Book.Quest q : c.quests) {
				for (Book.Quest d : q.dependencies) dependents.merge(d, 1, Integer::sum);
			}
		}
		for (Book.Chapter c : mods) {
			List<Book.Quest> can = new ArrayList<>();
			for (Book.Quest q : c.quests) {
				String k = askFor(q);
				// A mod quest that asks the same as a main questline quest is left out of both the
				// count and the candidates, because oneQuestEach removes it later anyway.
				if (k != null && mainAsks.contains(k)) continue;
				modTotal++;
				// Only single-task, non-checkmark quests worth under 100 are candidates.
				// Checkmarks, dimension trips, boss kills and multi-task quests therefore always
				// stay.
				if (k != null && worth(q) < 100) can.add(q);
			}
			removable.put(c, can);
		}
		// cut is how many quests must go. Example: 500 original quests give a target of round(500
		// * 0.8) = 400; with 120 quests in the fixed chapters and 350 counted mod quests, cut =
		// 120 + 350 - 400 = 70. Nothing is cut when the book is already at or under its target, or
		// when there are no counted mod quests.
		int cut = total + modTotal - target;
		if (cut <= 0 || modTotal == 0) return;
		Set<Book.Quest> gone = Collections.newSetFromMap(new IdentityHashMap<>());
		// variants first: other woods, other colours, cosmetic families
		for (Book.Chapter c : mods) {
			int size = c.quests.size();
			for (Book.Quest q : removable.get(c)) {
				// The variant pass stops once enough quests are gone. It never takes a chapter
				// below six quests; size follows the chapter as it shrinks.
				if (gone.size() >= cut || size <= 6) break;
				// Every candidate got a non-null askFor, so it has exactly one task and get(0) is
				// safe.
				String i = q.tasks.get(0).kind == Book.TaskKind.ITEM ? q.tasks.get(0).target : null;
				// only a variant nothing depends on
				if (i != null && variant(i) && dependents.getOrDefault(q, 0) == 0) { gone.add(q); size--; }
			}
		}
		// then the least worth, spread across the mods so none is wiped out
		double share = Math.min(0.45, (cut - gone.size()) / (double) modTotal);
		for (Book.Chapter c : mods) {
			List<Book.Quest> can = new ArrayList<>(removable.get(c));
			can.removeAll(gone);
			int size = (int) c.quests.stream().filter(q -> !gone.contains(q)).count();
			// share is the fraction of each chapter's remaining candidates to drop, capped at 45%.
			// Example: cut 70 with 20 variants already gone and 350 counted quests gives 50 / 350
			// ≈ 0.14, so a chapter with 30 candidates gets a quota of round(4.3) = 4.
			int quota = (int) Math.round(can.size() * share);
			// Chapters under eight quests are left whole, and the loop below never takes a chapter
			// under six.
			if (size < 8 || quota <= 0) continue;
			// Cheapest go first: worth plus 1.5 per dependent, so a quest three others lean on
			// costs 4.5 more. sortKey makes the order repeatable.
			can.sort(Comparator.comparingDouble((Book.Quest q) -> worth(q) + 1.5 * dependents.getOrDefault(q, 0))
					.thenComparing(Book.Quest::sortKey));
			for (Book.Quest q : can) {
				if (quota <= 0 || size - 1 < 6) break;
				// Quests with more than two dependents, or worth at least KEEP, are passed over
				// without using up the quota.
				if (dependents.getOrDefault(q, 0) > 2 || worth(q) >= KEEP) continue;
				gone.add(q);
				quota--;
				size--;
			}
		}
		if (gone.isEmpty()) return;
		for (Book.Chapter c : mods) {
			c.quests.removeAll(gone);
			// a quest that depended on a removed one depends on what that one depended on
			for (Book.Quest q : c.quests) {
				List<Book.Quest> deps = new ArrayList<>();
				// Dependencies are rebuilt by walking through removed quests to their own
				// dependencies, so a -> b -> c with b gone becomes a -> c. seen stops loops, and q
				// is never made to depend on itself.
				ArrayDeque<Book.Quest> todo = new ArrayDeque<>(q.dependencies);
				java.util.Set<Book.Quest> seen = Collections.newSetFromMap(new IdentityHashMap<>());
				while (!todo.isEmpty()) {
					Book.Quest d = todo.poll();
					if (d == q || !seen.add(d)) continue;
					if (gone.contains(d)) todo.addAll(d.dependencies);
					else if (!deps.contains(d)) deps.add(d);
				}
				q.dependencies.clear();
				q.dependencies.addAll(deps);
			}
			// Links that pointed at removed quests are dropped with them.
			c.links.removeIf(l -> gone.contains(l.quest));
		}
		// The recorded pieces of joined chapters lose the removed quests too. This keeps them in
		// step with the chapters that split and relayout read them against.
		for (List<Book.Chapter> parts : partsOf.values()) for (Book.Chapter p : parts) p.quests.removeAll(gone);
	}

	/** One of a family of near-identical items: another mod's copy, another wood, colour or finish. */
	private boolean variant(String i) {
		String path = Names.path(i);
		// a path led by another mod's id is a compat copy of that mod's item
		int slash = path.indexOf('/');
		// Example: a path "othermod/widget" counts when its first segment is a known mod id.
		if (slash > 0 && data.mods.containsKey(path.substring(0, slash))) return true;
		return WOOD_VARIANT.matcher(path).matches() || colourVariant(i) || cosmeticVariant(i);
	}

	/** What a quest is worth keeping; 100 means never cut. */
	private double worth(Book.Quest q) {
		// Example: an item used by five non-decorative items (+5) that is also a station (+4)
		// scores 9, which is at least KEEP, so it is never cut. A decorative variant with no users
		// scores -7.
		if (q.tasks.isEmpty()) return 100;
		Book.Task t = q.tasks.get(0);
		switch (t.kind) {
			case CHECKMARK:
			case DIMENSION:
				return 100;
			case KILL:
			case OBSERVE_ENTITY: {
				Journey.Creature c = t.target == null ? null : j.creatures.get(t.target);
				return c != null && c.boss ? 100 : (t.kind == Book.TaskKind.KILL ? 2 : 1);
			}
			case BIOME:
			case STRUCTURE:
				return 1.5;
			case ADVANCEMENT:
				return 3;
			default: {
				String i = t.target;
				if (i == null || !i.contains(":")) return 2;
				String path = Names.path(i);
				double v = 0;
				// what it is used for elsewhere
				Set<String> users = new HashSet<>();
				for (String u : j.usedBy.getOrDefault(i, List.of())) if (!prog.decorative(u)) users.add(u);
				// Users add at most 8.
				v += Math.min(8, users.size());
				if (isStation(i)) v += 4;
				String th = theme(i);
				if (th != null && Set.of("machines", "gear", "magic", "storage",
						"travel", "material").contains(th)) v += 1.5;
				// decoration is worth less
				if (prog.decorative(i) || DECOR.matcher(path).matches() && !isStation(i)) v -= 3;
				// and a variant of something else less still
				if (variant(i)) v -= 4;
				Journey.Via via = j.via.get(i);
				if (via != null && !prog.decorative(i)) {
					if (via.kind.equals("boss") || !via.bosses.isEmpty()) v += 6;
					else if (via.kind.equals("chest")) v += 3;
					else if (via.kind.equals("creature")) v += 1.5;
				}
				return v;
			}
		}
	}

	/** Small mods of one group, binned onto shared pages; a bin of one keeps its own chapter. */
	private List<Book.Chapter> together(String group, List<Book.Chapter> parts) {
		List<Book.Chapter> out = new ArrayList<>();
		List<List<Book.Chapter>> bins = new ArrayList<>();
		List<Book.Chapter> cur = new ArrayList<>();
		int n = 0;
		for (Book.Chapter c : parts) {
			// Consecutive chapters fill a page until the next one would pass SHARED_MAX. Example:
			// 12, 15, 20 and 9 quests give [12, 15, 20] (47 quests) and [9], and the lone [9]
			// keeps its own chapter. A chapter above 50 always gets a bin alone.
			if (!cur.isEmpty() && n + c.quests.size() > SHARED_MAX) { bins.add(cur); cur = new ArrayList<>(); n = 0; }
			cur.add(c);
			n += c.quests.size();
		}
		if (!cur.isEmpty()) bins.add(cur);
		for (List<Book.Chapter> bin : bins) {
			if (bin.size() == 1) { out.add(bin.get(0)); continue; }
			List<String> names = new ArrayList<>();
			for (Book.Chapter c : bin) {
				String nm = modName(c.modId);
				if (!names.contains(nm)) names.add(nm);
			}
			// The key joins the group, lower-cased with runs of non-letters turned into "_", and
			// the first chapter's key. A shared page has no modId, and run relies on that to tell
			// it apart from mod chapters.
			Book.Chapter m = new Book.Chapter("journey/shared/" + group.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", "_")
					+ "/" + bin.get(0).key.replaceAll("[^a-z0-9_]", "_"));
			m.filename = "shared_" + group.toLowerCase(Locale.ROOT).replaceAll("[^a-z]+", "_") + "_" + bin.get(0).filename;
			m.title = and(names, 2);
			m.icon = bin.get(0).icon;
			m.group = group;
			m.subtitle.add(Text.lit("Smaller " + group.toLowerCase(Locale.ROOT) + " mods: "
					+ and(names, 6) + "."));
			join(m, bin);
			out.add(m);
		}
		return out;
	}

	/** Most quests on one shared page of small mods. */
	static final int SHARED_MAX = 50;
	/** Row width when pieces are laid out side by side in {@link #blocks}. */
	static final double SHARED_WIDTH = 24.0;
	/** Most quests a big mod's joined chapter takes before another is started. */
	static final int MOD_MAX = 60;

	/** A big mod's chapters, joined into as few pages as fit {@link #MOD_MAX}. */
	private List<Book.Chapter> ownChapters(String mod, List<Book.Chapter> parts) {
		List<List<Book.Chapter>> bins = new ArrayList<>();
		List<Book.Chapter> cur = new ArrayList<>();
		int n = 0;
		for (Book.Chapter c : parts) {
			// A bin closes only once it holds at least SMALL_MOD quests and the next chapter would
			// take it past MOD_MAX, so a bin can pass 60. Example: chapters of 15, 50 and 30 give
			// a bin of 65 and then [30], which stays a chapter of its own.
			if (!cur.isEmpty() && n >= SMALL_MOD && n + c.quests.size() > MOD_MAX) {
				bins.add(cur);
				cur = new ArrayList<>();
				n = 0;
			}
			cur.add(c);
			n += c.quests.size();
		}
		if (!cur.isEmpty()) bins.add(cur);
		List<Book.Chapter> out = new ArrayList<>();
		for (int b = 0; b < bins.size(); b++) {
			List<Book.Chapter> bin = bins.get(b);
			if (bin.size() == 1) { out.add(bin.get(0)); continue; }
			// the first page carries just the mod's name
			Book.Chapter first = bin.get(0);
			Book.Chapter m = new Book.Chapter(first.key + "/joined");
			m.filename = first.filename;
			m.modId = mod;
			m.icon = first.icon;
			m.group = null;
			String name = modName(mod);
			// The first joined page is titled by the mod name alone. Later pages add their first
			// piece's title, without a repeated "name: " prefix.
			m.title = b == 0 ? name
					: name + ": " + Text.lit(text.spelled(strip(bin.get(0).title, name)));
			m.subtitle.addAll(first.subtitle);
			join(m, bin);
			out.add(m);
		}
		return out;
	}

	private static String strip(String title, String mod) {
		String t = title == null ? "" : title;
		return t.startsWith(mod + ": ") ? t.substring(mod.length() + 2) : t;
	}

	/** A chapter too big for one page, split along its parts. */
	private List<Book.Chapter> split(Book.Chapter c) {
		List<Book.Chapter> parts = partsOf.containsKey(c) ? partsOf.get(c) : components(c);
		List<List<Book.Chapter>> bins = new ArrayList<>();
		List<Book.Chapter> cur = new ArrayList<>();
		int n = 0;
		for (Book.Chapter p : parts) {
			// Sizes count only quests still in c, since the recorded pieces may hold quests that
			// have already been cut.
			int size = (int) p.quests.stream().filter(c.quests::contains).count();
			// Pieces go into bins of at most MOD_MAX quests, in order. Example: pieces of 40, 30
			// and 25 give [40] and [30, 25]. A single piece above 60 gets a bin of its own.
			if (!cur.isEmpty() && n + size > MOD_MAX) {
				bins.add(cur);
				cur = new ArrayList<>();
				n = 0;
			}
			cur.add(p);
			n += size;
		}
		if (!cur.isEmpty()) bins.add(cur);
		if (bins.size() < 2) return List.of(c);
		List<Book.Chapter> out = new ArrayList<>();
		for (int b = 0; b < bins.size(); b++) {
			// The first bin stays in c under its own key and title. Later bins become "/more1",
			// "/more2" and so on, titled "(continued)" and then "(more)".
			Book.Chapter m = b == 0 ? c : new Book.Chapter(c.key + "/more" + b);
			if (b > 0) {
				m.filename = c.filename + "_more" + b;
				m.title = text.spelled(c.title) + (b == 1 ? " (continued)" : " (more)");
				m.icon = c.icon;
				m.modId = c.modId;
				m.group = c.group;
				m.subtitle.addAll(c.subtitle);
			}
			List<Book.Quest> keep = new ArrayList<>();
			for (Book.Chapter p : bins.get(b)) for (Book.Quest q : p.quests) if (c.quests.contains(q)) keep.add(q);
			if (b > 0) m.quests.addAll(keep);
			// Each output records its bin, so relayout lays it out along the same pieces.
			partsOf.put(m, new ArrayList<>(bins.get(b)));
			out.add(m);
		}
		// the original now only holds the first part
		Set<Book.Quest> firstKeep = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Book.Chapter p : bins.get(0)) firstKeep.addAll(p.quests);
		// c is shrunk only after all bins are built, because the loop above checks membership
		// against c's full quest list.
		c.quests.removeIf(q -> !firstKeep.contains(q));
		return out;
	}

	/** the pieces each joined chapter is made of, for layout */
	private final Map<Book.Chapter, List<Book.Chapter>> partsOf = new IdentityHashMap<>();

	private void join(Book.Chapter m, List<Book.Chapter> bin) {
		partsOf.put(m, new ArrayList<>(bin));
		for (Book.Chapter c : bin) {
			m.quests.addAll(c.quests);
			m.links.addAll(c.links);
			for (Book.Image im : c.images) {
				if (m.images.stream().noneMatch(o -> o.texture.equals(im.texture))) m.images.add(im);
			}
		}
	}


	/**
	 * Lay a chapter out again: each part as its own tree, ordered by rank, then the parts packed
	 * into rows. A dependency that crosses into another part is dropped where the quest also has
	 * one in its own part, and hidden otherwise. Images go above the quests, links are dropped.
	 */
	private void relayout(Book.Chapter c) {
		if (c.quests.isEmpty()) return;

		Comparator<Book.Quest> order = Comparator.comparingDouble(this::rank)
				.thenComparing(Book.Quest::sortKey);

		List<Book.Chapter> parts = partsOf.containsKey(c) ? partsOf.get(c) : components(c);

		// each piece laid out as a tree of its own
		List<List<Book.Quest>> sections = new ArrayList<>();
		Set<Book.Quest> all = Collections.newSetFromMap(new IdentityHashMap<>());
		all.addAll(c.quests);
		for (Book.Chapter part : parts) {
			List<Book.Quest> qs = new ArrayList<>();
			for (Book.Quest q : part.quests) if (all.contains(q)) qs.add(q);
			if (qs.isEmpty()) continue;

			Set<Book.Quest> own = Collections.newSetFromMap(new IdentityHashMap<>());
			own.addAll(qs);
			for (Book.Quest q : qs) {
				// Flags set by earlier passes are cleared, so each part starts clean.
				q.hideDependencyLines = false;
				boolean inside = q.dependencies.stream().anyMatch(own::contains);
				// If a quest has a parent inside its own part, its parents in other parts of this
				// chapter are dropped; parents in other chapters stay. Otherwise its lines into
				// other parts are hidden so they do not cross the page.
				if (inside) {
					// hang it off its own section only
					q.dependencies.removeIf(d -> all.contains(d) && !own.contains(d));
				}
				else if (q.dependencies.stream().anyMatch(all::contains)) q.hideDependencyLines = true;
			}

			// Layout.apply works on a throwaway chapter that holds only this part. The quests are
			// the same objects, so the positions it sets stay with c.
			Book.Chapter tmp = new Book.Chapter(c.key + "/section");
			tmp.quests.addAll(qs);
			Layout.apply(tmp, order);
			sections.add(qs);
		}

		// The part holding the earliest-ranked quest comes first.
		sections.sort(Comparator.comparingDouble(sec -> sec.stream().mapToDouble(this::rank).min().orElse(0)));

		pack(sections);

		// images go in a row above the quests
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		for (Book.Quest q : c.quests) { minX = Math.min(minX, q.x); minY = Math.min(minY, q.y); }
		List<Book.Image> imgs = new ArrayList<>(c.images);
		c.images.clear();
		double x = minX;
		for (Book.Image im : imgs) {
			// Images are placed by their centres, in a row starting at the leftmost quest. Each
			// one's bottom edge sits 1 above the topmost quest, with 0.5 between images.
			Book.Image ni = new Book.Image(im.texture, x + im.width / 2.0, minY - 1.0 - im.height / 2.0,
					im.width, im.height);
			ni.alpha = im.alpha;
			c.images.add(ni);
			x += im.width + 0.5;
		}
		// relayout runs before oneQuestEach, so the links that method adds afterwards survive.
		c.links.clear();
	}

	/** A chapter's connected dependency trees, plus one part holding the quests that stand alone. */
	private List<Book.Chapter> components(Book.Chapter c) {
		Map<Book.Quest, Book.Quest> root = new IdentityHashMap<>();
		for (Book.Quest q : c.quests) root.put(q, q);
		// find sits in a one-element array so the lambda can call itself. Each lookup points the
		// quest straight at its root, which shortens later lookups.
		UnaryOperator<Book.Quest>[] find = new UnaryOperator[1];
		find[0] = q -> {
			Book.Quest r = root.get(q);
			if (r == q) return q;
			Book.Quest top = find[0].apply(r);
			root.put(q, top);
			return top;
		};
		for (Book.Quest q : c.quests) for (Book.Quest d : q.dependencies) {
			// Only dependencies inside this chapter join trees; a dependency on a quest elsewhere
			// is ignored here.
			if (root.containsKey(d)) root.put(find[0].apply(q), find[0].apply(d));
		}
		Map<Book.Quest, Book.Chapter> byRoot = new LinkedHashMap<>();
		Book.Chapter lone = new Book.Chapter(c.key + "/lone");
		for (Book.Quest q : c.quests) {
			Book.Quest r = find[0].apply(q);
			// a root nothing else joins is alone
			boolean alone = r == q && c.quests.stream().noneMatch(o -> o != q && find[0].apply(o) == q);
			if (alone) lone.quests.add(q);
			else byRoot.computeIfAbsent(r, k -> new Book.Chapter(c.key + "/part")).quests.add(q);
		}
		List<Book.Chapter> out = new ArrayList<>(byRoot.values());
		if (!lone.quests.isEmpty()) out.add(lone);
		return out;
	}

	/** Pack whole sections into rows, in their given order. Each section moves as a unit, so no
	 *  line is cut by a row boundary. Positions are snapped to quarter slots. */
	private static void pack(List<List<Book.Quest>> sections) {
		double gap = 1.6;
		double area = 0, widest = 0;
		List<double[]> box = new ArrayList<>(); // each section's bounds
		for (List<Book.Quest> sec : sections) {
			double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
			for (Book.Quest q : sec) {
				// Bounds use half the quest's size; a size of 0 or less counts as 1.
				double h = (q.size > 0 ? q.size : 1) / 2;
				b[0] = Math.min(b[0], q.x - h); b[1] = Math.min(b[1], q.y - h);
				b[2] = Math.max(b[2], q.x + h); b[3] = Math.max(b[3], q.y + h);
			}
			box.add(b);
			// area sums each section's box padded by the gap. The row width below is sqrt(area *
			// 1.6): an area of 400 gives rows about 25.3 wide, on a page about 16 tall. A section
			// wider than that sets the width instead.
			area += (b[2] - b[0] + gap) * (b[3] - b[1] + gap);
			widest = Math.max(widest, b[2] - b[0]);
		}

		// rows about 1.6 times as wide as the page ends up tall
		double width = Math.max(widest, Math.sqrt(area * 1.6));

		double x = 0, y = 0, rowH = 0;
		for (int i = 0; i < sections.size(); i++) {
			double[] b = box.get(i);
			double w = b[2] - b[0], h = b[3] - b[1];
			// A new row starts only when the current one already holds something, so a section
			// wider than the row still lands on a row of its own. The 0.01 absorbs rounding.
			if (x > 0 && x + w > width + 0.01) { x = 0; y += rowH + gap; rowH = 0; }

			for (Book.Quest q : sections.get(i)) {
				// Positions snap to quarters: a raw 3.37 becomes round(13.48) / 4 = 3.25.
				q.x = Math.round((q.x - b[0] + x) * 4) / 4.0;
				q.y = Math.round((q.y - b[1] + y) * 4) / 4.0;
			}
			x += w + gap;
			rowH = Math.max(rowH, h);
		}
	}

	/** Which mod a quest is about: its first item task's, else its modded icon's, else the chapter's. */
	private String questMod(Book.Quest q, Book.Chapter c) {
		for (Book.Task t : q.tasks) {
			if (t.kind == Book.TaskKind.ITEM && t.target != null && t.target.contains(":"))
				return modOf(t.target);
		}
		if (q.icon != null && q.icon.contains(":") && !q.icon.startsWith("minecraft:"))
			return modOf(q.icon);
		return c.modId != null ? c.modId : "";
	}

	/** Where a quest falls in the journey: stage and step of its item, or the stage its creature
	 *  is met at. Checkmark-only quests come first, unknown ones last. */
	private double rank(Book.Quest q) {
		if (q.tasks.isEmpty() || q.tasks.stream().allMatch(t -> t.kind == Book.TaskKind.CHECKMARK)) return -1;
		for (Book.Task t : q.tasks) {
			if (t.kind == Book.TaskKind.ITEM && t.target != null) {
				Integer st = j.stageOf(t.target);
				// Example: stage 2, step 14 gives 2014. A creature met at stage 2 gives 2900,
				// after that stage's items, and anything unplaced gives 50000.
				if (st != null) return st * 1e3 + j.stepOf.getOrDefault(t.target, 0);
			}
			if ((t.kind == Book.TaskKind.KILL || t.kind == Book.TaskKind.OBSERVE_ENTITY) && t.target != null) {
				Journey.Creature c = j.creatures.get(t.target);
				Integer st = c == null ? null
						: c.boss ? bossStage(c)
						: c.dims.stream().map(j::stageOfDim).filter(Objects::nonNull).min(Integer::compare).orElse(null);
				if (st != null) return st * 1e3 + 900; // after the items of that stage
			}
		}
		return 5e4;
	}

	/** Place the chapters of a bin side by side in rows into m. */
	private static void blocks(Book.Chapter m, List<Book.Chapter> bin) {
		// dependencies that reach into another piece of the bin are hidden
		Set<Book.Quest> all = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Book.Chapter c : bin) all.addAll(c.quests);
		for (Book.Chapter c : bin) {
			Set<Book.Quest> own = Collections.newSetFromMap(new IdentityHashMap<>());
			own.addAll(c.quests);
			for (Book.Quest q : c.quests) {
				if (!q.dependencies.isEmpty() && q.dependencies.stream().noneMatch(own::contains)
						&& q.dependencies.stream().anyMatch(all::contains))
					q.hideDependencyLines = true;
			}
		}

		double x = 0, y = 0, rowH = 0;
		for (Book.Chapter c : bin) {
			double[] b = bounds(c);
			double w = b[2] - b[0], h = b[3] - b[1];
			if (x > 0 && x + w > SHARED_WIDTH) { x = 0; y += rowH + 2.5; rowH = 0; }
			double dx = x - b[0], dy = y - b[1];
			for (Book.Quest q : c.quests) { q.x += dx; q.y += dy; m.quests.add(q); }
			for (Book.Link l : c.links) {
				Book.Link nl = new Book.Link(l.quest, l.x + dx, l.y + dy);
				nl.shape = l.shape;
				nl.size = l.size;
				m.links.add(nl);
			}
			for (Book.Image im : c.images) {
				if (m.images.stream().anyMatch(o -> o.texture.equals(im.texture))) continue; // same art twice
				Book.Image ni = new Book.Image(im.texture, im.x + dx, im.y + dy, im.width, im.height);
				ni.alpha = im.alpha;
				m.images.add(ni);
			}
			x += w + 2.5;
			rowH = Math.max(rowH, h);
		}
	}

	private static double[] bounds(Book.Chapter c) {
		double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (Book.Quest q : c.quests) {
			b[0] = Math.min(b[0], q.x); b[1] = Math.min(b[1], q.y);
			b[2] = Math.max(b[2], q.x + 1); b[3] = Math.max(b[3], q.y + 1);
		}
		for (Book.Link l : c.links) {
			b[0] = Math.min(b[0], l.x); b[1] = Math.min(b[1], l.y);
			b[2] = Math.max(b[2], l.x + 1); b[3] = Math.max(b[3], l.y + 1);
		}
		if (b[0] == Double.MAX_VALUE) return new double[]{0, 0, 1, 1};
		return b;
	}

	/** A stage's display name. */
	String stageTitle(Integer i) {
		Journey.Stage s = j.stage(i);
		if (s == null) return "later on";
		if (s.name != null) return s.name;
		String d = dimName(s.dimension);
		// For a boss stage, "The Nether" becomes "Nether Bosses".
		return s.bosses ? d.replaceFirst("^The ", "") + " Bosses" : d;
	}

	/** A dimension's display name, always starting with "The". */
	String dimName(String dim) {
		String k = "dimension." + Names.namespace(dim) + "." + Names.path(dim).replace('/', '.');
		String n = text.english(k);
		if (n == null || n.isBlank()) n = text.english(k + ".name");
		// A "%" in the translation marks a format placeholder, so the fixed names are used
		// instead.
		if (n == null || n.isBlank() || n.contains("%")) {
			n = switch (dim) {
				case "minecraft:overworld" -> "The Overworld";
				case "minecraft:the_nether" -> "The Nether";
				case "minecraft:the_end" -> "The End";
				default -> "The " + Names.prettify(dim);
			};
		}
		n = Text.lit(n);
		return !n.startsWith("The ") && !n.startsWith("the ") ? "The " + n : n;
	}

	/** The display name of the mod that owns a namespace. */
	String modName(String ns) {
		String owner = data.namespaceOwner.getOrDefault(ns, ns);
		ModInfo m = data.mods.get(owner);
		return cleanName(Text.lit(m != null && m.name != null && !m.name.isBlank() ? m.name
				: Names.prettify(ns)));
	}

	/** A name without underscores and a trailing version number. */
	public static String cleanName(String n) {
		// Strips a trailing version with at least one dot, optionally led by -, ( or [ and a v.
		// "Some_Mod-1.20.1" becomes "Some Mod" and "Mod (v2.0)" becomes "Mod", but "Mod 2" is
		// kept. If nothing would be left, the input is returned unchanged.
		String out = n.replace('_', ' ').replaceAll("\\s*[-(\\[]?\\s*v?\\d+(\\.\\d+)+[a-z0-9.+-]*[)\\]]?\\s*$", "")
				.replaceAll(" {2,}", " ").trim();
		return out.isEmpty() ? n : out;
	}

	/** The mod that owns an item's namespace. */
	String modOf(String item) {
		return data.namespaceOwner.getOrDefault(Names.namespace(item), Names.namespace(item));
	}

	/** A unique quest key under journey/. */
	private String key(String k) {
		// Characters outside a-z, 0-9, _ and / become "_", so an item id's ":" is fine here. A
		// taken key gets "_2", then "_3", and so on.
		String base = "journey/" + k.replaceAll("[^a-z0-9_/]", "_");
		String out = base;
		int n = 2;
		while (!usedKeys.add(out)) {
			out = base + "_" + n;
			n++;
		}
		return out;
	}

	private Book.Chapter chapter(String key, String title, String icon, String subtitle) {
		Book.Chapter c = new Book.Chapter("journey/" + key);
		c.filename = "journey_" + key;
		c.title = title;
		c.icon = icon;
		if (subtitle != null) c.subtitle.add(subtitle);
		return c;
	}

	/** Description lines for an item quest: why it is reachable now, what it is made from, and
	 *  what other mods use it for. */
	List<String> describe(String item) {
		List<String> out = new ArrayList<>();
		Journey.Via v = j.via.get(item);
		Integer s = j.stageOf(item);
		if (v != null) {
			String why = switch (v.kind) {
				case "mined" -> v.tool != null ? "Mined with " + text.item(v.tool) + " or better." : "Found in the world.";
				case "creature" -> "Dropped by creatures.";
				case "grown" -> "Grows from " + text.item(v.from) + ".";
				case "weathered" -> text.item(v.from) + " left out in the open slowly turns into it.";
				case "chest" -> v.structure != null ? "Found in chests in " + text.structure(v.structure) + "."
						: "Found in chests.";
				case "found" -> "Found while exploring, not made.";
				case "gathered" -> "Gathered in the world.";
				case "boss" -> v.bosses.isEmpty() ? "Dropped by a boss." : "Dropped by " + text.entity(v.bosses.get(0)) + ".";
				default -> {
					// the inputs that became available last, in this same stage
					List<String> need = new ArrayList<>(v.inputs);
					if (v.station != null && !need.contains(v.station)) need.add(v.station);
					int last = -1;
					for (String in : need) {
						if (s != null && s.equals(j.stageOf(in))) last = Math.max(last, j.stepOf.getOrDefault(in, -1));
					}
					List<String> fresh = new ArrayList<>();
					for (String in : need) {
						// last >= 0 only when s is non-null, so s.equals is safe here. Example:
						// inputs at steps 3, 7 and 7 of the item's stage name only the two at step
						// 7.
						if (last >= 0 && s.equals(j.stageOf(in)) && j.stepOf.getOrDefault(in, -1) == last)
							fresh.add(text.item(in));
					}
					yield fresh.isEmpty() ? "Everything it needs comes from earlier on."
							: "Made once you have " + and(fresh, 2) + ".";
				}
			};
			out.add("&6Why now:&r " + why);
			if ("recipe".equals(v.kind)) {
				List<String> ins = new ArrayList<>();
				for (String in : v.inputs) if (!in.equals(v.station)) ins.add(text.item(in));
				if (!ins.isEmpty()) {
					out.add("");
					out.add("&6Made from:&r " + and(ins, 4) + (v.station != null ? ", in " + text.item(v.station) : "")
							+ ".");
				}
			}
		}
		// up to three other mods that build on it, one item each
		List<String> others = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		List<String> users = new ArrayList<>(j.usedBy.getOrDefault(item, List.of()));
		// Users are taken by stage, then id, with one item per other mod and up to three in all.
		// Vanilla items and items without a quest are skipped.
		users.sort(Comparator.comparingInt((String x) -> j.stageOf.getOrDefault(x, 99)).thenComparing(x -> x));
		for (String u : users) {
			if (!modOf(u).equals(modOf(item)) && !u.startsWith("minecraft:") && isQuestItem(u) && seen.add(modOf(u)))
				others.add(text.item(u) + " (" + modName(Names.namespace(u)) + ")");
			if (others.size() == 3) break;
		}
		if (!others.isEmpty()) {
			out.add("");
			out.add("&6Other mods use it for:&r " + and(others, 3) + ".");
		}
		return out;
	}

	/** "a, b and c", or "a, b and more" past max + 1 distinct parts. */
	static String and(List<String> parts, int max) {
		List<String> l = new ArrayList<>(new LinkedHashSet<>(parts));
		// Example: with max 2, four names give "a, b and more" and three give "a, b and c", since
		// up to max + 1 are listed in full. One name comes back bare and none gives "".
		if (l.size() > max + 1) return String.join(", ", l.subList(0, max)) + " and more";
		if (l.size() <= 1) return String.join("", l);
		return String.join(", ", l.subList(0, l.size() - 1)) + " and " + l.get(l.size() - 1);
	}

	/** Whether the item has a quest in its mod's chapter, or is vanilla. */
	private boolean isQuestItem(String item) {
		List<String> l = modItems.get(modOf(item));
		return l != null && l.contains(item) || item.startsWith("minecraft:");
	}

	private Book.Quest itemQuest(String k, String item, double x, double y) {
		Book.Quest q = new Book.Quest(key(k), item);
		q.x = x;
		q.y = y;
		Integer s = j.stageOf(item);
		q.subtitle = modName(Names.namespace(item)) + (s != null ? " - " + stageTitle(s) : "");
		q.description.addAll(describe(item));
		q.xp = xp(s == null ? 0 : s);
		// The item counts as a station when some item that uses it is made at it.
		boolean station = j.usedBy.getOrDefault(item, List.of()).stream()
				.anyMatch(u -> item.equals(j.via.get(u).station));
		Journey.Via v = j.via.get(item);
		if (station) { q.shape = "gear"; q.size = 1.2; }
		else if (v != null && "mined".equals(v.kind)) q.shape = "square";
		return q;
	}

	/** The checkmark quest a chapter opens with. */
	private Book.Quest start(String k, String icon, String title, String subtitle, List<String> desc) {
		Book.Quest q = Book.Quest.of(key(k));
		q.tasks.add(new Book.Task(Book.TaskKind.CHECKMARK, ""));
		q.icon = icon;
		q.title = title;
		q.subtitle = subtitle;
		q.description.addAll(desc);
		q.shape = "hexagon";
		q.size = 1.75;
		q.xp = xp(0);
		return q;
	}

	/** The xp reward for a quest of a stage, scaled by the config. */
	int xp(int stage) {
		if (cfg.xpRewardMultiplier <= 0) return 0;
		// The base is 15 plus 20 per stage, counting at most 12 stages, times the multiplier,
		// clamped to 1..500. Example: stage 3 at 1.0 gives 75 and stage 20 gives 255. A multiplier
		// of 0 or less gives 0.
		return (int) Math.max(1, Math.min(500, Math.round((15 + 20 * Math.min(stage, 12)) * cfg.xpRewardMultiplier)));
	}

	private List<Journey.Stage> overworldAges() {
		List<Journey.Stage> out = new ArrayList<>();
		for (Journey.Stage s : j.stages) {
			if ("minecraft:overworld".equals(s.dimension) && !s.bosses) out.add(s);
		}
		return out;
	}

	/** The vanilla steps of each part of the main questline, in order. */
	static final List<String> OVERWORLD_PATH = List.of("minecraft:crafting_table", "minecraft:wooden_pickaxe",
			"minecraft:wooden_axe", "minecraft:stone_pickaxe", "minecraft:chest", "minecraft:furnace",
			"minecraft:torch", "minecraft:campfire", "minecraft:bread", "minecraft:iron_ingot", "minecraft:bucket",
			"minecraft:shield", "minecraft:iron_chestplate", "minecraft:shears", "minecraft:anvil",
			"minecraft:iron_pickaxe", "minecraft:lapis_lazuli", "minecraft:compass", "minecraft:gold_ingot",
			"minecraft:redstone", "minecraft:diamond", "minecraft:diamond_pickaxe", "minecraft:diamond_chestplate",
			"minecraft:obsidian", "minecraft:enchanting_table");
	static final List<String> NETHER_PATH = List.of("minecraft:quartz", "minecraft:glowstone_dust",
			"minecraft:blaze_rod", "minecraft:nether_wart", "minecraft:brewing_stand", "minecraft:magma_cream",
			"minecraft:ancient_debris", "minecraft:netherite_scrap", "minecraft:netherite_ingot",
			"minecraft:netherite_upgrade_smithing_template", "minecraft:wither_skeleton_skull", "minecraft:nether_star",
			"minecraft:beacon");
	static final List<String> END_PATH = List.of("minecraft:end_stone", "minecraft:chorus_fruit",
			"minecraft:shulker_shell", "minecraft:shulker_box", "minecraft:elytra", "minecraft:dragon_breath",
			"minecraft:dragon_head", "minecraft:end_crystal");
	/** Item paths naming a wood other than oak. */
	static final Pattern WOOD_VARIANT = Pattern.compile(".*(acacia|birch|cherry|dark_oak|jungle|mangrove|spruce|crimson|warped|bamboo|pale_oak|azalea|willow|palm)_.*|.*_(acacia|birch|cherry|jungle|mangrove|spruce|crimson|warped|bamboo)$");

	/** Whether the item is the gate of an overworld age. */
	private boolean opensAge(String item) {
		return j.stages.stream().anyMatch(s -> item.equals(s.gate) && s.dimension.equals("minecraft:overworld"));
	}

	private Map<String, String> groupOfMod = new HashMap<>();
	/** items and dimensions already placed on the main questline */
	private final Set<String> usedMain = new HashSet<>();
	/** mods whose start has already been shown on the main questline */
	private final Set<String> startedMods = new HashSet<>();
	private int chapterNo = 0;

	/** The main questline: beginning, early, middle (other dimensions) and late (the End). */
	private List<Book.Chapter> mainQuestline(Map<String, String> groupOf) {
		groupOfMod = groupOf;
		List<Book.Chapter> out = new ArrayList<>();
		Book.Quest prev = null;
		// the overworld ages are split in two halves
		List<Journey.Stage> ages = overworldAges();
		// Example: five overworld ages give half = 3, so the first three go to the beginning
		// chapter and the last two to the early one.
		int half = (ages.size() + 1) / 2;
		Set<Integer> beginning = new HashSet<>();
		Set<Integer> early = new HashSet<>();
		for (int k = 0; k < ages.size(); k++) (k < half ? beginning : early).add(ages.get(k).index);
		Set<Integer> middle = new HashSet<>();
		Set<Integer> late = new HashSet<>();
		for (Journey.Stage s : j.stages) {
			if ("minecraft:overworld".equals(s.dimension)) {
				// Overworld boss stages join the early chapter, or the beginning chapter when
				// there is no early one.
				if (s.bosses) (early.isEmpty() ? beginning : early).add(s.index);
			}
			else if ("minecraft:the_end".equals(s.dimension)) late.add(s.index);
			else middle.add(s.index);
		}
		String[][] parts = {{"beginning", "main_beginning", "minecraft:grass_block",
				"The first days and the first tools: shelter, food, a furnace, and where your mods begin."},
				{"early", "main_early", "minecraft:iron_pickaxe",
						"Iron and diamonds: better tools, armor, the first machines and magic, up to the Nether's door."},
				{"middle", "main_middle", "minecraft:netherrack",
						"The Nether and the other worlds: what each one has, and what your mods do with it."},
				{"late", "main_late", "minecraft:ender_eye",
						"The End: the Stronghold, the Dragon, and what lies past it."}};
		List<Set<Integer>> sets = List.of(beginning, early, middle, late);
		for (int k = 0; k < parts.length; k++) {
			Set<Integer> st = sets.get(k);
			if (st.isEmpty()) continue;
			List<String> path = new ArrayList<>();
			if (k <= 1) {
				for (String i : overworldPath()) if (st.contains(j.stageOf(i))) path.add(i);
				for (Journey.Stage a : ages) {
					if (a.gate != null && st.contains(j.stageOf(a.gate)) && !path.contains(a.gate)) path.add(a.gate);
				}
			} else if (k == 2) {
				for (Journey.Stage s : j.stages) {
					if (!middle.contains(s.index) || s.bosses) continue;
					if (s.gate != null && !path.contains(s.gate)) path.add(s.gate);
					path.add("dim:" + s.dimension);
				}
				for (String i : NETHER_PATH) if (j.stageOf.containsKey(i)) path.add(i);
			} else {
				for (String i : List.of("minecraft:ender_pearl", "minecraft:blaze_powder", "minecraft:ender_eye",
						"dim:minecraft:the_end")) {
					if (i.startsWith("dim:") || j.stageOf.containsKey(i)) path.add(i);
				}
				for (String i : END_PATH) if (j.stageOf.containsKey(i)) path.add(i);
			}
			Built b = stageChapter(parts[k][1], JourneyNames.pick(parts[k][0], cfg, pack), parts[k][2], parts[k][3],
					st, path, prev);
			// the last overworld chapter ends at the Nether portal
			if (k == 1 || k == 0 && early.isEmpty()) {
				// Only the last overworld chapter gets the Nether quest, and only when a middle
				// chapter follows it.
				Integer nether = j.stageOfDim("minecraft:the_nether");
				if (nether != null && !middle.isEmpty()) {
					Book.Quest q = Book.Quest.of(key("main/into_the_nether"));
					// Marking the Nether as used keeps the middle chapter's spine from entering it
					// a second time.
					usedMain.add("dim:minecraft:the_nether");
					q.tasks.add(new Book.Task(Book.TaskKind.DIMENSION, "minecraft:the_nether"));
					q.icon = "minecraft:netherrack";
					q.title = "Into the Nether";
					q.subtitle = "Opens the next chapter";
					q.description.add("&7&oBuild a portal of Obsidian and light it.&r");
					q.shape = "hexagon"; q.size = 1.5; q.xp = xp(nether);
					q.x = b.pathEnd.x + 2.2; q.y = 0;
					q.dependencies.add(b.pathEnd);
					b.chapter.quests.add(q);
					// The Nether quest becomes this chapter's end, so the next chapter's start
					// hangs off it.
					b.end = q;
				}
			}
			out.add(b.chapter);
			// Each chapter's start depends on the previous chapter's end, with its line hidden,
			// which chains the questline across pages.
			prev = b.end;
		}
		return out;
	}

	/** A numbered chapter title. */
	private String title(String name) {
		chapterNo++;
		return "&aChapter " + chapterNo + "&r: &e" + name;
	}

	/** The vanilla overworld steps the pack has, without those that land after iron or diamond
	 *  although they normally come before. */
	private List<String> overworldPath() {
		List<String> have = new ArrayList<>();
		for (String i : OVERWORLD_PATH) if (j.stageOf.containsKey(i)) have.add(i);
		List<String> out = new ArrayList<>();
		for (String i : have) {
			boolean odd = false;
			for (String mark : List.of("minecraft:iron_ingot", "minecraft:diamond")) {
				// Example: if the furnace is staged after iron, it is dropped, although the list
				// puts it before iron.
				if (have.contains(mark) && OVERWORLD_PATH.indexOf(i) < OVERWORLD_PATH.indexOf(mark)
						&& j.stageOf(i) > j.stageOf(mark)) odd = true;
			}
			if (!odd) out.add(i);
		}
		return out;
	}

	private boolean keyItem(String i) {
		return !i.startsWith("minecraft:") && isQuestItem(i) && !prog.decorative(i) && !Taxonomy.isTechnical(i)
				&& !DECOR.matcher(Names.path(i)).matches() && j.via.get(i) != null
				&& !Set.of("chest", "found", "boss").contains(j.via.get(i).kind);
	}

	/** How central an item is: its users, the station work it opens, and whether it is a material. */
	private double keyScore(String i) {
		Set<String> users = new HashSet<>();
		for (String u : j.usedBy.getOrDefault(i, List.of())) if (!prog.decorative(u)) users.add(u);
		// The score is the non-decorative users, plus half the station value, plus 3 for a station
		// and 2 for a material word.
		double v = users.size() + stationValue(i) * 0.5;
		if (isStation(i)) v += 3;
		if (intersects(words(i), MATERIAL)) v += 2;
		return v;
	}

	/** A spine entry's stage; Nether and End steps are not placed before their dimension. */
	private int spineStage(String entry) {
		int st = stepStage(entry);
		Integer nether = j.stageOfDim("minecraft:the_nether");
		Integer end = j.stageOfDim("minecraft:the_end");
		// Nether and End steps are never placed before the stage where their dimension is reached.
		if (NETHER_PATH.contains(entry) && nether != null) st = Math.max(st, nether);
		if (END_PATH.contains(entry) && end != null) st = Math.max(st, end);
		return st;
	}

	/** The stage of an item or a "dim:" entry; 999 if unknown. */
	private int stepStage(String entry) {
		if (entry.startsWith("dim:")) {
			Integer s = j.stageOfDim(entry.substring(4));
			return s == null ? 999 : s;
		}
		Integer s = j.stageOf(entry);
		return s == null ? 999 : s;
	}

	private static final class Built {
		Book.Chapter chapter;
		/** the quest the next chapter follows */
		Book.Quest end;
		/** the last quest of the middle row */
		Book.Quest pathEnd;
	}

	/**
	 * One chapter of the main questline: the path as a middle row, the chains of the mods that
	 * start in these stages above and below it, each hung off the step it needs, and the bosses
	 * of these stages at the end.
	 */
	private Built stageChapter(String key, String name, String icon, String what, Set<Integer> stages,
			List<String> path, Book.Quest after) {
		Book.Chapter c = chapter(key, title(name), icon, what);
		List<String> spine = new ArrayList<>();
		for (String i : path) {
			// usedMain.add doubles as the filter, so an entry placed by an earlier chapter is
			// skipped.
			if ((i.startsWith("dim:") || j.stageOf.containsKey(i)) && usedMain.add(i)) spine.add(i);
		}
		// Within a stage, dimension entries come first, age gates last (1000), and the rest in
		// path order. inOrder then moves any entry after what it needs.
		spine.sort(Comparator.comparingInt((String i) -> spineStage(i))
				.thenComparingInt(i -> i.startsWith("dim:") ? -1 : opensAge(i) ? 1000 : path.indexOf(i)));
		spine = inOrder(spine);

		// mods whose dimension is reached in these stages
		Set<String> worldMods = new HashSet<>();
		for (Journey.Stage s : j.stages) {
			if (stages.contains(s.index) && !"minecraft:overworld".equals(s.dimension)) worldMods.add(modOf(s.dimension));
		}
		// These are snapshots, so what this chapter adds does not count as already had while it
		// picks other mods' chains.
		Set<String> before = new HashSet<>(usedMain);
		Set<String> startedBefore = new HashSet<>(startedMods);
		// overworld chapters may also pick up what earlier stages left over
		boolean leftovers = j.stages.stream()
				.anyMatch(s -> stages.contains(s.index) && "minecraft:overworld".equals(s.dimension));
		Map<String, List<String>> perMod = new HashMap<>();
		Map<String, Double> modScore = new HashMap<>();
		Set<String> eligible = new TreeSet<>();
		// Callers skip empty stage sets, so min and max are defined.
		int firstStage = Collections.min(stages);
		for (Map.Entry<String, Integer> e : j.stageOf.entrySet()) {
			String m = modOf(e.getKey());
			// Skipped here: items outside these stages (except, in an overworld chapter, unused
			// items from earlier stages), vanilla items, and mods outside PROGRESS_GROUPS that
			// have no dimension here. When the chapter reaches a modded dimension, adventure and
			// creature mods are let in too.
			if (!stages.contains(e.getValue())
					&& (!leftovers || e.getValue() >= firstStage || before.contains(e.getKey()))
					|| m.equals("minecraft")
					|| !PROGRESS_GROUPS.contains(groupOfMod.getOrDefault(m, "Utilities")) && !worldMods.contains(m)
					&& (worldMods.isEmpty() || !Set.of("Adventure and Exploration", "Creatures and Bosses")
							.contains(groupOfMod.getOrDefault(m, "Utilities")))) continue;
			eligible.add(m);
		}
		for (String m : eligible) {
			// A mod waits while a mod it requires, with at least 20 staged items, has not started
			// yet.
			if (waitsFor(m, startedBefore) != null) continue;
			List<String> ch = chain(m, stages, 6, before, startedBefore, leftovers);
			if (ch.isEmpty()) continue;
			double sc = chainValue(ch) + Math.sqrt(allOf(m).size());
			// A one-item chain stays only if that item scores at least 3 or the mod owns a
			// dimension here.
			if (ch.size() == 1 && keyScore(ch.get(0)) < 3 && !worldMods.contains(m)) continue;
			perMod.put(m, ch);
			// Mods with a dimension here get +100, so they rank above all others; at most 16 mods
			// are kept.
			modScore.put(m, worldMods.contains(m) ? sc + 100 : sc);
		}
		List<String> mods = new ArrayList<>(modScore.keySet());
		mods.sort(Comparator.comparingDouble((String m) -> -modScore.get(m)).thenComparing(m -> m));
		mods = mods.subList(0, Math.min(16, mods.size()));
		List<String> started = new ArrayList<>();
		for (String m : mods) if (!startedMods.contains(m)) started.add(modName(m));

		List<String> desc = new ArrayList<>();
		desc.add("&7&o" + what + "&r");
		desc.add("");
		desc.add("The middle row is the way forward. Above and below it, each mod's chain hangs off the step that makes it possible.");
		if (!started.isEmpty()) {
			desc.add("");
			desc.add("&6Mods that start here:&r " + and(started, 6) + ".");
		}
		Book.Quest first = start(key + "/start", icon, name, null, desc);
		first.x = 0; first.y = 0;
		if (after != null) {
			first.dependencies.add(after);
			first.hideDependencyLines = true;
		}
		c.quests.add(first);

		// the middle row
		Book.Quest prev = first;
		double x = 2.2;
		List<Book.Quest> pathQ = new ArrayList<>();
		List<String> pathIds = new ArrayList<>();
		for (String it : spine) {
			Book.Quest q;
			if (it.startsWith("dim:")) {
				String d = it.substring(4);
				q = Book.Quest.of(key(key + "/enter/" + Names.path(d)));
				q.tasks.add(new Book.Task(Book.TaskKind.DIMENSION, d));
				q.icon = d.equals("minecraft:the_nether") ? "minecraft:netherrack"
						: d.equals("minecraft:the_end") ? "minecraft:end_stone"
						: j.stages.stream().filter(s -> d.equals(s.dimension) && s.gate != null)
								.map(s -> s.gate).findFirst().orElse("minecraft:compass");
				q.title = "Enter " + dimName(d);
				q.subtitle = stageTitle(j.stageOfDim(d));
				q.description.add("&7&oGo to " + dimName(d) + ".&r");
				Journey.Stage st = j.stages.stream().filter(s -> d.equals(s.dimension) && !s.bosses)
						.findFirst().orElse(null);
				if (st != null && st.gate != null) {
					q.description.add("");
					q.description.add("&6Way in:&r " + text.item(st.gate) + ".");
				}
				if (st != null && st.gateText != null) {
					q.description.add("");
					q.description.add("&7" + Text.lit(st.gateText) + "&r");
				}
				q.shape = "hexagon"; q.size = 1.5;
				q.xp = xp(j.stageOfDim(d) == null ? 0 : j.stageOfDim(d));
				q.x = x; q.y = 0;
			} else {
				q = itemQuest(key + "/path/" + Names.path(it), it, x, 0);
				Journey.Stage opens = j.stages.stream().filter(s -> it.equals(s.gate)).findFirst().orElse(null);
				if (opens != null) {
					q.shape = "hexagon"; q.size = 1.4;
					q.subtitle = "Opens " + (opens.name != null ? "the " + opens.name : dimName(opens.dimension));
				} else { q.shape = "circle"; q.size = 1.15; }
			}
			q.dependencies.add(prev);
			c.quests.add(q);
			pathQ.add(q);
			pathIds.add(it);
			prev = q;
			x += 2.2;
		}

		// each mod's chain on the nearest free row, starting at the last step it needs
		int[] rowOrder = {-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6, -7, 7};
		// Rows alternate above and below the middle row, nearest first, up to seven on each side.
		double[] rowEnd = new double[rowOrder.length];
		Arrays.fill(rowEnd, -1e9);
		for (String m : mods) {
			List<String> items = perMod.get(m);
			Book.Quest anchor = first;
			String anchorId = null;
			for (int k = 0; k < pathIds.size(); k++) {
				// The anchor is the last spine step any item of the chain needs, or the chapter
				// start if none.
				if (needsStep(items, pathIds.get(k))) { anchor = pathQ.get(k); anchorId = pathIds.get(k); }
			}
			double startX = anchor.x;
			double width = items.size() * 1.4;
			int row = -1;
			for (int r = 0; r < rowOrder.length; r++) {
				// A row is free when its last chain ends at least 0.4 left of the new start. A
				// chain is 1.4 wide per item.
				if (rowEnd[r] < startX - 0.4) { row = r; break; }
			}
			// A chain with no free row is left out, and its items stay unmarked in usedMain.
			if (row < 0) continue; // no room left
			rowEnd[row] = startX + width;
			double y = rowOrder[row] * 1.5;
			Book.Quest p = anchor;
			for (int k = 0; k < items.size(); k++) {
				String it = items.get(k);
				usedMain.add(it);
				Book.Quest q = itemQuest(key + "/mod/" + Names.namespace(it) + "/" + Names.path(it), it,
						startX + k * 1.4, y);
				// Only the first chain of a mod, across the whole questline, is labelled as where
				// it starts.
				if (k == 0 && startedMods.add(m)) q.subtitle = "Where " + modName(Names.namespace(it)) + " starts";
				// rows away from the middle hide the long line and say what they follow instead
				if (k == 0 && Math.abs(rowOrder[row]) > 1) {
					q.hideDependencyLines = true;
					q.description.add("");
					q.description.add("&6Comes after:&r " + (anchorId == null ? "the start of this chapter"
							: anchorId.startsWith("dim:") ? "entering " + dimName(anchorId.substring(4))
							: text.item(anchorId)) + ".");
				}
				q.dependencies.add(p);
				c.quests.add(q);
				p = q;
			}
		}

		// the bosses of these stages, vanilla first, after everything else
		List<Journey.Creature> bosses = new ArrayList<>();
		for (Journey.Creature cr : j.creatures.values()) {
			Integer bs = cr.boss ? bossStage(cr) : null;
			if (bs != null && stages.contains(bs)) bosses.add(cr);
		}
		bosses.sort(Comparator.comparing((Journey.Creature cr) -> !Names.namespace(cr.id).equals("minecraft"))
				.thenComparingInt(cr -> -cr.drops.size()).thenComparing(cr -> cr.id));
		bosses = bosses.subList(0, Math.min(10, bosses.size()));
		Book.Quest end = prev;
		double bx = x + 0.4;
		// Bosses start to the right of both the middle row and every chain.
		for (double e : rowEnd) bx = Math.max(bx, e + 1.4);
		int rest = bosses.size() - 1;
		int rows = Math.max(1, Math.min(5, rest));
		for (int k = 0; k < bosses.size(); k++) {
			Book.Quest q = bossQuest(key + "/boss/" + Names.namespace(bosses.get(k).id) + "/"
					+ Names.path(bosses.get(k).id), bosses.get(k));
			if (k == 0) {
				// the first boss ends the middle row
				q.x = bx; q.y = 0;
				end = q;
			} else {
				// Example with seven bosses: rest = 6 and rows = 5. Bosses two to six fill one
				// column at bx + 2, from y = -3.2 to 3.2, and the seventh starts a second column
				// 1.8 further right.
				q.x = bx + 2.0 + (k - 1) / rows * 1.8;
				q.y = ((k - 1) % rows - (rows - 1) / 2.0) * 1.6;
				q.hideDependencyLines = true;
			}
			// Every boss hangs off the last middle-row step, never off another boss.
			q.dependencies.add(prev);
			c.quests.add(q);
		}
		Built b = new Built();
		b.chapter = c;
		b.end = end;
		b.pathEnd = prev;
		return b;
	}

	private final Map<String, Set<String>> ancestryMemo = new HashMap<>();

	/** What an item directly needs: recipe inputs, station, source and tool. */
	private List<String> needs(String i) {
		Journey.Via v = j.via.get(i);
		if (v == null) return List.of();
		List<String> out = new ArrayList<>(v.inputs);
		if (v.station != null) out.add(v.station);
		if (v.from != null) out.add(v.from);
		if (v.tool != null) out.add(v.tool);
		out.remove(i);
		return out;
	}

	/** Everything an item needs, transitively; capped at 800 entries. */
	private Set<String> ancestry(String i) {
		Set<String> got = ancestryMemo.get(i);
		if (got != null) return got;
		Set<String> out = new LinkedHashSet<>();
		ArrayDeque<String> todo = new ArrayDeque<>(needs(i));
		// The walk is breadth-first from the item's direct needs and stops at 800 entries, so very
		// deep trees are cut short. The item itself is never included. Results are memoised and
		// shared, so callers must not change them.
		while (!todo.isEmpty() && out.size() < 800) {
			String n = todo.pop();
			if (!n.equals(i) && out.add(n)) todo.addAll(needs(n));
		}
		ancestryMemo.put(i, out);
		return out;
	}

	/** The spine reordered so each entry comes after what it needs; where nothing fits, the next
	 *  in the given order. */
	private List<String> inOrder(List<String> spine) {
		Map<String, Set<String>> after = new HashMap<>();
		for (String e : spine) {
			Set<String> deps = new HashSet<>();
			if (e.startsWith("dim:")) {
				String d = e.substring(4);
				for (Journey.Stage s : j.stages) {
					if (d.equals(s.dimension) && s.gate != null) {
						deps.add(s.gate);
						deps.addAll(ancestry(s.gate));
					}
				}
			} else {
				deps.addAll(ancestry(e));
				if (NETHER_PATH.contains(e)) deps.add("dim:minecraft:the_nether");
				if (END_PATH.contains(e)) deps.add("dim:minecraft:the_end");
			}
			deps.retainAll(spine);
			deps.remove(e);
			after.put(e, deps);
		}
		List<String> out = new ArrayList<>();
		List<String> left = new ArrayList<>(spine);
		while (!left.isEmpty()) {
			String pick = null;
			for (String e : left) {
				if (out.containsAll(after.get(e))) { pick = e; break; }
			}
			// When nothing left has all its needs placed, as in a cycle, the first remaining entry
			// is taken anyway, so the loop always ends.
			if (pick == null) pick = left.get(0);
			out.add(pick);
			left.remove(pick);
		}
		return out;
	}

	/** Whether any of the items needs the given spine step. */
	private boolean needsStep(List<String> items, String step) {
		for (String it : items) {
			Integer st = j.stageOf(it);
			if (step.startsWith("dim:")) {
				// A dimension step is needed by any item staged at or after the stage where that
				// dimension is reached. An overworld gate is needed by any item staged at or after
				// its age.
				if (st != null && stepStage(step) <= st) return true;
				continue;
			}
			if (ancestry(it).contains(step)) return true;
			for (Journey.Stage s : j.stages) {
				if (step.equals(s.gate) && "minecraft:overworld".equals(s.dimension) && st != null && st >= s.index)
					return true;
			}
		}
		return false;
	}

	/** Ways of getting an item that need no crafting. */
	private static final Set<String> NATURAL = Set.of("mined", "grown", "gathered", "found", "creature", "weathered",
			"chest");
	private Map<String, List<String>> allOfMod;

	/** Whether a player at these stages can have x without it being shown: vanilla, already on the
	 *  questline, found in the world, or from a mod started earlier. */
	private boolean canHave(String x, int first, int last, Set<String> before, Set<String> startedBefore) {
		if (x.startsWith("minecraft:") || before.contains(x)) return true;
		Integer st = j.stageOf(x);
		if (st == null || st > last) return false;
		Journey.Via v = j.via.get(x);
		if (v != null && NATURAL.contains(v.kind)) return true;
		// A mod started earlier only covers items from stages before this chapter's first stage.
		return startedBefore.contains(modOf(x)) && st < first;
	}

	/** A big mod this one requires that has not been started yet, if any. */
	private String waitsFor(String m, Set<String> startedBefore) {
		ModInfo mi = data.mods.get(m);
		if (mi == null) return null;
		for (String d : mi.requires) {
			if (!d.equals(m) && !d.equals("minecraft") && !startedBefore.contains(d) && allOf(d).size() >= 20) return d;
		}
		return null;
	}

	/** Every staged item of a mod, sorted. */
	private List<String> allOf(String m) {
		if (allOfMod == null) {
			allOfMod = new HashMap<>();
			for (String it : new TreeSet<>(j.stageOf.keySet())) {
				allOfMod.computeIfAbsent(modOf(it), k -> new ArrayList<>()).add(it);
			}
		}
		return allOfMod.getOrDefault(m, List.of());
	}

	/** Whether the stage with this index is a boss stage. */
	private boolean isBossStage(int st) {
		for (Journey.Stage s : j.stages) {
			if (s.index == st) return s.bosses;
		}
		return false;
	}

	static final List<String> DYES = List.of("white", "light_gray", "gray", "black", "brown", "red", "orange",
			"yellow", "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink");
	/** A colour or finish prefix on an item path. */
	static final Pattern COSMETIC = Pattern.compile("(white|light_gray|gray|black|brown|red|orange|yellow|lime|green|cyan|light_blue|blue|purple|magenta|pink|deepslate|blackstone|mossy|cracked|sandstone|red_sandstone|end_stone|purpur|prismarine|tuff|calcite|basalt|granite|diorite|andesite|cobbled|polished|smooth|chiseled|stone|mud|soul|crimson|warped)_(.+)");
	private Set<String> bossOnly;
	private Map<String, Integer> inputUseMemo;

	/** A prefixed copy of an item that also exists plain. */
	private boolean cosmeticVariant(String i) {
		Matcher mt = COSMETIC.matcher(Names.path(i));
		// Example: "polished_andesite" counts when "andesite" from the same namespace is staged.
		return mt.matches() && j.stageOf.containsKey(Names.namespace(i) + ":" + mt.group(2));
	}

	/** A coloured item whose copy in an earlier dye of {@link #DYES} also exists. */
	private boolean colourVariant(String i) {
		String ns = Names.namespace(i);
		String p = Names.path(i);
		for (int k = 0; k < DYES.size(); k++) {
			String c = DYES.get(k);
			Matcher mt = Pattern.compile("(^|_)" + c + "(_|$)").matcher(p);
			// "light_gray" and "light_blue" contain "gray" and "blue", so those shorter dyes are
			// skipped there.
			if (!mt.find() || c.equals("gray") && p.contains("light_gray") || c.equals("blue") && p.contains("light_blue"))
				continue;
			// Example: "red_wool" counts when "white_wool" is staged. The first dye in DYES never
			// counts, since no dye comes before it.
			for (int o = 0; o < k; o++) {
				String other = ns + ":" + p.substring(0, mt.start()) + mt.group(1) + DYES.get(o) + mt.group(2)
						+ p.substring(mt.end());
				if (j.stageOf.containsKey(other)) return true;
			}
		}
		return false;
	}

	/** Dropped by bosses and by no other creature. */
	private boolean bossDrop(String i) {
		if (bossOnly == null) {
			bossOnly = new HashSet<>();
			Set<String> common = new HashSet<>();
			for (Journey.Creature cr : j.creatures.values()) (cr.boss ? bossOnly : common).addAll(cr.drops);
			bossOnly.removeAll(common);
		}
		return bossOnly.contains(i);
	}

	/** Whether an item may be part of a mod's chain on the main questline. */
	private boolean chainItem(String i) {
		Integer st = j.stageOf(i);
		Journey.Via v = j.via.get(i);
		return st != null && v != null && !i.startsWith("minecraft:") && !prog.decorative(i) && !Taxonomy.isTechnical(i)
				&& (!"creature".equals(v.kind) || !bossDrop(i))
				&& (!DECOR.matcher(Names.path(i)).matches() || isStation(i))
				&& !Set.of("chest", "found", "boss").contains(v.kind) && !WOOD_VARIANT.matcher(Names.path(i)).matches()
				&& !colourVariant(i) && !cosmeticVariant(i) && !isBossStage(st);
	}

	/** The best chain of up to max items of a mod for these stages. A mod already started goes on
	 *  from what the player has; a new one starts from its entry item. */
	private List<String> chain(String m, Set<Integer> stages, int max, Set<String> before, Set<String> startedBefore,
			boolean leftovers) {
		int last = Collections.max(stages);
		List<String> pool = new ArrayList<>();
		Set<String> base = new HashSet<>();
		for (String i : allOf(m)) {
			if (before.contains(i)) { base.add(i); continue; }
			if (j.stageOf(i) <= last && chainItem(i)) pool.add(i);
		}
		if (startedBefore.contains(m) && !base.isEmpty()) {
			List<String> starts = new ArrayList<>(pool);
			starts.removeIf(g -> !stages.contains(j.stageOf(g))
					&& (!leftovers || j.stageOf(g) >= Collections.min(stages)));
			// A started mod goes on from what it has. Up to eight goals are tried, ranked by
			// keyScore plus 2 when they build on items already placed. The best chain by
			// chainValue wins, and a chain valued 0 or less never does.
			starts.sort(Comparator.comparingDouble((String g) -> -keyScore(g) - (intersects(ancestry(g), base) ? 2 : 0))
					.thenComparing(g -> g));
			List<String> best = List.of();
			double bestValue = 0;
			for (String g : starts.subList(0, Math.min(8, starts.size()))) {
				List<String> ch = chainFrom(m, null, g, base, pool, stages, max, before, startedBefore, leftovers);
				double v = chainValue(ch);
				if (v > bestValue) { best = ch; bestValue = v; }
			}
			return best;
		}
		List<String> best = List.of();
		double bestValue = -1;
		String named = entryOf(m, pool, stages);
		if (named != null) {
			List<String> ch = chainFrom(m, named, null, base, pool, stages, max, before, startedBefore, leftovers);
			// A new mod's named entry is used as soon as it yields at least two items.
			if (ch.size() >= 2) return ch;
		}
		for (String entry : entries(m, pool, stages)) {
			List<String> ch = chainFrom(m, entry, null, base, pool, stages, max, before, startedBefore, leftovers);
			double v = chainValue(ch);
			if (v > bestValue) { best = ch; bestValue = v; }
		}
		return best;
	}

	private double chainValue(List<String> ch) {
		double v = 0;
		for (String i : ch) v += 1 + Math.min(6, keyScore(i));
		return v;
	}

	/**
	 * Grow a chain greedily: each round adds the best-scoring item that builds on the chain
	 * (the first one on entry, or is firstGoal), with those of its own mod's needs that belong in
	 * it, as long as everything else it needs can be had. No more than two of a kind, or two
	 * children of the same parents.
	 */
	private List<String> chainFrom(String m, String entry, String firstGoal, Set<String> base, List<String> pool,
			Set<Integer> stages, int max, Set<String> before, Set<String> startedBefore, boolean leftovers) {
		int first = Collections.min(stages);
		int last = Collections.max(stages);
		Set<String> poolSet = new HashSet<>(pool);
		boolean fresh = entry != null;
		List<String> chain = new ArrayList<>();
		Map<String, Integer> kinds = new HashMap<>();
		Map<Set<String>, Integer> parents = new HashMap<>();
		while (chain.size() < max) {
			String best = null;
			List<String> bestAdd = null;
			double bestScore = -1e9;
			Set<String> inChain = new HashSet<>(chain);
			for (String g : pool) {
				if (inChain.contains(g)
						|| !(stages.contains(j.stageOf(g)) || leftovers && j.stageOf(g) < first)) continue;
				// something already in the chain needs it
				boolean needed = false;
				// An item that something in the chain already needs is skipped, because it would
				// belong before that item.
				for (String c : chain) needed |= ancestry(c).contains(g);
				if (needed) continue;
				Set<String> anc = ancestry(g);
				// For a new mod, the first item must be the entry or build on it; for a continued
				// mod, it must be firstGoal. Every later item must build on something already in
				// the chain.
				if (chain.isEmpty()
						? fresh && !g.equals(entry) && !anc.contains(entry) || firstGoal != null && !g.equals(firstGoal)
						: !intersects(anc, inChain)) continue;
				List<String> add = new ArrayList<>();
				boolean ok = true;
				for (String a : anc) {
					if (!poolSet.contains(a) || inChain.contains(a)) continue;
					// Pool ancestors come along when they are in these stages, are stations, or
					// are the entry. Every need of each added item must be the mod's own or
					// already at hand.
					if (stages.contains(j.stageOf(a)) || isStation(a) || a.equals(entry)) add.add(a);
					for (String n : needs(a)) ok &= modOf(n).equals(m) || canHave(n, first, last, before, startedBefore);
				}
				add.add(g);
				for (String n : needs(g)) ok &= modOf(n).equals(m) || canHave(n, first, last, before, startedBefore);
				if (!ok || chain.size() + add.size() > max
						|| isFood(g) && !"Farming and Food".equals(groupOfMod.get(m))) continue;
				String kind = kindOf(g);
				int same = kinds.getOrDefault(kind, 0);
				Set<String> parent = new HashSet<>(needs(g));
				parent.retainAll(inChain);
				int siblings = parent.isEmpty() ? 0 : parents.getOrDefault(parent, 0);
				// At most two items of one kind, and at most two children of the same set of chain
				// parents.
				if (same >= 2 || siblings >= 2) continue;
				// Each extra ancestor adds 0.3 and each same-kind or sibling item costs 2.5. An
				// item of these stages gains 1.5, and a first item that builds on what the player
				// has gains 2.
				double sc = keyScore(g) + 0.3 * (add.size() - 1) - 2.5 * (same + siblings)
						+ (stages.contains(j.stageOf(g)) ? 1.5 : 0)
						+ (chain.isEmpty() && intersects(anc, base) ? 2 : 0);
				if (sc > bestScore || sc == bestScore && earlier(g, best)) {
					best = g;
					bestAdd = add;
					bestScore = sc;
				}
			}
			if (best == null) break;
			// Items with fewer ancestors go first, so prerequisites land before what needs them;
			// earlier breaks ties.
			bestAdd.sort(Comparator.comparingInt((String a) -> ancestry(a).size())
					.thenComparing((a, b) -> earlier(a, b) ? -1 : a.equals(b) ? 0 : 1));
			for (String a : bestAdd) {
				Set<String> parent = new HashSet<>(needs(a));
				parent.retainAll(chain);
				if (!parent.isEmpty()) parents.merge(parent, 1, Integer::sum);
				chain.add(a);
				kinds.merge(kindOf(a), 1, Integer::sum);
			}
		}
		return chain;
	}

	private boolean isFood(String i) {
		return intersects(words(i), FOOD) || itemTags.getOrDefault(i, Set.of()).stream()
				.anyMatch(t -> t.matches("^(forge|c):(foods|crops|seeds|drinks).*"));
	}

	/** The last word of an item's path, without tier numbers; armour pieces are all "armor". */
	private static String kindOf(String i) {
		// Example: "copper_gear_tier_2" loses "_tier_2" and gives "gear"; "iron_helmet" gives
		// "armor".
		String k = Names.path(i).replaceAll("(_tier)?(_\\d+)+$", "").replaceAll(".*_", "");
		return Set.of("helmet", "chestplate", "leggings", "boots", "head", "chest", "legs", "feet", "hat",
				"hood", "robe", "cap").contains(k) ? "armor" : k;
	}

	/** How many recipes use each item as an input; slots taking more than four items are skipped. */
	private Map<String, Integer> inputUse() {
		if (inputUseMemo == null) {
			inputUseMemo = new HashMap<>();
			for (Progression.Recipe rc : prog.recipes) {
				Set<String> ins = new HashSet<>();
				// Slots that accept more than four items are skipped, so broad tag slots do not
				// inflate the counts. The station is not counted as an input.
				for (Set<String> slot : rc.inputs) if (slot.size() <= 4) ins.addAll(slot);
				ins.remove(rc.station);
				for (String in : ins) inputUseMemo.merge(in, 1, Integer::sum);
			}
		}
		return inputUseMemo;
	}

	/** Candidate chain starts for a mod: its entry, its most used inputs, its best stations and its
	 *  most central items. */
	private List<String> entries(String m, List<String> pool, Set<Integer> stages) {
		int last = Collections.max(stages);
		List<String> here = new ArrayList<>();
		for (String it : pool) if (j.stageOf(it) <= last && modOf(it).equals(m)) here.add(it);
		Set<String> out = new LinkedHashSet<>();
		String e = entryOf(m, pool, stages);
		if (e != null) out.add(e);
		Map<String, Integer> use = inputUse();
		List<String> byUse = new ArrayList<>(here);
		byUse.removeIf(it -> use.getOrDefault(it, 0) < 2);
		byUse.sort(Comparator.comparingInt((String it) -> -use.getOrDefault(it, 0)).thenComparing(it -> it));
		out.addAll(byUse.subList(0, Math.min(4, byUse.size())));
		List<String> st = new ArrayList<>(here);
		st.removeIf(it -> !isStation(it));
		st.sort(Comparator.comparingInt((String it) -> -stationValue(it)).thenComparing(it -> it));
		out.addAll(st.subList(0, Math.min(2, st.size())));
		List<String> ks = new ArrayList<>(here);
		ks.sort(Comparator.comparingDouble((String it) -> -keyScore(it)).thenComparing(it -> it));
		out.addAll(ks.subList(0, Math.min(2, ks.size())));
		return new ArrayList<>(out);
	}

	/** The item a mod is entered by: its namesake, else its earliest main material, else its best
	 *  station, else its most central item. */
	private String entryOf(String m, List<String> pool, Set<Integer> stages) {
		int last = Collections.max(stages);
		List<String> here = new ArrayList<>();
		for (String it : pool) if (j.stageOf(it) <= last && modOf(it).equals(m)) here.add(it);
		if (here.isEmpty()) return null;
		// words of the mod's id and name
		Set<String> named = new HashSet<>();
		for (String w : (m + " " + modName(m)).toLowerCase(Locale.ROOT).split("[^a-z]+")) {
			// Words of four letters or more from the id and name are used, with a trailing "s"
			// dropped. An item matches when one of its path words ends with one of them.
			if (w.length() >= 4) named.add(w.replaceAll("s$", ""));
		}
		String namesake = null;
		for (String it : here) {
			boolean match = false;
			for (String w : Names.path(it).split("[^a-z]+"))
				for (String n : named) match |= w.replaceAll("s$", "").endsWith(n);
			if (match && madeOrMined(it) && (namesake == null || earlier(it, namesake))) namesake = it;
		}
		if (namesake != null) return namesake;
		Map<String, Integer> use = inputUse();
		List<String> mats = new ArrayList<>();
		for (String it : here) {
			if (use.getOrDefault(it, 0) >= 3 && !isStation(it)) mats.add(it);
		}
		mats.sort(Comparator.comparingInt((String it) -> -use.getOrDefault(it, 0)).thenComparing(it -> it));
		List<String> top = new ArrayList<>(mats.subList(0, Math.min(4, mats.size())));
		if (top.stream().anyMatch(this::madeOrMined)) top.removeIf(it -> !madeOrMined(it));
		String entry = null;
		for (String it : top) {
			if (entry == null || earlier(it, entry)) entry = it;
		}
		if (entry != null) return entry;
		for (String it : here) {
			if (isStation(it) && (entry == null || stationValue(it) > stationValue(entry)
					|| stationValue(it) == stationValue(entry) && earlier(it, entry))) entry = it;
		}
		if (entry != null) return entry;
		for (String it : here) {
			if (entry == null || keyScore(it) > keyScore(entry)
					|| keyScore(it) == keyScore(entry) && earlier(it, entry)) entry = it;
		}
		return entry;
	}

	static final List<String> MILESTONES = List.of("minecraft:crafting_table", "minecraft:wooden_pickaxe",
			"minecraft:chest", "minecraft:furnace", "minecraft:iron_ingot", "minecraft:shield", "minecraft:bucket",
			"minecraft:redstone", "minecraft:diamond", "minecraft:enchanting_table", "minecraft:obsidian");

	/** A single opening chapter: the overworld milestones and gates as a row, with the start of each
	 *  bigger mod hung off the step before it. */
	private Book.Chapter beginning(Map<String, String> groupOf) {
		Book.Chapter c = chapter("ch1_beginning", "&aChapter 1&r: &bThe Beginning",
				"minecraft:grass_block", "The way through the pack, one age at a time.");
		List<Journey.Stage> ages = overworldAges();
		Set<Integer> ageIdx = new HashSet<>();
		List<String> names = new ArrayList<>();
		for (Journey.Stage s : ages) { names.add(s.name); ageIdx.add(s.index); }

		Book.Quest first = start("beginning", "minecraft:grass_block", "The Beginning", "Main Questline",
				List.of("&7&oThe path through " + pack + ", one stage at a time.&r", "",
						"The middle row is the way forward. Above and below it is where your bigger "
						+ "mods start, hung off the step that makes them possible.", "",
						"&6Stages on this path:&r " + String.join(", ", names) + "."));
		first.x = 0; first.y = 0;
		c.quests.add(first);

		// the milestones of these ages
		List<String> spine = new ArrayList<>();
		for (String i : MILESTONES) {
			if (ageIdx.contains(j.stageOf(i))) spine.add(i);
		}
		// each gate too, so the path actually opens the ages
		for (Journey.Stage s : ages) {
			if (s.gate != null && !spine.contains(s.gate)) spine.add(s.gate);
		}
		spine.sort((x, y) -> earlier(x, y) ? -1 : x.equals(y) ? 0 : 1);

		Set<String> used = new HashSet<>(spine);
		Book.Quest prev = first;
		double x = 2;
		List<Book.Quest> path = new ArrayList<>();
		for (String it : spine) {
			Book.Quest q = itemQuest("spine/" + Names.path(it), it, x, 0);
			Journey.Stage opens = ages.stream().filter(st -> it.equals(st.gate)).findFirst().orElse(null);
			if (opens != null) {
				q.shape = "hexagon"; q.size = 1.4;
				q.subtitle = "Opens the " + opens.name;
			} else { q.shape = "circle"; q.size = 1.2; }
			q.dependencies.add(prev);
			c.quests.add(q);
			path.add(q);
			prev = q;
			x += 2.5;
		}

		// where each mod starts, hung off the step before it, at most four per step
		Map<Book.Quest, Integer> slots = new HashMap<>();
		for (String[] m : modStarts(ageIdx, used, groupOf)) {
			String entry = m[0];
			int at = 0;
			for (int k = 0; k < spine.size(); k++) {
				if (!earlier(entry, spine.get(k))) at = k;
			}
			while (at + 1 < path.size() && slots.getOrDefault(path.get(at), 0) >= 4) at++;
			Book.Quest anchor = path.isEmpty() ? first : path.get(at);
			int slot = slots.merge(anchor, 1, Integer::sum) - 1;
			double y = (slot % 2 == 0 ? -1 : 1) * 1.6 * (slot / 2 + 1);
			Book.Quest q = itemQuest("start/" + Names.path(entry), entry, anchor.x, y);
			q.subtitle = "Where " + modName(Names.namespace(entry)) + " starts";
			q.dependencies.add(anchor);
			c.quests.add(q);
			used.add(entry);
			// the mod's station follows its entry
			if (m[1] != null) {
				Book.Quest q2 = itemQuest("start/" + Names.path(m[1]), m[1], anchor.x + 1.25, y);
				q2.dependencies.add(q);
				c.quests.add(q2);
				used.add(m[1]);
			}
		}

		Integer nether = j.stageOfDim("minecraft:the_nether");
		if (nether != null) {
			Book.Quest q = Book.Quest.of(key("into_the_nether"));
			q.tasks.add(new Book.Task(Book.TaskKind.DIMENSION, "minecraft:the_nether"));
			q.icon = "minecraft:netherrack";
			q.title = "Into the Nether";
			q.subtitle = "Continues in Other Worlds";
			q.description.add("&7&oBuild a portal of Obsidian and light it.&r");
			q.description.add("");
			q.description.add("The Main Questline goes on in the next chapter, &eOther Worlds&r.");
			q.shape = "hexagon"; q.size = 1.5; q.xp = xp(nether);
			q.x = x; q.y = 0;
			q.dependencies.add(prev);
			c.quests.add(q);
		}
		return c;
	}

	/** Groups whose mods are part of progression. */
	static final Set<String> PROGRESS_GROUPS = Set.of("Technology", "Magic", "Storage", "Logistics",
			"Farming and Food", "Resources", "Tools and Gear");

	/**
	 * Where the bigger progression mods start in these ages, as {entry, station} pairs (station may
	 * be null), best scored first, at most ten and two or three per group. Items in
	 * {@code exclude} are not picked.
	 */
	List<String[]> modStarts(Set<Integer> ages, Set<String> exclude, Map<String, String> groupOf) {
		// how many recipes an item is an input of, and which other mods' outputs it feeds
		Map<String, Integer> inputUse = new HashMap<>();
		Map<String, Set<String>> crossUse = new HashMap<>();
		for (Progression.Recipe rc : prog.recipes) {
			Set<String> outMods = new HashSet<>();
			for (String o : rc.outputs) outMods.add(modOf(o));
			Set<String> ins = new HashSet<>();
			for (Set<String> slot : rc.inputs) if (slot.size() <= 4) ins.addAll(slot);
			ins.remove(rc.station);
			for (String in : ins) {
				inputUse.merge(in, 1, Integer::sum);
			}
			// the station counts for the crossing, not for the input use
			if (rc.station != null) ins.add(rc.station);
			for (String in : ins) {
				String im = modOf(in);
				for (String om : outMods) {
					if (!om.equals(im) && !im.equals("minecraft") && !om.equals("minecraft")) {
						crossUse.computeIfAbsent(im, k -> new HashSet<>()).add(om);
					}
				}
			}
		}

		// every staged item of each mod
		Map<String, List<String>> allOf = new HashMap<>();
		for (String it : new TreeSet<>(j.stageOf.keySet())) {
			allOf.computeIfAbsent(modOf(it), k -> new ArrayList<>()).add(it);
		}

		Map<String, Double> score = new HashMap<>();
		Map<String, String[]> start = new HashMap<>();
		for (Map.Entry<String, List<String>> e : modItems.entrySet()) {
			String m = e.getKey();
			List<String> items = allOf.getOrDefault(m, List.of());
			if (m.equals("minecraft") || items.size() < 8 || !PROGRESS_GROUPS.contains(groupOf.get(m))) continue;

			// the mod's own non-decorative items reached in these ages
			List<String> here = new ArrayList<>();
			// The mod needs at least a fifth of its placed items here. Example: with 40 placed, 7
			// here gives 35 < 40 and the mod is skipped, while 8 passes.
			int placed = 0;
			for (String it : items) {
				if (j.stageOf(it) == null) continue;
				placed++;
				if (!ages.contains(j.stageOf(it)) || exclude.contains(it) || !modOf(it).equals(m)) continue;
				if (prog.decorative(it)) continue;
				here.add(it);
			}
			// at least a fifth of the mod must be here
			if (here.isEmpty() || here.size() * 5 < placed) continue;

			// the mod's materials: its items used by the most recipes
			List<String> mats = new ArrayList<>();
			for (String it : here) {
				if (inputUse.getOrDefault(it, 0) >= 3 && !isStation(it)) mats.add(it);
			}
			mats.sort(Comparator.comparingInt((String it) -> -inputUse.getOrDefault(it, 0))
					.thenComparing(it -> it));
			List<String> top = new ArrayList<>(mats.subList(0, Math.min(4, mats.size())));
			// when any of them is made or mined, the entry is one of those
			if (top.stream().anyMatch(this::madeOrMined)) top.removeIf(it -> !madeOrMined(it));
			String entry = null;
			for (String it : top) {
				if (entry == null || earlier(it, entry)) entry = it;
			}
			// an item named after the mod wins over its materials; oak over other woods
			Set<String> named = new HashSet<>();
			for (String w : (m + " " + modName(m)).toLowerCase(Locale.ROOT).split("[^a-z]+")) {
				if (w.length() >= 4) named.add(w.replaceAll("s$", ""));
			}
			String namesake = null;
			for (String it : here) {
				boolean match = false;
				for (String w : Names.path(it).split("[^a-z]+"))
					for (String n : named) match |= w.replaceAll("s$", "").endsWith(n);
				if (match && madeOrMined(it) && (namesake == null
						|| (oakish(it) == oakish(namesake) && earlier(it, namesake))
						|| (oakish(it) && !oakish(namesake)
								&& j.stageOf(it) <= j.stageOf(namesake))))
					namesake = it;
			}
			if (namesake != null) entry = namesake;
			// the mod's best placeable station that is not earlier than the entry
			String station = null;
			for (String it : here) {
				// Only stations that drop as blocks count, and never one staged before the entry.
				if (isStation(it) && data.blockDrops.containsKey(it)
						&& !it.equals(entry) && (entry == null || !earlier(it, entry))
						&& (station == null || stationValue(it) > stationValue(station)
								|| (stationValue(it) == stationValue(station) && earlier(it, station))))
					station = it;
			}
			// a mod with no materials of its own starts at its station
			if (entry == null) { entry = station; station = null; }
			if (entry == null) continue;
			int cross = crossUse.getOrDefault(m, Set.of()).size();
			// A mod that feeds no other mod's recipes needs at least 40 staged items.
			if (cross == 0 && items.size() < 40) continue;
			if (modItems.getOrDefault(m, List.of()).isEmpty()) continue;
			// Example: a mod feeding three other mods, with 64 staged items, scores 3 * 4 + 8 =
			// 20.
			score.put(m, cross * 4.0 + Math.sqrt(items.size()));
			start.put(m, new String[] {entry, station});
		}

		// a mod that requires another scored mod is left to that one
		score.keySet().removeIf(m -> {
			ModInfo mi = data.mods.get(m);
			return mi != null && mi.requires.stream().anyMatch(d -> !d.equals(m) && score.containsKey(d));
		});

		List<String> mods = new ArrayList<>(score.keySet());
		mods.sort(Comparator.comparingDouble((String m) -> -score.get(m)).thenComparing(m -> m));
		List<String[]> out = new ArrayList<>();
		Map<String, Integer> perGroup = new HashMap<>();
		for (String m : mods) {
			// The per-group count below rises even for mods it turns away; it caps each group at
			// three, or two for resources and food.
			if (out.size() == 10) break;
			// few per group, fewer still for resources and food
			if (perGroup.merge(groupOf.get(m), 1, Integer::sum)
					>  (Set.of("Resources", "Farming and Food").contains(groupOf.get(m)) ? 2 : 3)) continue;
			out.add(start.get(m));
		}
		return out;
	}

	/** For each station, the items made at it plus everything those are used for. */
	private Map<String, Integer> stationValues;
	int stationValue(String st) {
		if (stationValues == null) {
			stationValues = new HashMap<>();
			for (Map.Entry<String, Journey.Via> e : j.via.entrySet()) {
				// Example: a station that makes three items with 2, 0 and 5 users scores 3 + 7 =
				// 10.
				if (e.getValue().station != null) stationValues.merge(e.getValue().station,
						1 + j.usedBy.getOrDefault(e.getKey(), List.of()).size(), Integer::sum);
			}
		}
		return stationValues.getOrDefault(st, 0);
	}

	/** An oak item (not dark oak). */
	private static boolean oakish(String item) {
		return Names.path(item).matches("(.*_)?oak(_.*)?") && !Names.path(item).contains("dark_oak");
	}

	private boolean madeOrMined(String item) {
		Journey.Via v = j.via.get(item);
		return v != null && Set.of("recipe", "mined", "grown", "gathered").contains(v.kind);
	}

	private boolean isStation(String item) {
		if (stations == null) {
			stations = new HashSet<>();
			for (Progression.Recipe rc : prog.recipes) if (rc.station != null) stations.add(rc.station);
		}
		return stations.contains(item);
	}
	private Set<String> stations;

	/** Whether a comes before b: by stage, then step, then recipe depth, then id. */
	private boolean earlier(String a, String b) {
		// Unknown stages (99) and steps (999) sort last, and the id settles any remaining tie, so
		// the order is total.
		int c = Integer.compare(j.stageOf.getOrDefault(a, 99), j.stageOf.getOrDefault(b, 99));
		if (c == 0) c = Integer.compare(j.stepOf.getOrDefault(a, 999), j.stepOf.getOrDefault(b, 999));
		if (c == 0) c = Integer.compare(prog.depthOf(a), prog.depthOf(b));
		return c < 0 || (c == 0 && a.compareTo(b) < 0);
	}

	// ========================================================================================
	// Other worlds
	// ========================================================================================

	/**
	 * One row per modded dimension with a gate, in the order it is reached: the gate, the trip,
	 * up to five things found there, and up to two of its bosses. The Nether and the End are left
	 * out.
	 */
	private Book.Chapter otherWorlds() {
		List<Journey.Stage> dims = new ArrayList<>();
		for (Journey.Stage s : j.stages) {
			if ("minecraft:overworld".equals(s.dimension) || s.bosses || s.gate == null) continue;
			if (!s.dimension.equals("minecraft:the_nether") && !s.dimension.equals("minecraft:the_end"))
				dims.add(s);
		}
		if (dims.isEmpty()) return null;

		Book.Chapter c = chapter("main_other_worlds", "Other Worlds", "minecraft:ender_eye",
				"Every other dimension, in the order you can reach them.");
		Book.Quest first = start("other_worlds", "minecraft:ender_eye", "Other Worlds", null,
				List.of("&7&oEvery other dimension in " + pack + ", in the order you can reach them.&r",
						"", "Each row: what opens the way, the trip itself, what you find there, "
						+ "and who rules it."));
		first.x = -2.2; first.y = (dims.size() - 1) * 1.6 / 2;
		c.quests.add(first);

		Book.Quest prevEnter = first;
		for (int r = 0; r < dims.size(); r++) {
			Journey.Stage s = dims.get(r);
			double y = r * 1.6;
			String dname = dimName(s.dimension);

			// the way in
			Book.Quest gate = itemQuest("worlds/gate/" + Names.path(s.dimension), s.gate, 0, y);
			gate.shape = "hexagon"; gate.size = 1.25;
			gate.subtitle = "Opens " + dname;
			if (s.gateText != null) {
				gate.description.add(0, "&7&o" + Text.lit(s.gateText) + "&r");
				gate.description.add(1, "");
			}
			gate.dependencies.add(prevEnter);
			c.quests.add(gate);

			// the trip
			Book.Quest enter = Book.Quest.of(key("worlds/enter/" + Names.path(s.dimension)));
			enter.tasks.add(new Book.Task(Book.TaskKind.DIMENSION, s.dimension));
			enter.icon = s.gate;
			enter.title = "Enter " + dname;
			enter.subtitle = stageTitle(s.index);
			enter.description.add("&7&oGo to " + dname + ".&r");
			enter.description.add("");
			enter.description.add("&6Way in:&r " + text.item(s.gate) + ".");
			enter.shape = "hexagon"; enter.size = 1.35; enter.xp = xp(s.index);
			enter.x = 1.75; enter.y = y;
			enter.dependencies.add(gate);
			c.quests.add(enter);
			prevEnter = enter;

			// what is found there: from the dimension itself, or a material of its mod
			List<String> finds = new ArrayList<>();
			for (Map.Entry<String, Integer> e : j.stageOf.entrySet()) {
				String i = e.getKey();
				if (e.getValue() != s.index || (!isQuestItem(i) && !i.startsWith("minecraft:")) || prog.decorative(i))
					continue;
				if (fromHere(i, s.dimension)
						|| (modOf(i).equals(modOf(s.dimension)) && intersects(words(i), MATERIAL)))
					finds.add(i);
			}
			// the five most valued, shown in journey order
			String ns = Names.namespace(s.dimension);
			finds.sort(Comparator.comparingDouble((String i) -> -findValue(i, ns)).thenComparing(i -> i));
			List<String> shown = new ArrayList<>(finds.subList(0, Math.min(5, finds.size())));
			shown.sort((a, b) -> earlier(a, b) ? -1 : a.equals(b) ? 0 : 1);
			Book.Quest prev = enter;
			double x = 3.5;
			for (String i : shown) {
				Book.Quest q = itemQuest("worlds/" + Names.path(s.dimension) + "/" + Names.path(i), i, x, y);
				q.dependencies.add(prev);
				c.quests.add(q);
				prev = q;
				x += 1.75;
			}
			// who rules it: bosses of the dimension's own mod first
			List<Journey.Creature> bosses = new ArrayList<>();
			for (Journey.Creature cr : j.creatures.values()) {
				if (cr.boss && cr.dims.contains(s.dimension) && !cr.modStructures) bosses.add(cr);
			}
			bosses.sort(Comparator.comparing((Journey.Creature cr) -> !Names.namespace(cr.id).equals(ns))
					.thenComparing(cr -> cr.id));
			for (Journey.Creature b : bosses.subList(0, Math.min(2, bosses.size()))) {
				Book.Quest q = bossQuest("worlds/" + Names.path(s.dimension) + "/boss/" + Names.path(b.id), b);
				q.x = x; q.y = y;
				q.dependencies.add(prev);
				c.quests.add(q);
				x += 1.75;
			}

		}
		return c;
	}

	/** Where the vanilla bosses are met. */
	static final Map<String, String> VANILLA_BOSS_TEXT = Map.of(
			"minecraft:wither", "Built from Soul Sand and Wither Skeleton Skulls, then it wakes.",
			"minecraft:ender_dragon", "Waits on the End's main island.",
			"minecraft:elder_guardian", "Guards Ocean Monuments.",
			"minecraft:warden", "Rises in Ancient Cities when the Sculk Shriekers go off too often.");

	/** Whether an item comes from this dimension: found there, dropped by a boss or in a chest, or
	 *  a material made from something found there. */
	private boolean fromHere(String item, String dim) {
		Journey.Via v = j.via.get(item);
		if (v == null) return false;
		if (v.dims != null && v.dims.contains(dim)) return true;
		if (!("boss".equals(v.kind) || "chest".equals(v.kind))) {
			// a material made from what is found here
			if ("recipe".equals(v.kind) && intersects(words(item), MATERIAL)) {
				for (String in : v.inputs) {
					Journey.Via iv = j.via.get(in);
					if (iv != null && iv.dims != null && iv.dims.contains(dim)) return true;
				}
			}
			return false;
		}
		return true;
	}

	/** How much a find is worth showing: its users, more for the dimension's own items and for
	 *  materials, less for a block that simply drops itself. */
	private double findValue(String item, String ns) {
		Set<String> users = new HashSet<>();
		for (String u : j.usedBy.getOrDefault(item, List.of())) if (!prog.decorative(u)) users.add(u);
		double v = users.size();
		Journey.Via via = j.via.get(item);
		if (via != null && "mined".equals(via.kind) && data.blockDrops.getOrDefault(item, Set.of()).contains(item))
			v /= 3;
		if (Names.namespace(item).equals(ns)) v = v * 1.5 + 1;
		if (intersects(words(item), MATERIAL)) v += 3;
		return v;
	}

	// ========================================================================================
	// Bosses
	// ========================================================================================

	/** The earliest stage a boss can be met at: the boss stage of one of its dimensions, else the
	 *  stage the dimension is reached. */
	Integer bossStage(Journey.Creature b) {
		Integer st = null;
		for (String d : b.dims) {
			Integer x = null;
			// A dimension's boss stage is used if it has one, otherwise the stage where the
			// dimension is reached. The earliest over all dimensions wins, and the result is null
			// when none is known.
			for (Journey.Stage s : j.stages) if (s.bosses && s.dimension.equals(d)) { x = s.index; break; }
			if (x == null) x = j.stageOfDim(d);
			if (x != null && (st == null || x < st)) st = x;
		}
		return st;
	}

	private Book.Quest bossQuest(String k, Journey.Creature b) {
		Book.Quest q = Book.Quest.of(key(k));
		q.tasks.add(new Book.Task(Book.TaskKind.KILL, b.id));

		// the known drops, plus the fixed prize of the Wither and the Dragon
		List<String> drops = new ArrayList<>();
		for (String d : b.drops) if (prog.knownItems.contains(d)) drops.add(d);
		String fixedPrize = Map.of("minecraft:wither", "minecraft:nether_star",
				"minecraft:ender_dragon", "minecraft:dragon_egg").get(b.id);
		if (fixedPrize != null && !drops.contains(fixedPrize) && prog.knownItems.contains(fixedPrize)) drops.add(fixedPrize);
		// the boss's own mod's drops first, vanilla last
		String bns = Names.namespace(b.id);
		// These are three stable sorts. The last one decides which drop leads and the earlier ones
		// remain as tie-breakers: books, bottles and paper go last, then the mod order, then the
		// id.
		drops.sort(Comparator.comparingInt((String d) -> Names.namespace(d).equals(bns) ? 0
				: d.startsWith("minecraft:") ? 2 : 1).thenComparing(d -> d));
		// for a vanilla boss, vanilla drops first
		if (bns.equals("minecraft")) {
			drops.sort(Comparator.comparingInt((String d) -> d.startsWith("minecraft:") ? 0 : 1)
					.thenComparing(d -> d));
		}
		// books, bottles and paper never lead
		drops.sort(Comparator.comparingInt(d -> Names.path(d).matches("(enchanted_)?book|experience_bottle|paper|.*_book") ? 1 : 0));
		q.icon = drops.isEmpty() ? null : drops.get(0);
		q.title = "Defeat " + text.entity(b.id);
		Integer st = bossStage(b);
		q.subtitle = modName(Names.namespace(b.id)) + (st != null ? " - " + stageTitle(st) : "");

		// where it is met
		String how = VANILLA_BOSS_TEXT.get(b.id);
		if (how != null) q.description.add("&7&o" + how + "&r");
		else if (b.structure != null) q.description.add("&7&oLives in " + text.structure(b.structure) + ".&r");
		else if (b.modStructures)
			q.description.add("&7&oLives in one of " + modName(Names.namespace(b.id)) + "'s structures.&r");
		else if (!b.dims.isEmpty()) {
			List<String> ds = new ArrayList<>();
			for (String d : b.dims) ds.add(dimName(d));
			q.description.add("&7&oFound in " + and(ds, 3) + ".&r");
		}
		if (!drops.isEmpty()) {
			List<String> names = new ArrayList<>();
			for (String d : drops) names.add(text.item(d));
			q.description.add("");
			q.description.add("&6Drops:&r " + and(names, 4) + ".");
		}

		// Boss xp is three times the clamped value, so it can reach 1500. A boss with no known
		// stage is treated as stage 4.
		q.shape = "gear"; q.size = 1.3;
		// bosses are worth more than a normal quest
		q.xp = xp(st == null ? 4 : st) * 3;
		if (cfg.itemRewards) q.xpLevels = 5;
		return q;
	}

	/** The item a mod is best known by: a late, deep, widely used item, preferring machines, gear,
	 *  magic, storage and travel. */
	String signature(String mod) {
		String best = null;
		double bestScore = -1;
		for (String i : modItems.getOrDefault(mod, List.of())) {
			Integer st = j.stageOf(i);
			if (st == null || prog.decorative(i) || Taxonomy.isTechnical(i)
					|| DECOR.matcher(Names.path(i)).matches()) continue;
			double score = st * 3 + prog.depthOf(i)
					+ Math.sqrt(new HashSet<>(j.usedBy.getOrDefault(i, List.of())).size());
			String th = theme(i);
			if (th != null && Set.of("machines", "gear", "magic", "storage", "travel").contains(th))
				score += 4;
			if (score > bestScore || (score == bestScore && i.compareTo(best) < 0)) {
				best = i;
				bestScore = score;
			}
		}
		return best;
	}


	/** Item paths that are mostly decoration. */
	static final Pattern DECOR = Pattern.compile(
			".*(glass|pane|stained|painted|polished|smooth|bricks?|tiles?|chiseled|^cut_|_cut_|carpet|bundled|stripped|planks|_log$|_wood$" +
					"|wool|sandstone|_boat|_raft|_sign|door|_fence|_wall$|_slab|_stairs|pillar|lamp|lantern|_candle|banner|_bed$|pot$|_pane" +
		// furnishing families
		"|shingle|mosaic|_block$|_crate$|_sack$|_bale$|_bag$|_basket$|tatami|_mat$|_rug$|canvas).*");

	/** One quest per boss, a row per stage. */
	private Book.Chapter bosses() {
		Map<Integer, List<Journey.Creature>> byStage = new TreeMap<>();
		for (Journey.Creature b : j.creatures.values()) {
			if (!b.boss) continue;
			Integer st = bossStage(b);
			byStage.computeIfAbsent(st == null ? 999 : st, k -> new ArrayList<>()).add(b);
		}
		if (byStage.isEmpty()) return null;

		Book.Chapter c = chapter("main_bosses", "The Bosses", "minecraft:wither_skeleton_skull",
				"Every boss, from the first you can find to the last.");
		Book.Quest first = start("bosses", "minecraft:wither_skeleton_skull", "The Bosses", null,
				List.of("&7&oThe pack's bosses, from the first you can find to the last.&r", "",
						"Each row is a place, in the order the journey reaches it."));
		c.quests.add(first);

		double y = 0;
		for (Map.Entry<Integer, List<Journey.Creature>> e : byStage.entrySet()) {
			List<Journey.Creature> row = e.getValue();
			// by namespace, then id
			row.sort(Comparator.comparing((Journey.Creature b) -> Names.namespace(b.id)).thenComparing(b -> b.id));
			for (int k = 0; k < row.size(); k++) {
				Book.Quest q = bossQuest("bosses/" + Names.namespace(row.get(k).id) + "/" + Names.path(row.get(k).id), row.get(k));
				q.x = 1.8 + (k % 9) * 1.6; q.y = y + (k / 9) * 1.6;
				q.dependencies.add(first);
				q.hideDependencyLines = true; // they all hang off the one node
				c.quests.add(q);
			}
			y += (((row.size() - 1) / 9) + 1) * 1.6 + 0.6;
		}
		first.x = 0; first.y = (y - 2.2) / 2;
		return c;
	}

	/** Modded creatures worth hunting, a column per stage they are first met at. */
	private Book.Chapter bountyBoard() {
		Map<Integer, List<Journey.Creature>> byStage = new TreeMap<>();
		for (Journey.Creature cr : j.creatures.values()) {
			if (cr.boss || cr.dims.isEmpty()) continue;
			// only modded creatures with a translated name
			if (cr.id.startsWith("minecraft:") || !text.has("entity." + Names.namespace(cr.id) + "." + Names.path(cr.id))) continue;
			// only creatures that drop a modded quest item
			boolean useful = cr.drops.stream().anyMatch(d -> isQuestItem(d) && !d.startsWith("minecraft:"));
			if (!useful) continue;
			Integer st = null;
			// A creature is placed at the earliest reachable stage of any dimension it lives in.
			for (String d : cr.dims) { Integer x = j.stageOfDim(d); if (x != null && (st == null || x < st)) st = x; }
			if (st == null) continue; // only met somewhere the journey cannot reach
			byStage.computeIfAbsent(st, k -> new ArrayList<>()).add(cr);
		}
		if (byStage.isEmpty()) return null;

		Book.Chapter c = chapter("bounty_board", "Bounty Board", "minecraft:iron_sword",
				"Creatures worth hunting, by where they live.");
		Book.Quest first = start("bounty", "minecraft:iron_sword", "Bounty Board", "Hunting",
				List.of("&7&oCreatures of " + pack + " worth hunting, sorted by where they live.&r", "",
						"Each one says what it drops."));
		c.quests.add(first);

		int col = 0; double maxRows = 0;
		for (Map.Entry<Integer, List<Journey.Creature>> e : byStage.entrySet()) {
			List<Journey.Creature> list = e.getValue();
			list.sort(Comparator.comparingInt((Journey.Creature cr) -> -cr.drops.size()).thenComparing(cr -> cr.id));
			// at most eight per stage, most drops first
			int shown = Math.min(8, list.size());
			for (int r = 0; r < shown; r++) {
				Journey.Creature cr = list.get(r);
				Book.Quest q = Book.Quest.of(key("bounty/" + Names.namespace(cr.id) + "/" + Names.path(cr.id)));
				q.tasks.add(new Book.Task(Book.TaskKind.KILL, cr.id));
				List<String> drops = new ArrayList<>();
				for (String d : cr.drops) if (prog.knownItems.contains(d)) drops.add(d);
				// false sorts before true, so a modded drop gives the icon.
				drops.sort(Comparator.comparing((String d) -> d.startsWith("minecraft:")).thenComparing(d -> d));
				q.icon = drops.isEmpty() ? null : drops.get(0);
				q.title = "Hunt: " + text.entity(cr.id);
				q.subtitle = stageTitle(e.getKey());

				List<String> ds = new ArrayList<>();
				for (String d : cr.dims) ds.add(dimName(d));
				q.description.add("&7&oLives in " + and(ds, 3) + ".&r");
				if (!drops.isEmpty()) {
					List<String> names = new ArrayList<>();
					for (String d : drops) names.add(text.item(d));
					q.description.add("");
					q.description.add("&6Drops:&r " + and(names, 4) + ".");
				}
				q.xp = xp(e.getKey());
				q.x = 2 + col * 1.8; q.y = r * 1.3;
				q.dependencies.add(first);
				q.hideDependencyLines = true;
				c.quests.add(q);
			}
			maxRows = Math.max(maxRows, shown);
			col++;
		}
		first.x = 0; first.y = (maxRows - 1) * 1.3 / 2;
		return c;
	}

	/** words that mark a handy item */
	static final Set<String> USEFUL = Set.of("compass", "magnet", "backpack", "toolbelt", "satchel",
			"pouch", "glider", "paraglider", "wand", "gadget", "hammock", "bedroll", "waystone",
			"elevator", "spyglass", "grappling", "toolbox", "atlas", "megatorch", "parachute",
			"jetpack", "trashcan", "lunchbox", "hangglider");

	static boolean useful(String item) {
		String p = Names.path(item);
		// whole names the single words below would miss or reject
		if (p.matches(".*(sleeping_bag|packing_tape|angel_block|crafting_on_a_stick|tool_belt|hang_glider|trash_can|ender_pouch).*"))
			return true;
		// upgrades, cosmetics, armour, blocks and the like are not the handy thing itself
		if (p.matches(".*(upgrade|plush|helmet|chestplate|leggings|boots|connector|bundled|ore|block|_sword|spawn_egg).*"))
			return false;
		for (String w : p.split("[_/]")) if (USEFUL.contains(w)) return true;
		return false;
	}

	private Book.Chapter usefulItems(Map<String, String> groupOf) {
		// only what is reached in the overworld ages
		Set<Integer> early = new HashSet<>();
		for (Journey.Stage s : overworldAges()) early.add(s.index);
		Map<String, String> pick = new TreeMap<>(); // mod -> its one item
		for (Map.Entry<String, Integer> e : j.stageOf.entrySet()) {
			String i = e.getKey(), m = modOf(i);
			if (m.equals("minecraft") || !early.contains(e.getValue())) continue;
			if (!isQuestItem(i) || prog.decorative(i)) continue;
			if (!useful(i)) continue;
			// the earliest one the player makes or mines
			if (!madeOrMined(i)) continue;
			String cur = pick.get(m);
			if (cur == null || earlier(i, cur)) pick.put(m, i);
		}
		// With fewer than three mods the chapter is left out. At most 24 items are shown, six per
		// row.
		if (pick.size() < 3) return null;
		List<String> items = new ArrayList<>(pick.values());
		items.sort((a, b) -> earlier(a, b) ? -1 : a.equals(b) ? 0 : 1);
		items = items.subList(0, Math.min(24, items.size()));

		Book.Chapter c = chapter("useful_items", "Useful Items", "minecraft:compass",
				"Handy things from your mods. Take them in any order.");
		Book.Quest first = start("useful_items", "minecraft:compass", "Useful Items", null,
				List.of("&7&oHandy things the pack's mods add: finding your way, carrying more, "
						+ "getting around.&r", "",
						"Nothing here is needed for anything else. Pick them up when you like."));
		c.quests.add(first);
		int cols = 6;
		for (int k = 0; k < items.size(); k++) {
			Book.Quest q = itemQuest("useful/" + items.get(k), items.get(k),
					2 + (k % cols) * 1.6, (k / cols) * 1.6);
			q.optional = true;
			q.dependencies.add(first);
			q.hideDependencyLines = true;
			c.quests.add(q);
		}
		first.x = 0; first.y = ((items.size() - 1) / cols) * 1.6 / 2;
		return c;
	}

	/** Every tier of the basic tools and helmets, one optional row per kind, in the order they can
	 *  be made. */
	private Book.Chapter basicTools() {
		String[][] kinds = {{"pickaxe", "Pickaxes"}, {"sword", "Swords"}, {"axe", "Axes"},
				{"shovel", "Shovels"}, {"helmet", "Helmets"}};

		Book.Chapter c = chapter("basic_tools", "Basic Tools", "minecraft:iron_pickaxe",
				"Every tool tier in the pack, in the order you can make them.");
		Book.Quest first = start("basic_tools", "minecraft:stick", "Basic Tools", "Tools and Gear",
				List.of("&7&oEvery tool in the pack, from the first to the last.&r", "",
						"Each row runs in the order you can make them. All of them are optional."));
		c.quests.add(first);

		int row = 0;
		for (String[] k : kinds) {
			List<String> items = new ArrayList<>();
			for (String i : j.stageOf.keySet()) {
				String p = Names.path(i);
				if (p.endsWith("_" + k[0]) && isQuestItem(i)
						// "_axe" would also match pickaxes and greataxes
						&& !(k[0].equals("axe") && (p.endsWith("_pickaxe") || p.endsWith("_greataxe")))) {
					items.add(i);
				}
			}
			if (items.isEmpty()) continue;
			// by stage and step; vanilla first among equals
			items.sort(Comparator.comparingInt((String i) -> j.stageOf(i))
					.thenComparingInt(i -> j.stepOf.getOrDefault(i, 0))
					.thenComparing((String i) -> !i.startsWith("minecraft:")).thenComparing(i -> i));

			Book.Quest prev = first;
			// Each row holds up to 11 tiers, each one depending on the tier before it.
			for (int n = 0; n < Math.min(11, items.size()); n++) {
				Book.Quest q = itemQuest("tools/" + k[0] + "/" + items.get(n), items.get(n),
						2 + n * 1.5, row * 1.6);
				q.optional = true;
				q.dependencies.add(prev);
				c.quests.add(q);
				prev = q;
			}
			row++;
		}
		// With no tool kind found at all, there is no chapter.
		if (row == 0) return null;
		first.x = 0; first.y = (row - 1) * 1.6 / 2;
		return c;
	}

	/** The item tags kept in {@link #itemTags}. */
	private static final java.util.regex.Pattern WANTED_TAG =
			java.util.regex.Pattern.compile("^(forge|c):(tools|armors|foods|crops|seeds|ingots|gems"
					+ "|raw_materials|dusts|nuggets|plates)|^minecraft:(swords|axes|pickaxes|trimmable_armor)$|^curios:");

	/** Words in item paths that mark each theme. */
	static final Set<String> MACHINE = Set.of("machine", "generator", "smelter", "crusher", "grinder",
			"press", "mixer", "chamber", "assembler", "engine", "turbine", "pump", "tank", "battery",
			"drive", "terminal", "interface", "workbench", "station", "constructor", "compressor",
			"centrifuge", "extractor", "boiler", "motor", "drill", "crafter", "charger", "sawmill",
			"crucible", "kiln", "oven", "deployer", "spout", "basin", "millstone", "saw", "fan",
			"belt", "funnel", "chute", "depot", "shaft", "cogwheel", "gearbox", "casing", "wheel",
			"pipe", "hopper", "chassis", "piston", "clutch", "tube", "controller", "vault", "link",
			"gauge", "contraption", "cart", "assembly", "transmitter");
	static final Set<String> GEAR = Set.of("sword", "pickaxe", "axe", "shovel", "hoe", "paxel", "hammer", "helmet",
			"chestplate", "leggings", "boots", "bow", "crossbow", "wand", "staff", "armor",
			"backpack", "wrench", "goggles", "ring", "amulet", "shield", "spear", "dagger",
			"scythe", "glove", "gauntlet", "knife", "machete", "longsword", "katana",
			"rapier", "halberd", "glaive", "necklace", "charm", "cutlass", "claymore",
			"greataxe", "greathammer", "chakram", "sai", "twinblade", "warglaive",
			"arrow");
	static final Set<String> FOOD = Set.of("soup", "stew", "pie", "bread", "cake", "meal", "salad", "juice", "tea",
			"cookie", "sandwich", "cooked", "roast", "burger", "rice", "seeds", "sauce",
			"shake", "cup", "bottle", "slice", "fried", "baked", "jam", "feast",
			"wrap", "noodle", "pasta", "dumpling", "skewer", "kebab",
			"milk", "honey", "apple", "carrot", "potato", "wheat", "fish", "cod", "salmon",
			"beef", "pork", "mutton", "chicken", "crop", "berry", "berries",
			"cabbage", "tomato", "onion");
	static final Set<String> MAGIC = Set.of("spell", "rune", "essence", "scroll", "arcane", "mana", "magic", "enchant",
			"ritual", "altar", "tome", "wizard", "cauldron", "orb", "focus", "catalyst",
			"soul", "cursed", "blessed", "ink", "manuscript");
	static final Set<String> STORAGE = Set.of("chest", "drawer", "drawers", "barrel", "crate", "shelf", "jar", "basket",
			"bag", "backpack", "cabinet", "box", "trunk", "compacting");
	static final Set<String> TRAVEL = Set.of("map", "compass", "waystone", "boat", "wagon", "minecart", "rail",
			"saddle", "warp", "glider", "spyglass", "portal", "sail", "balloon", "altimeter",
			"clock", "rope");
	static final Set<String> REDSTONE = Set.of("redstone", "repeater", "comparator", "lever", "observer", "sensor",
			"dispenser", "dropper", "detector", "relay", "tripwire", "daylight");
	static final Set<String> CREATURE = Set.of("collar", "leash", "net", "cage", "treat", "feed", "pet", "horse", "egg",
			"bait", "lure", "trap", "whistle", "plushie", "plush", "villager", "beehive", "nest");
	static final Set<String> MATERIAL = Set.of("ingot", "nugget", "gem", "raw", "alloy", "dust", "sheet", "plate", "shard",
			"crystal", "scrap");
	static final Set<String> FISH = Set.of("fish", "rod", "hook", "bait", "lure", "fillet", "tackle", "bobber");
	/** namespace fragments of magic mods */
	static final java.util.List<String> MAGIC_NS = java.util.List.of("spell", "magic", "arcan", "ars_", "botania",
			"occult", "mana", "witch", "eidolon", "malum");
	private Map<String, Map<String, Integer>> modWorld;

	/** the words of an item's path */
	static Set<String> words(String item) {
		return new HashSet<>(List.of(Names.path(item).split("[_/]")));
	}

	/** What an item is: material, gear, machines, food, magic, storage, travel, redstone,
	 *  creatures or other; null for decoration. */
	String theme(String i) {
		Set<String> w = words(i);
		String ns = Names.namespace(i);
		Set<String> tags = itemTags.getOrDefault(i, Set.of());

		if (prog.decorative(i)) return null;

		Journey.Via v = j.via.get(i);
		if (intersects(w, MATERIAL) || tags.stream().anyMatch(t -> t.matches(
				"^(forge|c):(ingots|gems|raw_materials|dusts|nuggets|plates).*"))
				// anything mined counts as a material
				|| (v != null && "mined".equals(v.kind))) return "material";
		if (intersects(w, GEAR) || tags.stream().anyMatch(t ->
				t.matches("^(forge|c):(tools|armors).*|^minecraft:.*|^curios:.*"))) return "gear";
		boolean station = j.usedBy.getOrDefault(i, List.of()).stream()
				.anyMatch(u -> i.equals(j.via.get(u).station));
		if (station || intersects(w, MACHINE) || ns.startsWith("create")) return "machines";
		if (intersects(w, FOOD) || ns.contains("delight")
				|| tags.stream().anyMatch(t -> t.matches("^(forge|c):(foods|crops|seeds).*")))
			return "food";
		if (MAGIC_NS.stream().anyMatch(ns::contains) || intersects(w, MAGIC)) return "magic";
		if (intersects(w, STORAGE)) return "storage";
		if (intersects(w, TRAVEL)) return "travel";
		if (intersects(w, REDSTONE)) return "redstone";
		if (intersects(w, CREATURE)) return "creatures";
		return "other";
	}

	private static boolean intersects(Set<String> a, Set<String> b) {
		for (String x : a) if (b.contains(x)) return true;
		return false;
	}

	// ----- grouping -----

	/** Which of {@link #GROUPS} a mod belongs in. */
	String modGroup(String mod) {
		return modGroup(mod, 0);
	}

	private final Map<String, String> groupMemo = new HashMap<>();

	/** group tables read from the bundled mod_categories.json */
	private static Map<String, String> learnedCategories;

	private String modGroup(String mod, int depth) {
		String got = groupMemo.get(mod);
		if (got == null) {
			got = findGroup(mod, depth);
			groupMemo.put(mod, got);
		}
		return got;
	}

	/**
	 * A mod's group, from what it adds to the world (dimensions, biomes, structures, creatures,
	 * bosses), its name, the bundled table, the mods it requires, and the themes of its items.
	 */
	private String findGroup(String mod, int depth) {
		// The checks below run in a fixed order, and the first one that matches decides the group.
		if (modWorld == null) modWorld = j.modWorld();
		Map<String, Integer> w = new HashMap<>();
		for (Map.Entry<String, Map<String, Integer>> e : modWorld.entrySet()) {
			if (data.namespaceOwner.getOrDefault(e.getKey(), e.getKey()).equals(mod))
				e.getValue().forEach((k, v) -> w.merge(k, v, Integer::sum));
		}
		// a mod with a dimension on the journey is an adventure
		if (w.getOrDefault("dimensions", 0) > 0) {
			for (Journey.Stage s : j.stages) if (modOf(s.dimension).equals(mod)) return "Adventure and Exploration";
		}
		int itemCount = modItems.getOrDefault(mod, List.of()).size();
		int creatures = w.getOrDefault("creatures", 0);
		int bosses = w.getOrDefault("bosses", 0);
		int biomes = w.getOrDefault("biomes", 0);
		int structures = w.getOrDefault("structures", 0);
		String named = (mod + " " + modName(mod)).toLowerCase(Locale.ROOT);
		if (named.matches(".*(\\bmobs?\\b|creature|animal|\\bpets?\\b|beasts?\\b|critter|fauna|naturalist|\\bzoo\\b|wildlife).*"))
			return "Creatures and Bosses";
		if (biomes >= 3) return "Adventure and Exploration";
		if (bosses >= 3) return "Creatures and Bosses";
		// a mod that is mostly spawn eggs
		int eggs = 0, all = 0;
		for (String i : prog.knownItems) {
			if (!modOf(i).equals(mod)) continue;
			all++;
			if (Names.path(i).contains("spawn_egg")) eggs++;
		}
		// Example: 6 spawn eggs among 30 items qualifies, because 6 * 5 >= 30.
		if (eggs >= 5 && eggs * 5 >= all) return "Creatures and Bosses";
		String learnedFirst = learnedCategory(mod);
		if (learnedFirst != null) return learnedFirst;
		if (structures >= 3 && itemCount < 40 && creatures < 5) return "Adventure and Exploration";
		// what the mod's id and name say
		if (named.matches(".*(storage|backpack|drawer|chests?\\b|barrels?\\b|crates?\\b).*")) return "Storage";
		if (named.matches(".*(flower|shrub|foliage|plush|statue|\\bplants?\\b).*")) return "Home and Building";
		if (named.matches(".*(\\bbows?\\b|swords?\\b|weapon|armou?r|\\bgear\\b|\\btools?\\b|shields?\\b).*"))
			return "Tools and Gear";
		if (named.matches(".*(delight|farm|food|cook|crop|kitchen|fish|brew|drink|bees?\\b|harvest|garden|culinary|cuisine|meal|bakery|orchard).*"))
			return "Farming and Food";
		if (named.matches(".*(decor|furniture|furnish|build|chisel|chipped|framed|macaw|mcw|woodwork|everycomp|every compat|interior|paint|window|\\bdoors?\\b|\\bfences?\\b|\\broofs?\\b|\\bbridges?\\b|\\blights?\\b|\\blamps?\\b|\\bblocks?\\b|cosmetic|\\bdeco\\b|\\bhome|\\bhouse).*"))
			return "Home and Building";
		if (named.matches(".*(spell|magic|arcane|mana|witch|occult|sorcer|wizard|ritual|rune).*")) return "Magic";
		if (named.matches(".*(structures?\\b|dungeons?\\b|temples?\\b|towers?\\b|ruins?\\b|fortress|\\bvillages?\\b|biomes?\\b|caves?\\b|explor|adventure|terrain).*"))
			return "Adventure and Exploration";
		if (creatures >= 5 && creatures * 4 >= itemCount) return "Creatures and Bosses";
		String learned = learnedCategory(mod);
		if (learned != null) return learned;
		// an addon goes with the big mod it requires
		ModInfo info = data.mods.get(mod);
		// depth < 3 bounds how far a chain of required mods is followed; groupMemo stores each
		// answer.
		if (info != null && depth < 3) {
			for (String d : info.requires) {
				if (!d.equals(mod) && !d.equals("minecraft") && modItems.containsKey(d) && modItems.get(d).size() >= 20) {
					String parent = modGroup(d, depth + 1);
					if (!parent.equals("Utilities")) return parent;
				}
			}
		}
		if (w.getOrDefault("features", 0) >= 6) return "Adventure and Exploration";
		// a mod whose items are mostly found in the world
		int natural = 0, reached = 0;
		for (String i : allOf(mod)) {
			Journey.Via v = j.via.get(i);
			if (v == null) continue;
			reached++;
			if (Set.of("mined", "grown", "gathered", "found").contains(v.kind)) natural++;
		}
		// Example: 40 reached items with 14 found in the world give 1400 >= 1400, so the mod
		// counts as mostly natural.
		if (reached >= 20 && natural * 100 >= reached * 35) return "Adventure and Exploration";
		// the themes of its quest items
		List<String> items = modItems.getOrDefault(mod, List.of());
		Map<String, Integer> t = new HashMap<>();
		int fish = 0, deco = 0;
		for (String i : items) {
			String th = theme(i);
			if (th == null) deco++;
			else if (!th.equals("material")) t.merge(th, 1, Integer::sum);
			if (intersects(words(i), FISH)) fish++;
		}
		if (!items.isEmpty() && deco * 2 >= items.size()) return "Home and Building";
		int total = t.values().stream().mapToInt(Integer::intValue).sum();
		String top = "other";
		int n = 0;
		// Because of the TreeMap and the strict >, a tie goes to the alphabetically first theme.
		for (Map.Entry<String, Integer> e : new TreeMap<>(t).entrySet()) {
			if (e.getValue() > n) { top = e.getKey(); n = e.getValue(); }
		}
		if (fish >= Math.max(3, items.size() / 4)) return "Farming and Food";
		// Example: 9 machine items out of 20 themed ones is 0.45, enough for Technology.
		if (Set.of("magic", "machines", "storage", "food", "gear").contains(top) && total > 0 && n * 1.0 / total >= 0.45)
			return groupOfTheme(top);
		int place = w.getOrDefault("biomes", 0) * 3 + w.getOrDefault("structures", 0);
		int mobs = w.getOrDefault("creatures", 0) + w.getOrDefault("bosses", 0) * 3;
		// Biomes and bosses each weigh three times as much here.
		if (place + mobs >= 4) return mobs > place ? "Creatures and Bosses" : "Adventure and Exploration";
		return groupOfTheme(top);
	}

	/** A mod's group from the bundled {@code /evtetro/mod_categories.json}, if it names one of
	 *  {@link #GROUPS}. */
	static String learnedCategory(String mod) {
		if (learnedCategories == null) {
			Map<String, String> m = new HashMap<>();
			try (InputStream in = JourneyBook.class.getResourceAsStream("/evtetro/mod_categories.json")) {
				if (in != null) {
					Object o = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					// Only entries whose value names one of GROUPS are kept. The table is read
					// once, and any error leaves it empty.
					if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
						if (e.getValue() instanceof String && GROUPS.contains(e.getValue()))
							m.put(String.valueOf(e.getKey()), (String) e.getValue());
				}
			} catch (IOException | RuntimeException e) { /* no table, no learning */ }
			learnedCategories = m;
		}
		return learnedCategories.get(mod);
	}

	/** The group a theme belongs to. */
	static String groupOfTheme(String theme) {
		return switch (theme) {
			case "machines" -> "Technology";
			case "gear" -> "Tools and Gear";
			case "food" -> "Farming and Food";
			case "magic" -> "Magic";
			case "storage" -> "Storage";
			case "travel", "redstone" -> "Logistics";
			case "creatures" -> "Creatures and Bosses";
			default -> "Utilities";
		};
	}

	/** The stage of a mod's median quest item; 99 if none is staged. */
	double medianStage(String mod) {
		List<Integer> st = new ArrayList<>();
		for (String i : modItems.getOrDefault(mod, List.of())) {
			Integer s = j.stageOf(i);
			if (s != null) st.add(s);
		}
		if (st.isEmpty()) return 99;
		st.sort(Integer::compare);
		// This takes the upper middle value: [1, 2, 3, 4] gives 3.
		return st.get(st.size() / 2);
	}

	/** The pack's name: the launcher manifest's name, then the instance.cfg name, then the folder
	 *  name; "the pack" when none is usable. */
	static String packName(Path instanceDir) {
		if (instanceDir == null) return "the pack";
		Path dir = instanceDir.toAbsolutePath().normalize();
		try {
			Path cf = dir.resolve("minecraftinstance.json");
			if (Files.isRegularFile(cf)) {
				Object n = Json.asMap(Json.parse(Files.readString(cf))).get("name");
				if (n instanceof String && !((String) n).isBlank()) return Text.lit((String) n);
			}
			// a hidden game folder sits inside the instance folder
			Path cfg, parent = dir.getFileName() != null && dir.getFileName().toString().startsWith(".")
					? dir.getParent() : dir;
			// A game folder whose name starts with ".", such as ".minecraft", reads instance.cfg
			// from the folder above it.
			if (parent != null && Files.isRegularFile(cfg = parent.resolve("instance.cfg"))) {
				for (String line : Files.readAllLines(cfg)) {
					if (line.startsWith("name=") && line.length() > 5) return Text.lit(line.substring(5));
				}
			}
			String folder = parent == null || parent.getFileName() == null ? "" : parent.getFileName().toString();
			// generic folder names say nothing about the pack
			if (folder.isBlank() || folder.startsWith(".")
					|| Set.of("server", "minecraft", "run", "instance", "game")
							.contains(folder.toLowerCase())) return "the pack";
			return Text.lit(folder);
		} catch (Exception e) {
			// Any failure while reading falls back to "the pack".
			return "the pack";
		}
	}

	// ----- helpers -----

	static <T> List<T> first(Collection<T> c, int n) {
		List<T> out = new ArrayList<>(c);
		return out.subList(0, Math.min(n, out.size()));
	}

	/** insertion-ordered set, for when iteration order has to survive deduplication */
	static <T> Set<T> set(Collection<T> c) {
		return new LinkedHashSet<>(c);
	}
}

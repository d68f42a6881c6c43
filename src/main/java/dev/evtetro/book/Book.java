package dev.evtetro.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory shape of an FTB Quests book.
 */
public final class Book {

    public final List<Chapter> chapters = new ArrayList<>();

    public String groupName = "";

    /**
     * Counts only the quests a chapter owns; links show an existing quest again and are not
     * counted.
     */
    public int questCount() {
        return chapters.stream().mapToInt(c -> c.quests.size()).sum();
    }

    public static final class Chapter {
        public final String key;
        public String filename;
        public String title;
        public final List<String> subtitle = new ArrayList<>();
        public String icon;
        public String modId;
        public String group;
        public final List<Quest> quests = new ArrayList<>();
        public final List<Image> images = new ArrayList<>();
        public final List<Link> links = new ArrayList<>();

        public Chapter(String key) {
            this.key = key;
        }
    }

    /**
     * A quest as a book knows it.
     */
    public static final class Quest {
        public final String key;
        public String title;
        public String subtitle;
        public final List<String> description = new ArrayList<>();
        public final List<Quest> dependencies = new ArrayList<>();
        /**
         * Holds the same Quest object that appears in some chapter's list, not a key.
         */
        public Quest mainDependency;
        public String icon;
        public double x;
        public double y;
        public double size;
        public String shape;
        public int xp;
        public int xpLevels;
        public String rewardItem;
        public int rewardCount;
        public boolean optional;
        public boolean hideDependencyLines;
        public final List<Task> tasks = new ArrayList<>();
        /**
         * Not read by BookGlow or Rails.
         */
        public final Map<String, List<String>> visuals = new HashMap<>();
        public int tier;
        public String section = "";
        /** Set by {@link Rails} on the quest whose dependency line a rail carries. */
        public boolean railHead;

        /**
         * A non-null item also adds an item task for it. For a quest without that task, use
         * about().
         */
        public Quest(String key, String item) {
            this(key, item, true);
        }

        /** A quest without an item and without an item task. */
        public static Quest of(String key) {
            return new Quest(key, null);
        }

        /**
         * A quest that is only ABOUT the item – without the item task.
         *
         * @param mainItem the represented item
         */
        public static Quest about(String key, String mainItem) {
            return new Quest(key, mainItem, false);
        }

        /**
         * The item task is added only when both addTask is set and the item is non-null. So of()
         * and about() start with no tasks.
         */
        private Quest(String key, String item, boolean addTask) {
            this.key = key;
            this.item = item;
            if (addTask && item != null) tasks.add(Task.item(item));
        }

        /**
         * The key for the alphabetical ordering among equals: the item, not the id.
         * For a quest without its own item ({@link #of}) the id stays.
         */
        public String sortKey() {
            // Example: a quest keyed "q7" for "minecraft:stone" sorts as "minecraft:stone".
            return item != null ? item : key;
        }

        @Override
        public String toString() {
            return item != null ? item : key;
        }

        /** The quest's item – null for {@link #of}. */
        public final String item;
    }

    /**
     * A picture placed on a chapter.
     */
    public static final class Image {
        public final String texture;
        /** Position and size in quest coordinates. */
        public final double x, y, width, height;
        public int alpha = 255;
        /** Draw order; negative values lie below the quests. */
        public int order;

        /**
         * All bits set; as an int this reads -1.
         */
        public int color = 0xFFFFFFFF;
        /** Degrees. */
        public double rotation;

        public Image(String texture, double x, double y, double width, double height) {
            this.texture = texture;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A quest shown in a chapter at its own position.
     */
    public static final class Link {
        public final Quest quest;
        public final double x;
        public final double y;
        public String shape;
        /** Diameter in quest widths; 0 means the default size. */
        public double size;

        /**
         * Keeps the quest object itself, so the link follows later edits to it. BookGlow treats
         * the link position as its own obstacle.
         */
        public Link(Quest quest, double x, double y) {
            this.quest = quest;
            this.x = x;
            this.y = y;
        }
    }

    /** A task of a quest. */
    public static final class Task {
        public final TaskKind kind;
        /** Item ID or other identification. */
        public final String target;
        /**
         * Defaults to one unit of the target.
         */
        public long count = 1;
        /** Own icon instead of the one inferred from {@link #target}. */
        public String icon;
        /** Item components, keyed by component id. */
        public Map<String, Object> components;

        public Task(TaskKind kind, String target) {
            this.kind = kind;
            this.target = target;
        }

        public static Task item(String id) {
            return new Task(TaskKind.ITEM, id);
        }

        /** An item task for a potion of the given id. */
        public static Task potion(String potionId) {
            // Every potion task has this same target. The potion is told apart only by its
            // components, so toString gives "item:minecraft:potion" for all of them.
            Task t = new Task(TaskKind.ITEM, "minecraft:potion");
            Map<String, Object> contents = new LinkedHashMap<>();
            contents.put("potion", potionId);
            t.components = new LinkedHashMap<>();
            t.components.put("minecraft:potion_contents", contents);
            return t;
        }

        /** The potion ID if the task represents a potion, otherwise {@code null}. */
        public String potionId() {
            // Null when there are no components or the potion entry is not a map. The cast assumes
            // the stored "potion" value is a String, as potion() stores it.
            Object c = components == null ? null : components.get("minecraft:potion_contents");
            return c instanceof Map ? (String) ((Map<?, ?>) c).get("potion") : null;
        }

        @Override
        public String toString() {
            // Example: an OBSERVE_ENTITY task reads "observe_entity:" plus its target.
            return kind.name().toLowerCase() + ":" + target;
        }
    }

    /**
     * The task types a book can hold.
     */
    public enum TaskKind {
        ITEM,

        ADVANCEMENT,

        KILL,

        OBSERVE_ENTITY,

        BIOME,

        STRUCTURE,

        DIMENSION,

        CHECKMARK
    }
}

/*
 * Runs the mod's in-game jobs through standin.Game, typing commands as a player and reading the
 * game's output lines, the quest files and the settings file. play starts a game with the mod's
 * classes folder and an instance, says types a line and waits for an answer, because jobs reply
 * later from their own thread. field reaches static fields of the mod's classes as loaded inside
 * that game. Every game must be closed, which the try/finally blocks do, and some tests start
 * several games in turn on the same instance to see what one start leaves for the next.
 */
package dev.evtetro.platform;

import dev.evtetro.Config;
import dev.evtetro.TestPack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod's in-game jobs, typed as a player would in the stand-in game (stubs/standin). Each game
 * loads the mod afresh in a class loader of its own, from the build's classes folder (which holds
 * the stand-in too), so the tests reach the mod only through what the player types and the files
 * on disk, or through {@link Game#loader()} for the mod's own copies of its classes.
 */
class InGameTest {

    @TempDir
    Path dir;

    /** The build's classes folder: the mod, with fabric.mod.json, where the stand-in game finds it. */
    private static final Path MOD = location(Bootstrap.class);

    private static Path location(Class<?> c) {
        try {
            // Going through a URI turns escaped characters in the location, such as spaces, back
            // into a usable path. Checked exceptions are wrapped so the lookup can run in a static
            // field initializer.
            return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in game on the instance: the mod is loaded and the world started. */
    private static Game play(Path instance, String... how) throws Exception {
        // The extra options come first, then the mod and the instance; for example, play(inst,
        // "--server", "--op") starts the game with --server --op --mod <classes> <instance>.
        List<String> args = new ArrayList<>(List.of(how));
        args.addAll(List.of("--mod", MOD.toString(), instance.toString()));
        return Game.start(args.toArray(String[]::new));
    }

    /** Types a line and waits for a line holding the text; jobs answer later, from their own thread. */
    private static void says(Game g, String line, String text) throws Exception {
        g.type(line);
        // The failure message is built only when the wait fails, and then lists every line the
        // game printed so far.
        assertNotNull(g.await(text, 10), () -> "No \"" + text + "\" after " + line + ":\n" + String.join("\n", g.lines()));
    }

    private static Path quests(Path instance) {
        return instance.resolve("config/ftbquests/quests");
    }

    /** The chapter files' names, sorted. */
    private static List<String> chapters(Path instance) {
        // try-with-resources closes the directory stream that Files.list opens.
        try (var files = Files.list(quests(instance).resolve("chapters"))) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Config config(Path instance) {
        // The settings file is read fresh on every call, so assertions see what the game has just
        // written.
        return Config.load(instance.resolve("config/evtetro.json"));
    }

    private static Path world(Path instance) {
        return instance.resolve("saves/world");
    }

    private static String read(Path file) throws Exception {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** A field of the mod's own copy of a class in this game. */
    private static Field field(Game g, String cls, String name) throws Exception {
        // Loading through g.loader() gives the game's own copy of the class; the test's class of
        // the same name is a different class, and changing its field would not reach the game.
        // Passing true runs the class's static initializers first.
        Field f = Class.forName(cls, true, g.loader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // -- the jobs -----------------------------------------------------------------------------

    @Test
    void bookIsWrittenAtWorldStartAndStatusTellsIt() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            // The .evtetro.json marker in the quest folder shows the book was written when the
            // world started.
            assertTrue(Files.isRegularFile(quests(inst).resolve(".evtetro.json")));
            assertTrue(Files.isRegularFile(quests(inst).resolve("chapters/alpha.snbt")));
            says(g, "/evtetro", "Quest book: made by Evtetro.");
            says(g, "/evtetro status", "[Settings -> /evtetro settings]");
        } finally {
            g.close();
        }
        // The first start saved the settings, so the next start finds the same inputs and leaves
        // the book alone.
        String marker = read(quests(inst).resolve(".evtetro.json"));
        play(inst).close();
        assertEquals(marker, read(quests(inst).resolve(".evtetro.json")));
    }

    @Test
    void fillGapsAsksAfterJoiningThenFillsAndUndoes() throws Exception {
        Path inst = TestPack.instance(dir);
        TestPack.packBook(inst);
        Game g = play(inst);
        try {
            // Typing "join" makes the player join, which triggers the offer to fill gaps in the
            // pack's own book.
            says(g, "join", "doesn't cover some of your mods, like Beta Foods. Evtetro can add chapters for them. "
                    + "[Fill the gaps -> /evtetro fillgaps] [No thanks -> /evtetro fillgaps no]");
            says(g, "/evtetro", "Mods the book doesn't cover: Beta Foods. [Fill the gaps -> /evtetro fillgaps]");
            says(g, "/evtetro fillgaps", "Add chapters for Beta Foods in this world?");
            says(g, "/evtetro fillgaps cancel", "OK, nothing was changed.");
            says(g, "/evtetro fillgaps no", "OK, not in this world.");
            // "no" is stored for this world only, as FALSE in WorldChoice.
            assertEquals(Boolean.FALSE, WorldChoice.read(world(inst)));

            // Confirming records TRUE for the world, writes the chapters, and makes the game
            // reload its quests.
            says(g, "/evtetro fillgaps confirm", "Done! Added chapters for Beta Foods. Open your quest book to see them.");
            assertEquals(Boolean.TRUE, WorldChoice.read(world(inst)));
            assertTrue(chapters(inst).size() > 1, () -> "chapters: " + chapters(inst));
            assertTrue(g.lines().contains("[game] ftbquests: reloaded the quests"));
            says(g, "/evtetro status", "Chapters Evtetro added for: Beta Foods. [Undo -> /evtetro fillgaps undo]");
            says(g, "/evtetro fillgaps", "already covers every mod Evtetro has quests for, so there's nothing to add.");

            says(g, "/evtetro fillgaps undo", "Done! The chapters Evtetro added are gone");
            assertEquals(Boolean.FALSE, WorldChoice.read(world(inst)));
            // Undo takes the world's answer back to FALSE and leaves only the pack's chapter.
            assertEquals(List.of("alpha_tools.snbt"), chapters(inst));
            says(g, "/evtetro fillgaps never", "OK, Evtetro won't ask again in any world.");
            // "never" is stored in the instance's settings file rather than per world, so every
            // world stops asking.
            assertEquals("no", config(inst).fillGaps);
        } finally {
            g.close();
        }
    }

    @Test
    void settingsListChangeAndModsPages() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            says(g, "/evtetro settings", "Quest order: [Step by step -> /evtetro settings order step] [Any order -> /evtetro settings order any]");
            says(g, "/evtetro settings order any", "Done! Quest order: Any order.");
            // "Any order" is stored as progressionMode "flexible"; choosing it a second time
            // reports that nothing changed.
            assertEquals("flexible", config(inst).progressionMode);
            says(g, "/evtetro settings order any", "Quest order is already: Any order.");

            says(g, "/evtetro settings mods", "Beta Foods [Remove -> /evtetro settings remove beta]");
            says(g, "/evtetro settings remove beta", "Done! Beta Foods is out of the quest book.");
            // Removing a mod adds its id to excludeMods and deletes its chapter file; bringing it
            // back empties the list again.
            assertEquals(List.of("beta"), config(inst).excludeMods);
            assertFalse(Files.exists(quests(inst).resolve("chapters/beta.snbt")));
            says(g, "/evtetro settings mods", "Beta Foods [Bring back -> /evtetro settings bringback beta]");
            says(g, "/evtetro settings bringback beta", "Done! Beta Foods is back in the quest book.");
            assertEquals(List.of(), config(inst).excludeMods);
        } finally {
            g.close();
        }
    }

    @Test
    void themeForEveryoneCustomColoursAndJustForMe() throws Exception {
        Path inst = TestPack.instance(dir);
        // The look is written into this chapter file, which is what the assertions below read.
        Path note = quests(inst).resolve("chapters/evtetro_look.snbt");
        Game g = play(inst);
        try {
            says(g, "/evtetro theme", "[Deep Sea -> /evtetro theme ocean]");
            // One player alone: the look is everyone's, and other moving pictures rewrite the book.
            says(g, "/evtetro theme ocean", "Done! The book's look: Deep Sea.");
            assertTrue(read(note).contains("evtetro:look/all/ocean"));
            says(g, "/evtetro theme custom page #3A6EA5", "The custom look's page colour is now #3A6EA5.");
            // The hex text is stored as the number 0x3A6EA5, and a colour name such as "blue" is
            // rejected.
            assertEquals(0x3A6EA5, config(inst).customTheme.page());
            says(g, "/evtetro theme custom page blue", "blue isn't a colour.");

            // Opened to LAN the game is shared, so a look asks who should see it.
            g.type("lan");
            says(g, "/evtetro theme frost", "Who should see Frost: everyone, or just you? "
                    + "[For everyone -> /evtetro theme everyone frost] [Just for me -> /evtetro theme me frost]");
            says(g, "/evtetro theme me frost", "Only you see the new colours and lines.");
            // A look meant for one player is stored under a 36-character id made of hex digits and
            // dashes.
            assertTrue(read(note).matches("(?s).*\"evtetro:look/player/[0-9a-f-]{36}/frost\".*"));
            // "same" removes that player's own entry, so the shared look applies to them again.
            says(g, "/evtetro theme me same", "You see the same look as everyone again.");
            assertFalse(read(note).contains("evtetro:look/player/"));
        } finally {
            g.close();
        }
    }

    @Test
    void rebuildOneModOfAnEditedBook() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            // Move the chapter's last quest by hand.
            Path alpha = quests(inst).resolve("chapters/alpha.snbt");
            String s = read(alpha);
            // x is the index just after the last "\tx: ". Everything from there up to the next 'd'
            // is replaced with 99.0, so a line such as "\tx: 3.5d" becomes "\tx: 99.0d".
            int x = s.lastIndexOf("\tx: ") + 4;
            Files.writeString(alpha, s.substring(0, x) + "99.0" + s.substring(s.indexOf('d', x)));

            says(g, "/evtetro", "edited by hand, so Evtetro leaves it as it is. A mod changed? Its chapters can be rebuilt on their own: "
                    + "[Rebuild a mod -> /evtetro rebuild]");
            says(g, "/evtetro rebuild", "Alpha Tools [Rebuild -> /evtetro rebuild alpha]");
            says(g, "/evtetro rebuild alpha", "Rebuild the chapters of Alpha Tools? ");
            says(g, "/evtetro rebuild alpha confirm", "Done! The chapters of Alpha Tools are rebuilt");
            // The rebuild writes the generated position back, and the book then counts as made by
            // Evtetro again.
            assertFalse(read(alpha).contains("x: 99.0d"));
            says(g, "/evtetro", "Quest book: made by Evtetro.");
        } finally {
            g.close();
        }
    }

    @Test
    void logosOffTakesBothOut() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            says(g, "/evtetro logos", "Logos are on: ");
            says(g, "/evtetro logos off", "Done! The logos are gone from the quest book.");
            // Turning logos off clears both modLogos and pageLogo.
            assertFalse(config(inst).modLogos || config(inst).pageLogo);
            says(g, "/evtetro logos off", "Logos are already off.");
        } finally {
            g.close();
        }
    }

    @Test
    void picturesForThisWorldAndTheLanWarning() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            says(g, "/evtetro pictures", "Quests in this world show recipes as pictures. [Use words -> /evtetro pictures words]");
            says(g, "/evtetro pictures words", "Done! Quests in this world now write recipes in words, for everyone.");
            // "words" is stored for this world as FALSE in WorldChoice.pictures.
            assertEquals(Boolean.FALSE, WorldChoice.pictures(world(inst)));
            says(g, "/evtetro pictures words", "Quests in this world already write recipes in words.");

            // A book that shows a picture: opening the world to LAN warns everyone.
            Files.writeString(quests(inst).resolve("chapters/pictured.snbt"), "{ image: \"evtetro:pictures/alpha/gear.png\" }");
            says(g, "lan", "Your world is open to LAN. ");
            // The buttons arrive as a separate line after the warning, so they are waited for on
            // their own.
            assertNotNull(g.await("[Use words in this world -> /evtetro pictures words] [Keep pictures -> /evtetro pictures keep]", 1));
            says(g, "/evtetro pictures keep", "OK, recipes stay as pictures.");
        } finally {
            g.close();
        }
    }

    @Test
    void dedicatedServerAnswersOperatorsOnly() throws Exception {
        Path inst = TestPack.instance(dir);
        // On a dedicated server, a player who isn't an operator doesn't get the command at all,
        // and no line tagged [Evtetro] appears.
        Game g = play(inst, "--server");
        try {
            List<String> seen = g.type("/evtetro");
            assertTrue(seen.stream().anyMatch(l -> l.contains("Unknown or incomplete command")), seen::toString);
            assertTrue(seen.stream().noneMatch(l -> l.contains("[Evtetro]")), seen::toString);
        } finally {
            g.close();
        }
        // A second game on the same instance, this time with --op, does answer the command.
        g = play(inst, "--server", "--op");
        try {
            says(g, "/evtetro", "Quest book: made by Evtetro.");
            says(g, "/evtetro pictures", "On a server, quests always write recipes in words");
        } finally {
            g.close();
        }
    }

    // -- the rules the jobs rest on -----------------------------------------------------------

    @Test
    void bigBookIsNotReloadedAndTheSizeNoteFollows() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            // Setting WARN to 1 in the game's own BookSize class makes any book count as too big
            // for what Minecraft can send.
            field(g, "dev.evtetro.export.BookSize", "WARN").setLong(null, 1);
            // A book over that size is not reloaded in the game, so the reply tells the player to
            // leave and come back, and a size note follows.
            says(g, "/evtetro logos off", "Done! The logos are gone from the quest book. Leave the world and come back to see it.");
            assertNotNull(g.await("Heads-up: the quest book is now bigger than Minecraft can send", 1));
            assertFalse(g.lines().contains("[game] ftbquests: reloaded the quests"));
            // With the size note pending, status also offers its button for books that are too
            // big.
            says(g, "/evtetro", "[Get Packet Fixer -> https://www.curseforge.com/minecraft/mc-mods/packet-fixer]");
            // Checking the player's commands for that /evtetro also queued the note in chat, 5 s on.
            g.type("wait 0");
            // Waiting up to 7 leaves room past the note's 5 s delay.
            assertNotNull(g.await("Heads-up: ", 7));
        } finally {
            g.close();
        }
    }

    @Test
    void eachWorldStartsWithItsOwnAnswerToTheGaps() throws Exception {
        Path inst = TestPack.instance(dir);
        TestPack.packBook(inst);
        Game g = play(inst);
        try {
            says(g, "/evtetro fillgaps confirm", "Done! Added chapters for Beta Foods.");
        } finally {
            g.close();
        }
        // The chapter list is taken while the world that said yes is still in place, to compare
        // with later.
        List<String> filled = chapters(inst);
        // A new world hasn't answered, so it starts with the pack's book as the pack made it.
        Files.move(world(inst), inst.resolve("saves/said-yes"));
        play(inst).close();
        // That start puts back the pack's book as the pack made it, without the added chapters.
        assertEquals(List.of("alpha_tools.snbt"), chapters(inst));
        // Back in the world that said yes, the chapters are back.
        Files.move(world(inst), inst.resolve("saves/new"));
        Files.move(inst.resolve("saves/said-yes"), world(inst));
        // Starting the world that said yes adds its chapters again, giving the same list as
        // before.
        play(inst).close();
        assertEquals(filled, chapters(inst));
    }

    @Test
    void rebuildIsRefusedWithoutAnEditedBookOfItsOwn() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            // A book that has not been edited needs no rebuild, so the command declines.
            says(g, "/evtetro rebuild", "This quest book hasn't been edited, so Evtetro already keeps every chapter of it up to date.");
            // Moving the quest folder away leaves no book, and the rebuild says so.
            Files.move(quests(inst), inst.resolve("quests-away"));
            says(g, "/evtetro rebuild alpha", "There's no quest book here yet, so there's nothing to rebuild.");
            TestPack.packBook(inst);
            // For a pack's own book the rebuild is refused, even with confirm.
            says(g, "/evtetro rebuild alpha confirm", "This quest book is the pack's own, so Evtetro doesn't rebuild its chapters.");
        } finally {
            g.close();
        }
    }

    @Test
    void oneJobAtATimeAndSettingsComeBackWhenTheRewriteFails() throws Exception {
        Path inst = TestPack.instance(dir);
        Game g = play(inst);
        try {
            String before = read(inst.resolve("config/evtetro.json"));
            CountDownLatch hold = new CountDownLatch(1);
            // The game's rebuilder is swapped for one that waits on the latch and then fails, so
            // the first job is still running when the second command arrives.
            field(g, "dev.evtetro.platform.Commands", "rebuilder").set(null, (Supplier<Object>) () -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("disk full");
            });
            says(g, "/evtetro settings order any", "Rewriting the quest book.");
            // While one job runs, any other job is turned away.
            says(g, "/evtetro logos off", "Evtetro is busy with the quest book. Try again in a moment.");
            // Releasing the latch lets the rewrite fail, and the settings file goes back to its
            // content from before "order any".
            hold.countDown();
            assertNotNull(g.await("Couldn't rewrite the quest book: java.lang.IllegalStateException: disk full Nothing was changed.", 5));
            assertEquals(before, read(inst.resolve("config/evtetro.json")));
        } finally {
            g.close();
        }
    }
}

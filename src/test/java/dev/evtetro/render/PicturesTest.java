/*
 * Checks that Pictures draws item icons from models and textures held only in memory. The json and
 * png helpers put assets into one PackData. Pictures.createIn then draws into the temporary
 * folder, and picture reads each drawn file back by the name in the returned tag. The assertions
 * look only at which colours appear and in which row, so they do not depend on the exact layout.
 */
package dev.evtetro.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evtetro.scan.PackData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntPredicate;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PicturesTest {

    /**
     * Opaque ARGB colours, each different from the others, so a matching pixel shows which texture
     * it came from.
     */
    private static final int RED = 0xFFE01010, BLUE = 0xFF1010E0, GREEN = 0xFF30C030, WHITE = 0xFFFFFFFF;

    @TempDir
    Path tmp;

    private final PackData data = new PackData();

    @Test
    void picturesDrawFlatAndBlockItemsFromThePackAndPlaceholdersForTheRest() throws Exception {
        // Every block model below reaches this gui display entry through its chain of parents.
        json("minecraft/models/block/block.json",
                "{'display':{'gui':{'rotation':[30,225,0],'translation':[0,0,0],'scale':[0.625,0.625,0.625]}}}");
        var faces = new StringBuilder();
        // Builds the six face entries joined by commas, each pointing at the #all texture variable
        // that box.json fills.
        for (var d : new String[]{"down", "up", "north", "south", "west", "east"})
            faces.append(faces.length() == 0 ? "" : ",").append("'").append(d).append("':{'texture':'#all'}");
        json("minecraft/models/block/cube_all.json",
                "{'parent':'block/block','elements':[{'from':[0,0,0],'to':[16,16,16],'faces':{" + faces + "}}]}");
        json("minecraft/models/item/generated.json", "{'parent':'builtin/generated'}");
        json("test/models/item/gem.json", "{'parent':'item/generated','textures':{'layer0':'test:item/gem'}}");
        png("test/textures/item/gem.png", RED, BLUE);
        // The item model only names a block model, so the box is reached through the chain box,
        // then cube_all, then block.
        json("test/models/item/box.json", "{'parent':'test:block/box'}");
        json("test/models/block/box.json", "{'parent':'block/cube_all','textures':{'all':'test:block/box'}}");
        png("test/textures/block/box.png", GREEN, GREEN);
        // A model whose texture is missing cannot really be drawn.
        json("test/models/item/cracked.json", "{'parent':'item/generated','textures':{'layer0':'test:item/gone'}}");
        json("minecraft/models/item/potion.json",
                "{'parent':'item/generated','textures':{'layer0':'item/potion_overlay'}}");
        // Alpha 0 on the bottom half leaves that half fully transparent.
        png("minecraft/textures/item/potion_overlay.png", WHITE, 0);

        var pictures = Pictures.createIn(tmp, data, null);
        // A list keeps only the items that can be drawn: the gem and the box.
        var strip = pictures.strip("list", List.of("test:gem", "test:box", "test:cracked", "test:unknown"));
        // The tag counts only the two drawable items; the file on disk is SCALE times wider, as
        // picture checks.
        assertTrue(strip.contains(" width:46 height:28 "), strip);
        var list = picture(strip);
        // The gem's pixels come from its texture, right way up.
        assertTrue(firstRow(list, p -> p == RED) >= 0);
        // RED is the top half of gem.png, so RED first showing in a higher row than BLUE proves
        // the texture was not flipped.
        assertTrue(firstRow(list, p -> p == RED) < firstRow(list, p -> p == BLUE));
        // The box is a lit cube: its top at full light, its sides darker.
        assertTrue(firstRow(list, p -> p == GREEN) >= 0);
        // (p >> 8 & 255) is green and (p >> 16 & 255) is red. GREEN has red 48 and green 192, and
        // darkened to half it has 24 and 96, still green above twice red, so this finds a shaded
        // side that is not pure GREEN.
        assertTrue(firstRow(list, p -> p != GREEN && (p >> 8 & 255) > 2 * (p >> 16 & 255)) >= 0);

        // The potion flasks take their colour from the id's tint; the brewing stand, which has no
        // model here, gets the grey placeholder.
        var brew = picture(pictures.brew("test:gem", "minecraft:awkward", "minecraft:thick"));
        // potionColor gives RGB without alpha, so the opaque alpha byte is added before comparing.
        assertTrue(firstRow(brew, p -> p == (0xFF000000 | pictures.potionColor("minecraft:thick"))) >= 0);
        assertTrue(firstRow(brew, p -> p == 0xFFA8A8A8) >= 0);
        assertTrue(firstRow(brew, p -> p == RED) >= 0);
        // The bundled page logo ships with the code.
        assertTrue(pictures.pageLogo() != null);
        pictures.close();
    }

    /** The picture a tag names, read back from the folder. */
    private BufferedImage picture(String tag) throws Exception {
        // The file name lies between RESOURCE_PREFIX and " width:"; for PREFIX + "a.png width:46
        // height:28 " it gives "a.png".
        var file = tag.substring(tag.indexOf(Pictures.RESOURCE_PREFIX) + Pictures.RESOURCE_PREFIX.length(),
                tag.indexOf(" width:"));
        var img = ImageIO.read(tmp.resolve(file).toFile());
        // Drawn at twice the size the tag gives.
        assertEquals(Integer.parseInt(tag.replaceAll(".* width:(\\d+) .*", "$1")) * Pictures.SCALE, img.getWidth());
        return img;
    }

    /** The first row holding a pixel that matches, or -1. */
    private static int firstRow(BufferedImage img, IntPredicate match) {
        // Scans row by row, left to right, so the result is the topmost matching row.
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (match.test(img.getRGB(x, y))) return y;
        return -1;
    }

    private void json(String path, String text) {
        // The helpers' paths leave out the "assets/" prefix that every key in data.assets carries.
        data.assets.put("assets/" + path, PackData.Asset.ofBytes(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A 16x16 texture: the top half one colour, the bottom half another. */
    private void png(String path, int top, int bottom) throws Exception {
        // ARGB type, so a colour of 0 stays transparent instead of turning black.
        var img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.setRGB(x, y, y < 8 ? top : bottom);
        var out = new ByteArrayOutputStream();
        // Stored as encoded PNG bytes, the same form json uses for text.
        ImageIO.write(img, "png", out);
        data.assets.put("assets/" + path, PackData.Asset.ofBytes(out.toByteArray()));
    }
}

/*
 * Resolves indexed asset paths to raw bytes, parsed JSON maps, or the first frame of an image as a
 * Canvas, caching results per instance. read takes bytes held in memory, a loose file, or an
 * archive entry, in that order. Each archive's ZipFile is opened once, kept in open, and released
 * only by close. json and image both go through read and also cache failures, so a path that
 * cannot be used is read only once.
 */
package dev.evtetro.render;

import dev.evtetro.scan.PackData;
import dev.evtetro.util.Json;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** Lookup over the scanned asset index: JSON parse + textures, zip-backed or loose. */
final class Assets implements AutoCloseable {
  private final Map<String, PackData.Asset> index;
  /**
   * These archive handles stay open between reads until close is called.
   */
  private final Map<Path, ZipFile> open = new HashMap<>();
  private final Map<String, Object> jsonCache = new HashMap<>();
  private final Map<String, Canvas> imageCache = new HashMap<>();
  /**
   * A sentinel marks a path that was tried and failed, because HashMap.get also returns null for a
   * path that was never tried.
   */
  private static final Object MISSING = new Object();

  Assets(Map<String, PackData.Asset> index) {
    this.index = index;
  }

  boolean has(String path) {
    return index.containsKey(path);
  }

  byte[] read(String path) {
    PackData.Asset a = index.get(path);
    if (a == null) {
      return null;
    }
    try {
      if (a.bytes != null) {
        return a.bytes;
      }
      if (a.file != null) {
        return Files.readAllBytes(a.file);
      }
      ZipFile zip = open.get(a.archive);
      if (zip == null) {
        zip = new ZipFile(a.archive.toFile());
        open.put(a.archive, zip);
      }
      ZipEntry e = zip.getEntry(a.entry);
      if (e == null) {
        return null;
      }
      try (InputStream in = zip.getInputStream(e)) {
        return in.readAllBytes();
      }
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  Map<String, Object> json(String path) {
    Object cached = jsonCache.get(path);
    if (cached == null) {
      byte[] b = read(path);
      Object parsed = b == null ? null
          : Json.tryParse(new String(b, StandardCharsets.UTF_8));
      // JSON that parses but is not an object, such as an array, is cached as missing too.
      cached = (parsed instanceof Map) ? parsed : MISSING;
      jsonCache.put(path, cached);
    }
    return cached == MISSING ? null : Json.asMap(cached);
  }

  /** First frame of a (possibly animated/striped) texture, cached; null if broken/missing. */
  Canvas image(String path) {
    // containsKey is used instead of a null test because failed loads are stored as null values.
    if (imageCache.containsKey(path)) {
      return imageCache.get(path);
    }
    Canvas out = null;
    byte[] b = read(path);
    if (b != null) {
      try {
        BufferedImage raw = ImageIO.read(new ByteArrayInputStream(b));
        // ImageIO.read returns null when no reader handles the data, and images with zero width or
        // height are also treated as missing.
        if (raw != null && raw.getWidth() > 0 && raw.getHeight() > 0) {
          out = Canvas.of(raw).firstFrame();
        }
      } catch (IOException | RuntimeException e) {
        out = null; // an unreadable image counts as missing
      }
    }
    imageCache.put(path, out);
    return out;
  }

  @Override
  public void close() {
    for (ZipFile z : open.values()) {
      try {
        z.close();
      } catch (IOException ignored) {
      }
    }
    // Clearing the map lets a later read reopen an archive rather than reuse a closed handle.
    open.clear();
  }
}

/*
 * Serializes a Canvas to PNG bytes through ImageIO, turning the checked IOException and a missing
 * PNG writer into unchecked exceptions.
 */
package dev.evtetro.render;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** PNG file bytes for a canvas. */
final class Png {
  private Png() {
  }

  /**
   * The canvas as a PNG file. The same pixels give the same bytes (the writer stores no time), so
   * an unchanged picture is not written again.
   */
  static byte[] encode(Canvas c) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // ImageIO.write reports a format with no writer by returning false rather than throwing.
      if (!ImageIO.write(c.toImage(), "png", out)) {
        throw new IllegalStateException("No PNG writer in this Java");
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }
}

/*
 * Stores pixels as packed ARGB ints in a row-major array and draws into them. blend is the single
 * alpha-aware write: draw, texture and triangle each sample a source canvas, tint the texel with
 * multiply, and hand it to blend, which drops points outside the canvas. fill instead overwrites
 * pixels with no blending. light builds the tint value that multiply takes.
 */
package dev.evtetro.render;

import java.awt.image.BufferedImage;

/** A mutable ARGB raster with the handful of operations the renderers need. */
final class Canvas {
  final int width;
  final int height;
  /**
   * Pixel (x, y) is at index y * width + x, and the array has width * height entries.
   */
  final int[] px;

  Canvas(int width, int height) {
    this.width = width;
    this.height = height;
    px = new int[width * height];
  }

  static Canvas of(BufferedImage img) {
    Canvas c = new Canvas(img.getWidth(), img.getHeight());
    // getRGB converts any image type to default ARGB ints, filling px row by row.
    img.getRGB(0, 0, c.width, c.height, c.px, 0, c.width);
    return c;
  }

  /** Pack striped/animated textures keep frames stacked; sample the first square only. */
  Canvas firstFrame() {
    // For example, a 16x64 texture becomes its top 16x16 square, while 16x24 is returned unchanged
    // because 24 is not a multiple of 16.
    if (height > width && height % width == 0) {
      Canvas c = new Canvas(width, width);
      // Rows are stored one after another, so the first width * width ints form the top square.
      System.arraycopy(px, 0, c.px, 0, width * width);
      return c;
    }
    // This returns the same instance, not a copy.
    return this;
  }

  BufferedImage toImage() {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 0, width, height, px, 0, width);
    return img;
  }

  int get(int x, int y) {
    // There is no bounds check here, so callers must pass coordinates inside the canvas.
    return px[y * width + x];
  }

  /** Source-over blend with straight alpha. */
  void blend(int x, int y, int argb) {
    if (x < 0 || y < 0 || x >= width || y >= height) {
      return;
    }
    // The unsigned shift keeps alpha in 0..255 even when the top bit of the colour is set.
    int sa = (argb >>> 24);
    if (sa == 0) {
      return;
    }
    int i = y * width + x;
    if (sa == 255) {
      px[i] = argb;
      return;
    }
    int d = px[i];
    int da = (d >>> 24);
    // For example, sa = 128 over an opaque pixel (da = 255) gives oa = 128 + 255 * 127 / 255 =
    // 255.
    int oa = sa + da * (255 - sa) / 255;
    if (oa == 0) {
      px[i] = 0;
      return;
    }
    // Each channel is weighted by its alpha and divided by the result alpha; white at sa = 128
    // over opaque black gives r = 255 * 128 / 255 / 255, which rounds down to 128.
    int r = ((argb >> 16 & 255) * sa + (d >> 16 & 255) * da * (255 - sa) / 255) / oa;
    int g = ((argb >> 8 & 255) * sa + (d >> 8 & 255) * da * (255 - sa) / 255) / oa;
    int b = ((argb & 255) * sa + (d & 255) * da * (255 - sa) / 255) / oa;
    px[i] = (oa << 24) | (r << 16) | (g << 8) | b;
  }

  void fill(int x, int y, int w, int h, int argb) {
    // The loop bounds clip the rectangle to the canvas, and a zero or negative w or h draws
    // nothing.
    for (int yy = Math.max(0, y); yy < Math.min(height, y + h); ++yy) {
      for (int xx = Math.max(0, x); xx < Math.min(width, x + w); ++xx) {
        px[yy * width + xx] = argb;
      }
    }
  }

  /** Nearest-neighbour blit of {@code src} scaled to (w, h), tinted (RGB multiply; -1 = none). */
  void draw(Canvas src, int x, int y, int w, int h, int mul) {
    for (int yy = 0; yy < h; ++yy) {
      // Integer division picks the nearest-lower source pixel; a 16-wide source drawn 32 wide
      // gives sx = xx / 2.
      int sy = yy * src.height / h;
      for (int xx = 0; xx < w; ++xx) {
        int sx = xx * src.width / w;
        blend(x + xx, y + yy, multiply(src.get(sx, sy), mul));
      }
    }
  }

  /**
   * Affine texture mapping: inverse of the (origin, along-u, along-v) parallelogram on the
   * canvas → the (uv-origin, uv-along-u, uv-along-v) parallelogram in texture space.
   */
  void texture(Canvas tex, double[] origin, double[] alongU, double[] alongV,
      double[] uvOrigin, double[] uvAlongU, double[] uvAlongV, int mul) {
    // a and b are the two edge vectors from origin, and det is the signed area of the
    // parallelogram they span.
    double ax = alongU[0] - origin[0], ay = alongU[1] - origin[1];
    double bx = alongV[0] - origin[0], by = alongV[1] - origin[1];
    double det = ax * by - ay * bx;
    // A near-zero area cannot be inverted, so a degenerate parallelogram draws nothing.
    if (Math.abs(det) < 1e-6) {
      return;
    }
    // The bounds cover all four corners, including the far corner alongU + alongV - origin.
    double minX = Math.min(Math.min(origin[0], alongU[0]), Math.min(alongV[0], alongU[0] + alongV[0] - origin[0]));
    double maxX = Math.max(Math.max(origin[0], alongU[0]), Math.max(alongV[0], alongU[0] + alongV[0] - origin[0]));
    double minY = Math.min(Math.min(origin[1], alongU[1]), Math.min(alongV[1], alongU[1] + alongV[1] - origin[1]));
    double maxY = Math.max(Math.max(origin[1], alongU[1]), Math.max(alongV[1], alongU[1] + alongV[1] - origin[1]));
    // Texture lookups are clamped to the UV parallelogram's bounds so sampling never bleeds
    // into neighbouring texels.
    double[] uvFar = {uvAlongU[0] + uvAlongV[0] - uvOrigin[0],
        uvAlongU[1] + uvAlongV[1] - uvOrigin[1]};
    double uMin = Math.min(Math.min(uvOrigin[0], uvAlongU[0]), Math.min(uvFar[0], uvAlongV[0]));
    double uMax = Math.max(Math.max(uvOrigin[0], uvAlongU[0]), Math.max(uvFar[0], uvAlongV[0]));
    double vMin = Math.min(Math.min(uvOrigin[1], uvAlongU[1]), Math.min(uvFar[1], uvAlongV[1]));
    double vMax = Math.max(Math.max(uvOrigin[1], uvAlongU[1]), Math.max(uvFar[1], uvAlongV[1]));
    int yFrom = Math.max(0, (int) Math.floor(minY));
    int yTo = Math.min(height - 1, (int) Math.ceil(maxY));
    int xFrom = Math.max(0, (int) Math.floor(minX));
    int xTo = Math.min(width - 1, (int) Math.ceil(maxX));
    for (int y = yFrom; y <= yTo; ++y) {
      for (int x = xFrom; x <= xTo; ++x) {
        double cx = x + 0.5 - origin[0], cy = y + 0.5 - origin[1];
        // Cramer's rule expresses the pixel centre as s·a + t·b. With origin (0,0), alongU (10,0)
        // and alongV (0,10), pixel (2,7) gives s = 0.25 and t = 0.75.
        double s = (cx * by - cy * bx) / det;
        double t = (ax * cy - ay * cx) / det;
        // Half-open ranges leave out pixel centres lying exactly on the far edges.
        if (s < 0 || s >= 1 || t < 0 || t >= 1) {
          continue;
        }
        double u = uvOrigin[0] + s * (uvAlongU[0] - uvOrigin[0]) + t * (uvAlongV[0] - uvOrigin[0]);
        double v = uvOrigin[1] + s * (uvAlongU[1] - uvOrigin[1]) + t * (uvAlongV[1] - uvOrigin[1]);
        // Subtracting 1e-6 keeps u = uMax on the last texel inside the range; with uMax = 16, u =
        // 16 maps to texel 15 rather than 16.
        int tu = clamp((int) Math.floor(clamp(u, uMin, uMax - 1e-6)), tex.width);
        int tv = clamp((int) Math.floor(clamp(v, vMin, vMax - 1e-6)), tex.height);
        blend(x, y, multiply(tex.get(tu, tv), mul));
      }
    }
  }

  /** Rasterize one projected triangle with barycentric UV interpolation. */
  void triangle(Canvas tex, double[] v0, double[] v1, double[] v2,
      double[] uv0, double[] uv1, double[] uv2, int mul) {
    // This is twice the triangle's signed area, and either winding works because each weight is
    // divided by it.
    double det = (v1[0] - v0[0]) * (v2[1] - v0[1]) - (v2[0] - v0[0]) * (v1[1] - v0[1]);
    if (Math.abs(det) < 1e-9) {
      return;
    }
    int yFrom = Math.max(0, (int) Math.floor(Math.min(v0[1], Math.min(v1[1], v2[1]))));
    int yTo = Math.min(height - 1, (int) Math.ceil(Math.max(v0[1], Math.max(v1[1], v2[1]))));
    int xFrom = Math.max(0, (int) Math.floor(Math.min(v0[0], Math.min(v1[0], v2[0]))));
    int xTo = Math.min(width - 1, (int) Math.ceil(Math.max(v0[0], Math.max(v1[0], v2[0]))));
    // The small negative tolerance still fills pixel centres that lie on an edge but come out
    // slightly negative through rounding.
    double eps = -1e-7;
    for (int y = yFrom; y <= yTo; ++y) {
      for (int x = xFrom; x <= xTo; ++x) {
        double cx = x + 0.5, cy = y + 0.5;
        // w1 and w2 are the barycentric weights of v1 and v2, and w0 makes all three sum to 1.
        double w1 = ((cx - v0[0]) * (v2[1] - v0[1]) - (v2[0] - v0[0]) * (cy - v0[1])) / det;
        double w2 = ((v1[0] - v0[0]) * (cy - v0[1]) - (cx - v0[0]) * (v1[1] - v0[1])) / det;
        double w0 = 1 - w1 - w2;
        if (w0 < eps || w1 < eps || w2 < eps) {
          continue;
        }
        double u = w0 * uv0[0] + w1 * uv1[0] + w2 * uv2[0];
        double v = w0 * uv0[1] + w1 * uv1[1] + w2 * uv2[1];
        // Unlike texture, UVs here are clamped only to the texture size, not to the triangle's UV
        // bounds.
        int tu = clamp((int) Math.floor(u), tex.width);
        int tv = clamp((int) Math.floor(v), tex.height);
        blend(x, y, multiply(tex.get(tu, tv), mul));
      }
    }
  }

  private static double clamp(double v, double lo, double hi) {
    return v < lo ? lo : Math.min(v, hi);
  }

  private static int clamp(int v, int size) {
    return v < 0 ? 0 : Math.min(v, size - 1);
  }

  /** Channel-wise multiply of two colours (alpha kept from {@code c}); -1 tint = no-op. */
  static int multiply(int c, int mul) {
    if (mul == -1) {
      return c;
    }
    // For example, a channel of 200 tinted by 128 gives 200 * 128 / 255 = 100.
    int r = (c >> 16 & 255) * (mul >> 16 & 255) / 255;
    int g = (c >> 8 & 255) * (mul >> 8 & 255) / 255;
    int b = (c & 255) * (mul & 255) / 255;
    return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
  }

  /**
   * Opaque multiply colour for a light level applied to a tint (-1 = white); -1 (no-op for
   * {@link #multiply}) when fully lit and untinted.
   */
  static int light(double level, int tint) {
    int r = tint == -1 ? 255 : (tint >> 16 & 255);
    int g = tint == -1 ? 255 : (tint >> 8 & 255);
    int b = tint == -1 ? 255 : (tint & 255);
    // 0xFFFFFFFF is the int -1, which multiply treats as no tint.
    if (level >= 0.999 && tint == -1) {
      return 0xFFFFFFFF;
    }
    // For example, level 0.5 with no tint rounds 127.5 to 128 in each channel, giving 0xFF808080.
    return 0xFF000000 | (int) Math.round(r * level) << 16 | (int) Math.round(g * level) << 8
        | (int) Math.round(b * level);
  }
}

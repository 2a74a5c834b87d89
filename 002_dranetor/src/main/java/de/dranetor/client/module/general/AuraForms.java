/*
 * Builds the geometric aura forms for styles 17 to 24 from flat coloured quads, all in one
 * Tessellator batch per call. draw picks a base RGB from the custom colour or the colour mode,
 * then builds the chosen form from four primitives: tilted rings, crossed rods, double-pyramid
 * gems and hexagon tiles. All four primitives go through quad, which applies the alpha given for
 * each piece.
 */
package de.dranetor.client.module.general;

import java.awt.Color;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

final class AuraForms {
  /**
   * Holds one style colour per form, read at index style - 17, so it covers exactly styles 17 to
   * 24.
   */
  private static final int[] COLORS = {0xFFC978, 0x70F5CA, 0x71BCFF, 0xF4A0F5,
    0x4DDBF5, 0xD1BEFF, 0xAC8EFF, 0xD996FF};

  static void draw(int style, float t, int own, int mode) {
    // These colours are plain RGB; quad later overwrites the top byte, which also strips the alpha
    // bits that HSBtoRGB sets. Mode 5 shifts a single hue for the whole form by 0.12 per second,
    // unlike Aura's per-index rainbow.
    int c = own >= 0 ? own : mode == 1 ? 0xFFC107 : mode == 2 ? 0x81D4FA : mode == 3 ? 0xB388FF
      : mode == 4 ? 0xFF5252 : mode == 5 ? Color.HSBtoRGB((t * .12F) % 1, .7F, 1) : mode == 6 ? COLORS[style - 17]
      : CosmeticView.accent();
    Tessellator tes = Tessellator.func_178181_a();
    WorldRenderer w = tes.func_178180_c();
    w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
    switch (style) {
      case 17:
        // Saturn: two rings around y = 1.02, tilted opposite ways and turning in opposite
        // directions, plus three gems 120° apart orbiting on a tilted ellipse.
        ring(w, .82, .018, 1.02, .42, t * .3, c, 190);
        ring(w, .68, .012, 1.02, -.38, -t * .24, c, 135);
        for (int i = 0; i < 3; i++) {
          double a = t * .6 + i * Math.PI * 2 / 3;
          gem(w, Math.cos(a) * .82, 1.02 + Math.sin(a) * .32, Math.sin(a) * .75, .06, .08, c, 220);
        }
        break;
      case 18:
        // Double helix: 32 steps, each climbing 0.06 and turning π/8, running from y = 0.12 to
        // 1.98, with a mirrored gem opposite each one. Every fourth step adds a faint rung between
        // the pair, eight rungs in all.
        for (int i = 0; i < 32; i++) {
          double a = i * Math.PI / 8 + t, y = .12 + i * .06;
          double x = Math.cos(a) * .64, z = Math.sin(a) * .64;
          gem(w, x, y, z, .035, .045, c, 210);
          gem(w, -x, y, -z, .035, .045, c, 210);
          if (i % 4 == 0)
            rod(w, x, y, z, -x, y, -z, .005, c, 65);
        }
        break;
      case 19:
        // Shield: two rows of eight hexagons. The upper row sits at y = 1.25 and is shifted by
        // π/8, half a slot, so the tiles interleave.
        for (int row = 0; row < 2; row++)
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4 + row * Math.PI / 8 + t * .12;
            hex(w, a, .55 + row * .7, c);
          }
        break;
      case 20:
        // Butterflies: nine of them spread over five heights by i % 5, each bobbing and flapping
        // with t. Each side has an upper wing and a dimmer lower wing, and a white rod forms the
        // body.
        for (int i = 0; i < 9; i++) {
          double a = i * Math.PI * 2 / 9 + t * .32;
          double x = Math.cos(a) * .68, z = Math.sin(a) * .68;
          double y = .23 + (i % 5) * .36 + .06 * Math.sin(t * 2 + i);
          double wing = .1 + .055 * Math.cos(t * 4 + i), fold = .07 * Math.sin(t * 4 + i);
          for (int side = -1; side <= 1; side += 2) {
            quad(w, x, y, z, x + side * wing, y + .13, z + fold, x + side * wing * 1.35, y + .03, z + fold, x, y - .025,
              z, c, 195);
            quad(w, x, y - .015, z, x + side * wing, y - .04, z + fold, x + side * wing * .7, y - .14, z + fold, x,
              y - .09, z, c, 145);
          }
          rod(w, x, y - .1, z, x, y + .08, z, .007, 0xFFFFFF, 190);
        }
        break;
      case 21:
        for (int i = 0; i < 3; i++) {
          // Waves: three rings a third of a cycle apart. As p runs from 0 to 1, a ring widens from
          // 0.43 to 0.83 and sinks from y = 1.89 to 0.14. Its alpha of 180·sin(pπ) fades it in and
          // out.
          double p = (t * .34 + i / 3.0) % 1.0;
          ring(w, .43 + p * .4, .014, .14 + (1 - p) * 1.75, 0, 0, c, (int) (180 * Math.sin(p * Math.PI)));
        }
        break;
      case 22:
        for (int i = 0; i < 7; i++) {
          double a = i * Math.PI * 2 / 7 + t * .15;
          gem(w, Math.cos(a) * .54, 2.06 + .04 * Math.sin(i), Math.sin(a) * .54, .19, .075, c, 80);
        }
        for (int i = 0; i < 4; i++) {
          double a = i * Math.PI / 2 + t * .16;
          for (int j = 0; j < 7; j++) {
            // r and r2 swap between 0.59 and 0.73 at each step while every rod climbs 0.25. The
            // rods therefore join end to end into a zigzag bolt under the flat, wide gems near y =
            // 2.06.
            double r = .66 + (j % 2 == 0 ? -.07 : .07), r2 = 1.32 - r;
            rod(w, Math.cos(a) * r, .18 + j * .25, Math.sin(a) * r, Math.cos(a) * r2, .43 + j * .25, Math.sin(a) * r2,
              .012, c, 150 + (int) (60 * Math.sin(t * 7 + i)));
          }
        }
        break;
      case 23:
        for (int i = 0; i < 12; i++) {
          // Even gems turn one way at 0.4 rad/s and odd gems the other way at 0.3, stacked on six
          // levels 0.31 apart.
          double a = i * Math.PI / 6 + t * (i % 2 == 0 ? .4 : -.3);
          gem(w, Math.cos(a) * .7, .22 + (i % 6) * .31 + .06 * Math.sin(t * 2 + i), Math.sin(a) * .7, .105, .18, c,
            180);
        }
        break;
      case 24:
        // Black hole: a wide near-black ring plus two bright rings on the same tilt. 18 gems
        // spiral inward from radius 0.95 to 0.47 and fade as p nears 1.
        ring(w, .51, .08, .95, .32, t * .15, 0x130B24, 190);
        ring(w, .68, .016, .95, .32, t * .15, c, 200);
        ring(w, .71, .007, .95, .32, t * .15, c, 85);
        for (int i = 0; i < 18; i++) {
          double p = (t * .23 + i / 18.0) % 1.0, a = i * Math.PI * .7 + t;
          double r = .95 - p * .48;
          gem(w, Math.cos(a) * r, .95 + (1 - p) * .65 * Math.sin(a), Math.sin(a) * r, .025, .035, c,
            (int) (190 * (1 - p)));
        }
        break;
    }
    tes.func_78381_a();
  }

  private static int alpha(int c, int a) {
    return Math.max(0, Math.min(255, a)) << 24 | c & 16777215;
  }

  private static void quad(WorldRenderer w, double x1, double y1, double z1, double x2, double y2, double z2,
                           double x3, double y3, double z3, double x4, double y4, double z4, int c, int a) {
    c = alpha(c, a);
    CosmeticModules.vertex(w, x1, y1, z1, c);
    CosmeticModules.vertex(w, x2, y2, z2, c);
    CosmeticModules.vertex(w, x3, y3, z3, c);
    CosmeticModules.vertex(w, x4, y4, z4, c);
  }

  /**
   * Draws a band of width 2·width around radius r in 96 segments. tilt rotates the circle about
   * the x axis, trading z for height by cos and sin of tilt, so a tilt of 0 lies flat at height y;
   * turn spins the band.
   */
  private static void ring(WorldRenderer w, double r, double width, double y, double tilt, double turn, int c, int a) {
    for (int i = 0; i < 96; i++) {
      double p = i * Math.PI / 48 + turn;
      double q = (i + 1) * Math.PI / 48 + turn;
      double co = Math.cos(tilt), si = Math.sin(tilt);
      quad(w, Math.cos(p) * (r - width), y + Math.sin(p) * (r - width) * si, Math.sin(p) * (r - width) * co,
        Math.cos(p) * (r + width), y + Math.sin(p) * (r + width) * si, Math.sin(p) * (r + width) * co,
        Math.cos(q) * (r + width), y + Math.sin(q) * (r + width) * si, Math.sin(q) * (r + width) * co,
        Math.cos(q) * (r - width), y + Math.sin(q) * (r - width) * si, Math.sin(q) * (r - width) * co, c, a);
    }
  }

  /**
   * Two crossed strips, one widened along x and one along z, both running between the two end
   * points.
   */
  private static void rod(WorldRenderer w, double x, double y, double z, double xx, double yy, double zz, double width,
                          int c, int a) {
    quad(w, x - width, y, z, x + width, y, z, xx + width, yy, zz, xx - width, yy, zz, c, a);
    quad(w, x, y, z - width, x, y, z + width, xx, yy, zz + width, xx, yy, zz - width, c, a);
  }

  /**
   * Double pyramid with four upper and four lower faces. Each face is a quad whose first and last
   * vertices coincide, so it renders as a triangle. The lower faces list their corners in reverse
   * order.
   */
  private static void gem(WorldRenderer w, double x, double y, double z, double r, double h, int c, int a) {
    for (int i = 0; i < 4; i++) {
      double p = i * Math.PI / 2, q = (i + 1) * Math.PI / 2;
      quad(w, x, y + h, z, x + Math.cos(p) * r, y, z + Math.sin(p) * r, x + Math.cos(q) * r, y, z + Math.sin(q) * r, x,
        y + h, z, c, a);
      quad(w, x, y - h, z, x + Math.cos(q) * r, y, z + Math.sin(q) * r, x + Math.cos(p) * r, y, z + Math.sin(p) * r, x,
        y - h, z, c, a);
    }
  }

  /**
   * Upright hexagon, tangent to the circle at radius 0.76. u and v step along the tangent with
   * half-width 0.25, and the vertical half-axis is 0.32. It is filled by a nearly transparent fan
   * at alpha 18 and outlined by rods at alpha 155.
   */
  private static void hex(WorldRenderer w, double angle, double y, int c) {
    double x = Math.cos(angle) * .76, z = Math.sin(angle) * .76;
    double dx = -Math.sin(angle), dz = Math.cos(angle);
    for (int i = 0; i < 6; i++) {
      double p = i * Math.PI / 3, q = (i + 1) * Math.PI / 3, u = Math.cos(p) * .25, v = Math.cos(q) * .25;
      double py = y + Math.sin(p) * .32, qy = y + Math.sin(q) * .32;
      quad(w, x, y, z, x + dx * u, py, z + dz * u, x + dx * v, qy, z + dz * v, x, y, z, c, 18);
      rod(w, x + dx * u, py, z + dz * u, x + dx * v, qy, z + dz * v, .006, c, 155);
    }
  }
}

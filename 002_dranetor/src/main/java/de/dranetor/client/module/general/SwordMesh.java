/*
 * Builds eight fixed knife meshes once, at class load, as flat arrays of four-corner faces. Each
 * face carries a material index, a baked brightness and a part id. Each static factory fills a
 * fresh Builder with primitives (blades, bevelled outlines, rings, rivets, lines), and the private
 * constructor freezes the Builder's face list. Nearly every primitive is emitted twice, at +z and
 * mirrored at -z, with the corner order reversed on the mirror. The corner order sets the normal
 * and therefore the brightness. Triangles are stored as quads whose fourth corner repeats the
 * third.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.List;

final class SwordMesh {
  /**
   * Centre of the finger ring that karambit and talon add with ring().
   */
  static final float RING_X = 0.035f;
  static final float RING_Y = -0.42f;
  /**
   * Material indices stored in Face.material, and the column order of every PALETTES row; the
   * primitives also pass them as bare numbers (2, 3, 4, 5, 6).
   */
  static final int BLADE = 0, EDGE = 1, METAL = 2, STEEL = 3, LEATHER = 4, GEM = 5, INLAY = 6;
  /**
   * Eight rows of seven values, all below 2^24, each row read by the material constants above.
   */
  static final int[][] PALETTES = {
    {7441564, 14215920, 10662844, 2437951, 1055267, 7198702, 5467259},
    {9267575, 15128028, 11641512, 3548979, 2364189, 15553919, 6439760},
    {7507330, 14149086, 10859431, 2439731, 1189663, 5885604, 4942173},
    {5594481, 12503514, 10003639, 2107190, 1120034, 11176926, 3423570},
    {10918520, 15393742, 12034934, 4603440, 2564633, 15186265, 7760463},
    {4741228, 13624821, 8690605, 1581873, 1120808, 15833677, 3426142},
    {8883867, 15264752, 11515584, 3416106, 2625560, 13587558, 6041921},
    {8947574, 15920088, 12954994, 3552812, 14734778, 14070638, 6511681}
  };
  /**
   * Built during static initialisation; the array order is crystal, ruby, emerald, obsidian, sun,
   * butterfly style 3, stiletto, talon, so eight meshes against eight palette rows.
   */
  static final SwordMesh[] ALL = {crystal(), ruby(), emerald(), obsidian(), sun(), butterfly(3), stiletto(), talon()};

  static final class Face {
    /**
     * Four corners flattened as x, y, z per corner; a triangle repeats its third corner here.
     */
    final float[] xyz = new float[12];
    final int material, part;
    /**
     * Between 0.66 and about 1.0, computed once in Builder.quad from the face normal.
     */
    final float light;

    /**
     * Reads exactly four rows of three values and narrows them to float.
     */
    Face(double[][] p, int material, float light, int part) {
      for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++) xyz[i * 3 + j] = (float)p[i][j];
      this.material = material;
      this.light = light;
      this.part = part;
    }
  }

  /**
   * Faces in the order the Builder added them.
   */
  final Face[] faces;

  private SwordMesh(Builder b) {
    faces = b.faces.toArray(new Face[b.faces.size()]);
  }

  /**
   * These five factories only pick a parameter: butterfly styles 0, 1 and 2, or karambit without
   * and with hook.
   */
  private static SwordMesh crystal() { return butterfly(0); }

  private static SwordMesh ruby() { return butterfly(1); }

  private static SwordMesh emerald() { return karambit(false); }

  private static SwordMesh obsidian() { return karambit(true); }

  private static SwordMesh sun() { return butterfly(2); }

  private static SwordMesh butterfly(int style) {
    Builder b = new Builder();
    // Each row is x, y and half-width; any style outside 0..2 takes the last profile, and every
    // profile ends in a zero-width tip.
    double[][] blade = style == 0 ? new double[][] {{0, -.080, .035}, {.007, .040, .055}, {.015, .320, .049},
        {.008, .490, .032}, {-.014, .620, 0}} : style == 1 ? new double[][] {{0, -.080, .035}, {.008, .015, .048},
            {.032, .280, .065}, {.046, .440, .049}, {.008, .620, 0}} : style == 2 ? new double[][] {{0, -.080, .035},
                {0, .035, .054}, {0, .310, .053}, {0, .480, .034}, {0, .620, 0}} : new double[][] {{0, -.080, .035},
                    {0, .040, .057}, {0, .390, .057}, {.018, .540, .039}, {.045, .620, 0}};
    // Squeezes y toward -0.105 by 0.52, so the tip at 0.620 moves to -0.105 + 0.725 * 0.52 =
    // 0.272; this must run before damascus, which samples the same scaled rows.
    for (double[] p : blade) p[1] = -.105 + (p[1] + .105) * .52;
    // blade and damascus get the same 0.016 thickness, so the engraving sits on the blade surface.
    b.blade(blade, .016);
    b.damascus(blade, .016);
    // Two handle halves at x = -0.045 and +0.045; every face added in one pass is tagged part 1
    // (left) or part 2 (right) through the Builder's part field.
    for (int side : new int[] {-1, 1}) {
      b.part = side < 0 ? 1 : 2;
      double x = side * .045;
      b.handle(new double[][] {{x - .029, -.080}, {x + .029, -.080}, {x + .028, -.400}, {x + .015, -.480},
          {x - .021, -.480}, {x - .031, -.390}}, .032);
      b.rivet(x, -.105, .017, .034);
      b.rivet(x, -.424, .009, .034);
      if (style == 0) for (int i = 0; i < 4; i++) b.slot(x, -.170 - i * .048, .011, .022, .033);
      if (style == 1) for (int i = 0; i < 9; i++) b.line(x - .015, -.160 - i * .025, x + .015, -.170 - i * .025,
          .002, .033, 3);
      if (style == 3) {
        b.slot(x, -.215, .012, .044, .033);
        b.slot(x, -.345, .012, .038, .033);
        for (int i = 0; i < 3; i++) b.line(x - .021, -.272 - i * .008, x + .021, -.272 - i * .008, .0015, .034, 5);
      }
      if (style == 2) {
        b.slot(x, -.250, .011, .095, .033);
        for (int i = 0; i < 4; i++) b.rivet(x, -.170 - i * .057, .006, .034);
      }
    }
    // Reset so the spacer panel below belongs to neither handle half.
    b.part = 0;
    b.panel(new double[][] {{-.031, -.090}, {.031, -.090}, {.028, -.067}, {-.028, -.067}}, .018, 3);
    return new SwordMesh(b);
  }

  private static SwordMesh karambit(boolean hook) {
    Builder b = new Builder();
    // A cubic Bezier sampled at 21 points (t from 0 to 1 in steps of 0.05), with control points
    // (0, -0.105), (0, 0.31 or 0.25), (-0.32, 0.42) and (cx, cy); the third column is the
    // half-width 0.035u + 0.055 sin(pi t).
    double[][] blade = new double[21][3];
    double cx = hook ? -.135 : -.220, cy = hook ? .015 : .120;
    for (int i = 0; i < blade.length; i++) {
      double t = i / 20D, u = 1 - t;
      blade[i][0] = 3 * u * t * t * -.32 + t * t * t * cx;
      blade[i][1] = u * u * u * -.105 + 3 * u * u * t * (hook ? .31 : .25) + 3 * u * t * t * .42 + t * t * t * cy;
      blade[i][2] = .035 * u + .055 * Math.sin(Math.PI * t);
    }
    // sin(pi) in floating point is not exactly zero, so the tip width is forced to 0 to make the
    // blade end in a point.
    blade[blade.length - 1][2] = 0;
    // The hook flag doubles as the serrated flag, which turns the inner strip on each side into
    // STEEL.
    b.curvedBlade(blade, .019, hook);
    b.bevel(new double[][] {{-.080, -.130}, {-.060, -.083}, {.028, -.105}, {.074, -.080}, {.090, -.115},
        {.046, -.159}, {0, -.165}}, .028, 2);
    b.handle(new double[][] {{-.034, -.150}, {.033, -.150}, {.047, -.200}, {.029, -.240}, {.040, -.280},
        {.025, -.320}, {.043, -.365}, {.017, -.385}, {-.025, -.370}, {-.042, -.315}, {-.029, -.270},
        {-.045, -.220}}, .033);
    for (int i = 0; i < 7; i++) b.line(-.025, -.205 - i * .019, .029, -.215 - i * .019, .0017, .034, 3);
    b.rivet(0, -.180, .010, .035);
    b.rivet(0, -.340, .010, .035);
    b.ring(RING_X, RING_Y, .060, .038, .025, 2);
    return new SwordMesh(b);
  }

  private static SwordMesh stiletto() {
    Builder b = new Builder();
    double[][] blade = {{0, -.080, .028}, {0, .005, .035}, {0, .300, .020}, {0, .460, 0}};
    b.blade(blade, .016);
    // Groove down the blade centre at z 0.0165, just above the 0.016 blade thickness.
    b.line(0, -.005, 0, .280, .003, .0165, 3);
    b.bevel(new double[][] {{-.082, -.120}, {-.086, -.090}, {-.035, -.085}, {.035, -.085}, {.086, -.090},
        {.082, -.120}}, .029, 2);
    b.handle(new double[][] {{-.031, -.120}, {.031, -.120}, {.034, -.220}, {.025, -.400}, {.018, -.480},
        {-.018, -.480}, {-.025, -.400}, {-.034, -.220}}, .032);
    b.rivet(0, -.175, .010, .034);
    b.rivet(0, -.390, .009, .034);
    for (int i = 0; i < 6; i++) b.line(-.019, -.235 - i * .020, .019, -.235 - i * .020, .0014, .034, 6);
    b.bevel(new double[][] {{-.021, -.451}, {.021, -.451}, {.018, -.480}, {-.018, -.480}}, .034, 2);
    return new SwordMesh(b);
  }

  private static SwordMesh talon() {
    Builder b = new Builder();
    // Same Bezier scheme as karambit, but with 25 samples and a wider belly (0.039u + 0.075 sin(pi
    // t)).
    double[][] blade = new double[25][3];
    for (int i = 0; i < blade.length; i++) {
      double t = i / 24D, u = 1 - t;
      blade[i][0] = 3 * u * t * t * -.290 + t * t * t * -.115;
      blade[i][1] = u * u * u * -.105 + 3 * u * u * t * .30 + 3 * u * t * t * .44 + t * t * t * .120;
      blade[i][2] = .039 * u + .075 * Math.sin(Math.PI * t);
    }
    blade[blade.length - 1][2] = 0;
    b.curvedBlade(blade, .022, false);
    b.bevel(new double[][] {{-.073, -.130}, {-.065, -.082}, {.035, -.100}, {.077, -.085}, {.089, -.120},
        {.035, -.160}, {-.025, -.160}}, .030, 2);
    b.handle(new double[][] {{-.036, -.150}, {.036, -.150}, {.047, -.200}, {.024, -.240}, {.043, -.280},
        {.025, -.320}, {.043, -.365}, {.015, -.387}, {-.029, -.370}, {-.044, -.310}, {-.030, -.260},
        {-.047, -.210}}, .034);
    for (int i = 0; i < 4; i++) b.line(-.025, -.216 - i * .035, .026, -.228 - i * .035, .002, .035, 3);
    b.rivet(0, -.183, .011, .036);
    b.rivet(0, -.350, .010, .036);
    b.ring(RING_X, RING_Y, .060, .038, .028, 2);
    return new SwordMesh(b);
  }

  /**
   * Collects faces in call order; part is stamped onto each face when it is created, so callers
   * set it before emitting.
   */
  private static final class Builder {
    final List<Face> faces = new ArrayList<>();
    int part;

    /**
     * The normal is (b-a)x(c-a). If a and b coincide or the three are collinear, it retries with
     * (c-a)x(d-a); a face still degenerate after that is dropped.
     */
    void quad(double[] a, double[] b, double[] c, double[] d, int type) {
      double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
      double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
      double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
      double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
      if (length < 1e-10) {
        ux = c[0] - a[0]; uy = c[1] - a[1]; uz = c[2] - a[2];
        vx = d[0] - a[0]; vy = d[1] - a[1]; vz = d[2] - a[2];
        nx = uy * vz - uz * vy; ny = uz * vx - ux * vz; nz = ux * vy - uy * vx;
        length = Math.sqrt(nx * nx + ny * ny + nz * nz);
      }
      if (length < 1e-10) return;
      // Brightness is 0.66 plus 0.34 times the clamped dot product with a nearly unit light
      // direction: a +z normal gives 0.66 + 0.34 * 0.73 = 0.908, and a -z normal gives 0.66.
      float light = (float)(0.66 + 0.34 * Math.max(0, (-0.38 * nx + 0.57 * ny + 0.73 * nz) / length));
      faces.add(new Face(new double[][] {a, b, c, d}, type, light, part));
    }

    /**
     * Repeating c keeps every stored face at four corners; the fallback normal in quad then still
     * uses (c-a).
     */
    void tri(double[] a, double[] b, double[] c, int type) { quad(a, b, c, c, type); }

    double[] p(double x, double y, double z) { return new double[] {x, y, z}; }

    /**
     * Flat cap at +z and -z with no side walls; the shoelace sum is positive for a
     * counter-clockwise outline.
     */
    void panel(double[][] outline, double z, int material) {
      double area = 0;
      for (int i = 0; i < outline.length; i++) {
        double[] a = outline[i], b = outline[(i + 1) % outline.length];
        area += a[0] * b[1] - b[0] * a[1];
      }
      int winding = area > 0 ? 1 : -1;
      // The +z copy keeps the outline's counter-clockwise order and the -z copy reverses it, so
      // both normals point away from z = 0.
      for (int[] t : triangulate(outline, winding)) for (int side : new int[] {1, -1}) {
        double[] a = outline[t[0]], b = outline[t[1]], c = outline[t[2]];
        if (side * winding > 0) tri(p(a[0], a[1], side * z), p(b[0], b[1], side * z), p(c[0], c[1], side * z), material);
        else tri(p(c[0], c[1], side * z), p(b[0], b[1], side * z), p(a[0], a[1], side * z), material);
      }
    }

    /**
     * A bevelled body in material 2, topped with a LEATHER inlay shrunk toward the vertex average
     * by 0.77 in x and 0.87 in y.
     */
    void handle(double[][] outline, double depth) {
      bevel(outline, depth, 2);
      double cx = 0, cy = 0;
      for (double[] p : outline) { cx += p[0]; cy += p[1]; }
      cx /= outline.length; cy /= outline.length;
      double[][] inlay = new double[outline.length][2];
      for (int i = 0; i < outline.length; i++) {
        inlay[i][0] = cx + (outline[i][0] - cx) * 0.77;
        inlay[i][1] = cy + (outline[i][1] - cy) * 0.87;
      }
      // 0.0005 above the bevel's top face at depth, so the inlay lies just outside it.
      panel(inlay, depth + .0005, 4);
    }

    /**
     * An octagon 2rx by 2ry with corners cut at 0.75rx and 0.6ry, in material 3, plus a thin
     * material 2 line down its left side 0.0002 above.
     */
    void slot(double x, double y, double rx, double ry, double z) {
      panel(new double[][] {{x - rx * .75, y - ry}, {x + rx * .75, y - ry}, {x + rx, y - ry * .6}, {x + rx, y + ry * .6},
          {x + rx * .75, y + ry}, {x - rx * .75, y + ry}, {x - rx, y + ry * .6}, {x - rx, y - ry * .6}}, z, 3);
      line(x - rx * .65, y - ry * .7, x - rx * .65, y + ry * .7, .0008, z + .0002, 2);
    }

    void rivet(double x, double y, double radius, double z) {
      // The ring's inner radius is 0.65 of the rivet radius, matching the cap fan below.
      ring(x, y, radius, radius * .65, z, 2);
      for (int side : new int[] {1, -1}) for (int i = 0; i < 12; i++) {
        double a0 = i * Math.PI / 6, a1 = (i + 1) * Math.PI / 6;
        // Cap fan of 12 segments of 30 degrees, with the centre raised 0.001 above the rim to form
        // a low dome on each side.
        double[] c = p(x, y, side * (z + .001)), a = p(x + Math.cos(a0) * radius * .65, y + Math.sin(a0) * radius * .65, side * z);
        double[] b = p(x + Math.cos(a1) * radius * .65, y + Math.sin(a1) * radius * .65, side * z);
        if (side > 0) tri(c, a, b, 3); else tri(c, b, a, 3);
      }
      // A cross of two lines, each 0.68 of the radius long, raised 0.0015 above the rivet plane.
      line(x - radius * .34, y, x + radius * .34, y, .0008, z + .0015, 2);
      line(x, y - radius * .34, x, y + radius * .34, .0008, z + .0015, 2);
    }

    void ring(double x, double y, double outer, double inner, double z, int type) {
      // 24 segments of 15 degrees. Each segment adds a front face at z, a back face at -z, an
      // outer wall and an inner wall.
      for (int i = 0; i < 24; i++) {
        double a0 = i * Math.PI / 12, a1 = (i + 1) * Math.PI / 12;
        double[] oa = p(x + Math.cos(a0) * outer, y + Math.sin(a0) * outer, z);
        double[] ob = p(x + Math.cos(a1) * outer, y + Math.sin(a1) * outer, z);
        double[] ia = p(x + Math.cos(a0) * inner, y + Math.sin(a0) * inner, z);
        double[] ib = p(x + Math.cos(a1) * inner, y + Math.sin(a1) * inner, z);
        double[] a2 = p(oa[0], oa[1], -z), b2 = p(ob[0], ob[1], -z);
        double[] ia2 = p(ia[0], ia[1], -z), ib2 = p(ib[0], ib[1], -z);
        quad(oa, ob, ib, ia, type);
        quad(a2, ia2, ib2, b2, type);
        // The outer wall is always material 3, whatever type is passed.
        quad(ob, oa, a2, b2, 3);
        quad(ia, ib, ib2, ia2, type);
      }
    }

    /**
     * Returns a point on the blade's upper bevel at height y, where fraction is a signed multiple
     * of the local half-width (-1 left edge, 0 centre). It expects y ascending along p and throws
     * once y passes the last row.
     */
    double[] surface(double[][] p, double z, double y, double fraction) {
      for (int i = 0; i < p.length - 1; i++) if (y <= p[i + 1][1]) {
        double t = (y - p[i][1]) / (p[i + 1][1] - p[i][1]);
        double x = p[i][0] * (1 - t) + p[i + 1][0] * t;
        double w = p[i][2] * (1 - t) + p[i + 1][2] * t;
        double[] rimA = p[i], rimB = p[i + 1];
        // A zero-width tip row gets height 0, matching how blade() shapes the tip.
        double tipZ = rimB[2] < 1e-5 ? 0 : z;
        double px = x + fraction * w;
        double[] a, b, c, d;
        // The quad spans the centreline (height z) and the 0.72-width rim (height 0.65z) on the
        // side of fraction; a fraction beyond 0.72 falls outside it.
        if (fraction < 0) {
          a = p(rimA[0] - rimA[2] * .72, rimA[1], z * .65);
          b = p(rimA[0], rimA[1], z);
          c = p(rimB[0], rimB[1], tipZ);
          d = p(rimB[0] - rimB[2] * .72, rimB[1], tipZ * .65);
        } else {
          a = p(rimA[0], rimA[1], z);
          b = p(rimA[0] + rimA[2] * .72, rimA[1], z * .65);
          c = p(rimB[0] + rimB[2] * .72, rimB[1], tipZ * .65);
          d = p(rimB[0], rimB[1], tipZ);
        }
        // Barycentric weights in the xy plane: u weighs a and v weighs b. If the point lies in
        // triangle abc, its z is interpolated there and lifted 0.0005 above the surface.
        double area = cross(a, b, c), u = cross(b, c, p(px, y, 0)) / area, v = cross(c, a, p(px, y, 0)) / area;
        if (Math.abs(area) > 1e-12 && u >= -1e-8 && v >= -1e-8 && u + v <= 1.00000001)
          return p(px, y, u * a[2] + v * b[2] + (1 - u - v) * c[2] + .0005);
        // Otherwise the second half acd of the quad is used, without an inside test.
        area = cross(a, c, d); u = cross(c, d, p(px, y, 0)) / area; v = cross(d, a, p(px, y, 0)) / area;
        return p(px, y, u * a[2] + v * c[2] + (1 - u - v) * d[2] + .0005);
      }
      throw new IllegalArgumentException("Engraving outside blade");
    }

    /**
     * Nine wavy bands in INLAY material, each 30 quads long, with every quad mirrored to the back:
     * 540 faces in all.
     */
    void damascus(double[][] blade, double z) {
      // Insets keep the bands off the base and tip; for the scaled butterfly profile they run from
      // -0.057 to 0.212.
      double start = blade[0][1] + .035, end = blade[blade.length - 1][1] - .060;
      for (int wave = 0; wave < 9; wave++) for (int step = 0; step < 30; step++) {
        double y0 = start + (end - start) * step / 30, y1 = start + (end - start) * (step + 1) / 30;
        // Bands are centred at fractions -0.5 to 0.5 in steps of 0.125, wave with amplitude 0.055
        // at 39 radians per unit of y, and are shifted 0.57 in phase per band; each band is 0.036
        // wide in fraction.
        double z0 = (wave - 4) * .125 + Math.sin(y0 * 39 + wave * .57) * .055;
        double z1 = (wave - 4) * .125 + Math.sin(y1 * 39 + wave * .57) * .055;
        double[] a = surface(blade, z, y0, z0 - .018), b = surface(blade, z, y0, z0 + .018);
        double[] c = surface(blade, z, y1, z1 + .018), d = surface(blade, z, y1, z1 - .018);
        quad(a, b, c, d, 6);
        // Mirror of the front quad with the corner order reversed, keeping the back normal facing
        // -z.
        quad(p(d[0], d[1], -d[2]), p(c[0], c[1], -c[2]), p(b[0], b[1], -b[2]), p(a[0], a[1], -a[2]), 6);
      }
    }

    /**
     * path rows are x, y and half-width along a curve; rows spaced unevenly or repeated
     * consecutively yield a zero tangent and NaN corners.
     */
    void curvedBlade(double[][] path, double thickness, boolean serrated) {
      double[][][] rows = new double[path.length][5][];
      for (int i = 0; i < path.length; i++) {
        // The tangent is a central difference, one-sided at the two ends.
        double[] p0 = path[Math.max(0, i - 1)], p1 = path[Math.min(path.length - 1, i + 1)], p = path[i];
        double dx = p1[0] - p0[0], dy = p1[1] - p0[1], length = Math.sqrt(dx * dx + dy * dy);
        // (dy, -dx) turns the tangent a quarter turn clockwise to give the cross-section
        // direction.
        double nx = dy / length, ny = -dx / length;
        // The last row has zero thickness, so the tip closes to an edge.
        double z = i == path.length - 1 ? 0 : thickness;
        double[] j = {-1, -.72, 0, .72, 1}, h = {0, z * .65, z, z * .65, 0};
        for (int k = 0; k < 5; k++) rows[i][k] = p(p[0] + nx * p[2] * j[k], p[1] + ny * p[2] * j[k], h[k]);
      }
      for (int i = 0; i < rows.length - 1; i++)
        for (int k = 0; k < 4; k++) {
          // The outer strips (k 0 and 3) are EDGE and the two middle strips BLADE; with serrated,
          // strip 1 becomes STEEL.
          int type = (k == 0 || k == 3) ? EDGE : BLADE;
          if (serrated && k == 1) type = STEEL;
          double[] a = rows[i][k], b = rows[i][k + 1], c = rows[i + 1][k + 1], d = rows[i + 1][k];
          tri(a, b, c, type); tri(a, c, d, type);
          // The mirrored pair reverses corner order so the back faces point to -z.
          tri(p(c[0], c[1], -c[2]), p(b[0], b[1], -b[2]), p(a[0], a[1], -a[2]), type);
          tri(p(d[0], d[1], -d[2]), p(c[0], c[1], -c[2]), p(a[0], a[1], -a[2]), type);
        }
      // Closes the base cross-section by joining each front row point to its mirror with STEEL
      // quads.
      for (int k = 0; k < 4; k++) {
        double[] a = rows[0][k], b = rows[0][k + 1];
        quad(a, p(a[0], a[1], -a[2]), p(b[0], b[1], -b[2]), b, 3);
      }
    }

    /**
     * Straight blade from a profile of x, y, half-width rows. Each segment is a strip of 4 bands
     * across five points: edges at height 0, shoulders at 0.72 width and 0.65 height, and the
     * centre at full height.
     */
    void blade(double[][] profile, double t) {
      for (int i = 0; i < profile.length - 1; i++)
        for (int side : new int[] {1, -1}) {
          double[][] s = new double[2][];
          for (int j = 0; j < 2; j++) {
            double x = profile[i + j][0], y = profile[i + j][1], w = profile[i + j][2];
            // Rows of zero width (within 1e-5) get zero height, so the tip is flat.
            double z = w < 1e-5 ? 0 : t;
            // The five cross-section points packed as 15 doubles, three per point, walked below
            // with stride 3.
            s[j] = new double[] {x - w, y, 0, x - w * .72, y, side * z * .65, x, y, side * z,
                x + w * .72, y, side * z * .65, x + w, y, 0};
          }
          for (int k = 0; k < 4; k++) {
            int a = k * 3, b = (k + 1) * 3;
            double[] p0 = p(s[0][a], s[0][a + 1], s[0][a + 2]), p1 = p(s[0][b], s[0][b + 1], s[0][b + 2]);
            double[] p2 = p(s[1][b], s[1][b + 1], s[1][b + 2]), p3 = p(s[1][a], s[1][a + 1], s[1][a + 2]);
            int type = (k == 0 || k == 3) ? EDGE : BLADE;
            // The back side uses the negated heights and reversed corner order.
            if (side == 1) { tri(p0, p1, p2, type); tri(p0, p2, p3, type); }
            else { tri(p2, p1, p0, type); tri(p3, p2, p0, type); }
          }
        }
      // The base is closed by an 8-point fan around the base centre, covering both front and back
      // heights in one loop.
      double[] base = profile[0];
      double x = base[0], y = base[1], w = base[2];
      double[][] spine = {p(x - w, y, 0), p(x - w * .72, y, t * .65), p(x, y, t), p(x + w * .72, y, t * .65),
          p(x + w, y, 0), p(x + w * .72, y, -t * .65), p(x, y, -t), p(x - w * .72, y, -t * .65)};
      for (int i = 0; i < spine.length; i++) tri(p(x, y, 0), spine[i], spine[(i + 1) % spine.length], STEEL);
    }

    /**
     * Extrudes an outline into a bevelled slab. The rim sits at 0.52 of depth and the top at full
     * depth, shrunk toward the vertex average by 0.81 in x and 0.72 in y; center is the material
     * for rim and top, and the side wall is material 3.
     */
    void bevel(double[][] outline, double depth, int center) {
      double cx = 0, cy = 0;
      for (double[] p : outline) { cx += p[0]; cy += p[1]; }
      cx /= outline.length; cy /= outline.length;
      double area = 0;
      for (int i = 0; i < outline.length; i++) {
        double[] a = outline[i], b = outline[(i + 1) % outline.length];
        area += a[0] * b[1] - b[0] * a[1];
      }
      // A counter-clockwise outline has a positive shoelace sum; winding then flips corner order
      // so normals face outward on both sides.
      int winding = area > 0 ? 1 : -1;
      List<int[]> triangles = triangulate(outline, winding);
      for (int side : new int[] {1, -1}) {
        for (int i = 0; i < outline.length; i++) {
          double[] a = outline[i], b = outline[(i + 1) % outline.length];
          double[] ao = p(a[0], a[1], side * depth * .52), bo = p(b[0], b[1], side * depth * .52);
          double[] ai = p(cx + (a[0] - cx) * .81, cy + (a[1] - cy) * .72, side * depth);
          double[] bi = p(cx + (b[0] - cx) * .81, cy + (b[1] - cy) * .72, side * depth);
          if (side * winding == 1) quad(ao, bo, bi, ai, center); else quad(ai, bi, bo, ao, center);
          if (side == 1) {
            // The side wall spans -0.52 depth to +0.52 depth and is added only in the +z pass, so
            // it is not duplicated.
            if (winding == 1) quad(p(a[0], a[1], -depth * .52), p(b[0], b[1], -depth * .52), bo, ao, 3);
            else quad(ao, bo, p(b[0], b[1], -depth * .52), p(a[0], a[1], -depth * .52), 3);
          }
        }
      }
      // Top caps reuse the outline's triangulation, scaled like the inner rim.
      for (int side : new int[] {1, -1})
        for (int[] t : triangles) {
          double[] a = outline[t[0]], b = outline[t[1]], c = outline[t[2]];
          double[] ia = p(cx + (a[0] - cx) * .81, cy + (a[1] - cy) * .72, side * depth);
          double[] ib = p(cx + (b[0] - cx) * .81, cy + (b[1] - cy) * .72, side * depth);
          double[] ic = p(cx + (c[0] - cx) * .81, cy + (c[1] - cy) * .72, side * depth);
          if (side * winding == 1) tri(ia, ib, ic, center); else tri(ic, ib, ia, center);
        }
    }

    /**
     * Z component of (b-a)x(c-a), twice the signed triangle area; positive when a, b, c turn
     * counter-clockwise.
     */
    double cross(double[] a, double[] b, double[] c) {
      return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /**
     * Ear clipping: n vertices give n-2 triangles; an outline of fewer than three points fails at
     * the final get.
     */
    List<int[]> triangulate(double[][] p, int winding) {
      List<Integer> vertices = new ArrayList<>();
      for (int i = 0; i < p.length; i++) vertices.add(i);
      List<int[]> result = new ArrayList<>();
      while (vertices.size() > 3) {
        boolean cut = false;
        for (int i = 0; i < vertices.size(); i++) {
          int ai = vertices.get((i + vertices.size() - 1) % vertices.size()), bi = vertices.get(i),
              ci = vertices.get((i + 1) % vertices.size());
          // Skips reflex or collinear corners; multiplying by winding makes a convex corner
          // positive for either orientation.
          if (cross(p[ai], p[bi], p[ci]) * winding <= 1e-10) continue;
          boolean empty = true;
          // Any other remaining vertex inside or on the candidate triangle, with a 1e-10
          // tolerance, rules out the ear.
          for (int vi : vertices) if (vi != ai && vi != bi && vi != ci
              && cross(p[ai], p[bi], p[vi]) * winding >= -1e-10
              && cross(p[bi], p[ci], p[vi]) * winding >= -1e-10
              && cross(p[ci], p[ai], p[vi]) * winding >= -1e-10) {
            empty = false;
            break;
          }
          if (empty) {
            result.add(new int[] {ai, bi, ci});
            // Removes the ear tip and rescans from the start; for a square 0..3 the first ear is
            // (3, 0, 1) and the rest is (1, 2, 3).
            vertices.remove(i);
            cut = true;
            break;
          }
        }
        // A full pass with no ear, as with a self-crossing outline, aborts building that mesh.
        if (!cut) throw new IllegalArgumentException("Self-intersecting sword fitting");
      }
      result.add(new int[] {vertices.get(0), vertices.get(1), vertices.get(2)});
      return result;
    }

    /**
     * A flat strip of half-width thickness along the segment, placed at +z and -z; a zero-length
     * segment divides by zero and gives NaN corners.
     */
    void line(double x0, double y0, double x1, double y1, double thickness, double z, int type) {
      double dx = x1 - x0, dy = y1 - y0;
      double length = Math.sqrt(dx * dx + dy * dy);
      // Unit perpendicular to the segment, scaled to the half-width.
      double nx = -dy / length * thickness, ny = dx / length * thickness;
      for (int side : new int[] {1, -1}) {
        double[] a = p(x0 + nx, y0 + ny, side * z), b = p(x0 - nx, y0 - ny, side * z);
        double[] c = p(x1 - nx, y1 - ny, side * z), d = p(x1 + nx, y1 + ny, side * z);
        if (side == 1) quad(a, b, c, d, type);
        else quad(d, c, b, a, type);
      }
    }
  }
}

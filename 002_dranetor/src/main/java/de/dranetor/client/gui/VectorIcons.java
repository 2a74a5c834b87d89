/*
 * Loads a line-based list of vector symbols from a classpath resource and turns each entry into
 * AWT shapes. It rasterises all of them in white into one grid atlas at four sizes and uploads
 * those as the mip levels of one OpenGL texture, then draws any symbol by name as a tinted
 * textured quad. Static state links the steps: INDEX maps a name to its slot, SHAPES and FILLED
 * hold each slot's geometry in the same order, and rows and texture record the atlas layout and
 * handle. draw returns silently until ensure (reached through has) has built the texture. SvgPath
 * turns SVG path data into Path2D, with elliptical arcs converted to cubic curves.
 */
package de.dranetor.client.gui;

/**
 * Vektor-Symbolsatz aus lucide.txt als glatte OpenGL-Symbole.
 * Die Formen werden per AWT in einen weissen Atlas gerastert und als
 * GL_TEXTURE_2D mit Mipmaps hochgeladen.
 * Jede Störung fällt auf die Pixel-Symbole zurück.
 */
final class VectorIcons {
    // Atlas-Geometrie: Spalten, Kachelgröße der Stufe 0, Mipmap-Stufen.
    private static final int COLS = 16;
    /**
     * Mip level n uses CELL >> n, so 64, 32, 16 and 8 pixels for the four levels; both atlas sides
     * halve exactly at each step because 64 is divisible by 8.
     */
    private static final int CELL = 64;
    private static final int LEVELS = 4;
    /**
     * Maps a symbol name to its slot; slot i sits in column i % COLS and row i / COLS. A repeated
     * name keeps the later slot, while the earlier entry's shapes still occupy a cell.
     */
    private static final java.util.Map<String, Integer> INDEX = new java.util.HashMap<>();
    /** Pro Symbol die Formen – gezeichnet wird erst ins AWT-Bild. */
    private static final java.util.List<java.awt.Shape[]> SHAPES = new java.util.ArrayList<>();
    /**
     * Parallel to SHAPES by slot: true when the entry's second field is exactly "1", which makes
     * paint fill each shape before stroking it.
     */
    private static final java.util.List<Boolean> FILLED = new java.util.ArrayList<>();
    /**
     * Stays -1 until upload has generated a texture; ensure and draw treat any non-negative value
     * as ready.
     */
    private static int texture = -1;
    private static int rows;
    /**
     * Once set while texture is still -1, ensure answers false without reading the resource again.
     */
    private static boolean failed;

    private VectorIcons() {}

    /**
     * Builds the atlas lazily on the first call; a name counts only if building succeeded and the
     * list contained it.
     */
    static boolean has(String name) {
        return ensure() && INDEX.containsKey(name);
    }

    /**
     * Runs load before upload because paint reads rows, SHAPES and FILLED. Any Throwable, such as
     * a malformed line or a missing resource, is logged and turned into false so callers can use
     * their pixel symbols instead.
     */
    static boolean ensure() {
        if (texture >= 0) return true;
        if (failed) return false;
        try {
            load();
            upload();
            return true;
        } catch (Throwable t) {
            failed = true;
            de.dranetor.client.core.BwLog.LOG.warn("Moderne Symbole nicht verfügbar – nutze Pixel-Symbole", t);
            return false;
        }
    }

    /**
     * Each line that is neither empty nor starting with # has the form name|flag|elements;
     * splitting into at most three fields keeps any further | inside the element list. Elements
     * are separated by ; and each becomes one Shape. A line with fewer than three fields throws,
     * and ensure turns that into the fallback.
     */
    private static void load() throws Exception {
        java.io.InputStream in =
                VectorIcons.class.getResourceAsStream("/assets/bwclient/icons/lucide.txt");
        if (in == null) throw new IllegalStateException("lucide.txt fehlt");
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] fields = line.split("\\|", 3);
                java.util.List<java.awt.Shape> shapes = new java.util.ArrayList<>();
                for (String spec : fields[2].split(";")) shapes.add(element(spec.trim()));
                // The slot is the list size taken before the add below, which keeps INDEX, SHAPES
                // and FILLED aligned.
                INDEX.put(fields[0], SHAPES.size());
                SHAPES.add(shapes.toArray(new java.awt.Shape[0]));
                FILLED.add("1".equals(fields[1]));
            }
        }
        // Rounds up: for example, 40 symbols give (40 + 15) / 16 = 3 rows.
        rows = (SHAPES.size() + COLS - 1) / COLS;
    }

    /**
     * The text before the first space picks the shape kind and the rest holds its data. p passes
     * the rest to SvgPath; every other kind is parsed as numbers. c builds a circle from centre
     * and radius, so "c 12 12 10" becomes a 20 × 20 ellipse at (2, 2). e uses a centre and two
     * radii, r uses a rectangle whose fifth number is the corner radius, doubled because
     * RoundRectangle2D takes arc diameters, and l uses two end points.
     */
    private static java.awt.Shape element(String el) {
        int space = el.indexOf(' ');
        String type = el.substring(0, space);
        String rest = el.substring(space + 1);
        if (type.equals("p")) return SvgPath.parse(rest);
        double[] nums = numbers(rest);
        switch (type) {
            case "c":
                return new java.awt.geom.Ellipse2D.Double(
                        nums[0] - nums[2], nums[1] - nums[2], nums[2] * 2, nums[2] * 2);
            case "e":
                return new java.awt.geom.Ellipse2D.Double(
                        nums[0] - nums[2], nums[1] - nums[3], nums[2] * 2, nums[3] * 2);
            case "r":
                return new java.awt.geom.RoundRectangle2D.Double(
                        nums[0], nums[1], nums[2], nums[3], nums[4] * 2, nums[4] * 2);
            case "l":
                return new java.awt.geom.Line2D.Double(nums[0], nums[1], nums[2], nums[3]);
            default: { // Punktfolge, bei "pg" geschlossen
                java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
                // Numbers are read in pairs as points: the first pair moves and every later pair
                // draws a line. A trailing unpaired number fails the i + 1 < length test and is
                // ignored.
                for (int i = 0; i + 1 < nums.length; i += 2) {
                    if (i == 0) path.moveTo(nums[0], nums[1]); else path.lineTo(nums[i], nums[i + 1]);
                }
                if (type.equals("pg")) path.closePath();
                return path;
            }
        }
    }

    private static double[] numbers(String s) {
        // Splits on runs of whitespace and commas, so "1, 2 3" gives three numbers; any other
        // token makes parseDouble throw.
        String[] parts = s.trim().split("[\\s,]+");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i]);
        return out;
    }

    /** Zeichnet alle Symbole weiss in einen Atlas mit der Kachelgröße cell. */
    private static java.awt.image.BufferedImage paint(int cell) {
        // The image is COLS × cell wide and at least one cell high even with no symbols; for 3
        // rows at cell 64 that is 1024 × 192.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                COLS * cell, Math.max(1, rows) * cell, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = img.createGraphics();
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL,
                java.awt.RenderingHints.VALUE_STROKE_PURE);
        graphics.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setColor(java.awt.Color.WHITE);
        // Kleinere Kacheln bekommen dickere Striche; 0,92 lässt etwas Rand in der Zelle.
        float stroke = cell >= 48 ? 2.1f : cell >= 24 ? 2.3f : 2.6f;
        // Levels 0 to 3 have cells 64, 32, 16 and 8, giving widths 2.1, 2.3, 2.6 and 2.6. The
        // width is in symbol units and is scaled together with the shapes.
        java.awt.BasicStroke basicStroke = new java.awt.BasicStroke(stroke,
                java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
        // The scale maps 24 symbol units onto one cell, for example 64 / 24 ≈ 2.67 pixels per unit
        // at level 0.
        float scale = cell / 24f;
        for (int i = 0; i < SHAPES.size(); i++) {
            // The transform is saved here and restored after the cell, so translate and scale
            // never accumulate from one symbol to the next.
            java.awt.geom.AffineTransform old = graphics.getTransform();
            // An offset of 0.04 × cell on each side plus the 0.92 scale centres the symbol, since
            // 0.04 + 0.92 + 0.04 = 1. At cell 64 the symbol starts 2.56 px in and spans 58.88 px.
            graphics.translate((i % COLS) * cell + cell * 0.04,
                    (i / COLS) * cell + cell * 0.04);
            graphics.scale(scale * 0.92, scale * 0.92);
            graphics.setStroke(basicStroke);
            for (java.awt.Shape shape : SHAPES.get(i)) {
                // Filled symbols are both filled and stroked, so their outline keeps the rounded
                // stroke width.
                if (FILLED.get(i)) graphics.fill(shape);
                graphics.draw(shape);
            }
            graphics.setTransform(old);
        }
        graphics.dispose();
        return img;
    }

    /**
     * Generates one texture and passes it to GlStateManager.func_179144_i. It then renders the
     * atlas once per level and sends each image as mip level 0 to 3 of GL_TEXTURE_2D, so the
     * texture size follows from the symbol count.
     */
    private static void upload() {
        texture = org.lwjgl.opengl.GL11.glGenTextures();
        net.minecraft.client.renderer.GlStateManager.func_179144_i(texture);
        for (int level = 0; level < LEVELS; level++) {
            java.awt.image.BufferedImage img = paint(CELL >> level);
            int w = img.getWidth(), h = img.getHeight();
            int[] pixels = img.getRGB(0, 0, w, h, null, 0, w); // ARGB
            for (int i = 0; i < pixels.length; i++) {          // nur Alpha behalten, Farbe kommt aus der Vertexfarbe
                pixels[i] = (pixels[i] & 0xFF000000) | 0x00FFFFFF;
            }
            java.nio.IntBuffer buf = org.lwjgl.BufferUtils.createIntBuffer(pixels.length);
            buf.put(pixels).flip();
            // GL_BGRA with GL_UNSIGNED_INT_8_8_8_8_REV reads each Java int as packed ARGB, which
            // matches the getRGB layout without any byte reordering.
            org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, level,
                    org.lwjgl.opengl.GL11.GL_RGBA, w, h, 0,
                    org.lwjgl.opengl.GL12.GL_BGRA, org.lwjgl.opengl.GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buf);
        }
        // Capping the maximum level at LEVELS - 1 makes the four uploaded levels a complete chain.
        // Without it, GL expects levels down to 1 × 1 before the mipmap filter below can use the
        // texture.
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL, LEVELS - 1);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        // Clamping stops linear filtering at the atlas border from blending in texels from the
        // opposite edge.
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
    }

    /**
     * Draws the slot's atlas cell as one quad with side size at (x, y), tinted by color. It does
     * nothing for an unknown name, before ensure has built the texture, or when the faded colour's
     * alpha is below 2.
     */
    static void draw(String name, float x, float y, float size, int color) {
        Integer idx = INDEX.get(name);
        if (idx == null || texture < 0) return;
        color = Render.fade(color, 1f);
        int alpha = color >>> 24 & 0xff;
        if (alpha < 2) return;
        // Example: slot 18 with 3 rows gives u from 2/16 = 0.125 to 0.1875 and v from 1/3 to 2/3.
        float u0 = (idx % COLS) / (float) COLS, v0 = (idx / COLS) / (float) rows;
        float u1 = u0 + 1f / COLS, v1 = v0 + 1f / rows;
        float margin = size * 0.06f; // gleicht den Zellrand im Atlas aus
        // The quad grows by 12 %: size 16 becomes 17.92 and starts 0.96 further up and left. The
        // symbol's 92 % of the cell then covers about 1.03 × the requested size.
        x -= margin; y -= margin; size += margin * 2f;
        net.minecraft.client.renderer.GlStateManager.func_179098_w();
        net.minecraft.client.renderer.GlStateManager.func_179147_l();
        net.minecraft.client.renderer.GlStateManager.func_179120_a(770, 771, 1, 0);
        net.minecraft.client.renderer.GlStateManager.func_179118_c();
        net.minecraft.client.renderer.GlStateManager.func_179144_i(texture);
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Farbe pro Vertex.
        net.minecraft.client.renderer.Tessellator tessellator =
                net.minecraft.client.renderer.Tessellator.func_178181_a();
        net.minecraft.client.renderer.WorldRenderer worldRenderer = tessellator.func_178180_c();
        worldRenderer.func_181668_a(7, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181709_i);
        int r = color >> 16 & 0xff, g = color >> 8 & 0xff, b = color & 0xff;
        // Vertices run bottom-left, bottom-right, top-right, top-left. Each pairs its corner with
        // the matching u/v and the same r, g, b and alpha.
        worldRenderer.func_181662_b(x, y + size, 0D).func_181673_a(u0, v1)
                .func_181669_b(r, g, b, alpha).func_181675_d();
        worldRenderer.func_181662_b(x + size, y + size, 0D).func_181673_a(u1, v1)
                .func_181669_b(r, g, b, alpha).func_181675_d();
        worldRenderer.func_181662_b(x + size, y, 0D).func_181673_a(u1, v0)
                .func_181669_b(r, g, b, alpha).func_181675_d();
        worldRenderer.func_181662_b(x, y, 0D).func_181673_a(u0, v0)
                .func_181669_b(r, g, b, alpha).func_181675_d();
        tessellator.func_78381_a();
        net.minecraft.client.renderer.GlStateManager.func_179141_d();
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /**
     * SVG-Pfad → Path2D (M/L/H/V/C/S/Q/T/A/Z, relativ und absolut).
     */
    static final class SvgPath {
        private final String s;
        /**
         * Read cursor into s; skip, num and flag each advance it past what they consumed.
         */
        private int i;

        private SvgPath(String s) { this.s = s; }

        static java.awt.geom.Path2D.Double parse(String d) { return new SvgPath(d).run(); }

        /**
         * Skips spaces, commas, newlines and tabs only; any other character ends the run.
         */
        private void skip() {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == ',' || s.charAt(i) == '\n' || s.charAt(i) == '\t')) i++;
        }

        /**
         * Reads an optional sign, digits, at most one dot before any exponent, and one exponent
         * with its own sign. This splits packed data: "1.5.5" yields 1.5 then .5, and "-2e-3-4"
         * yields -0.002 then -4. An empty token makes parseDouble throw.
         */
        private double num() {
            skip();
            int st = i;
            if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
            boolean dot = false, exp = false;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isDigit(c)) { i++; continue; }
                if (c == '.' && !dot && !exp) { dot = true; i++; continue; }
                if ((c == 'e' || c == 'E') && !exp) { exp = true; i++;
                    if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
                    continue; }
                break;
            }
            return Double.parseDouble(s.substring(st, i));
        }

        /**
         * Reads exactly one character, so arc flags may be packed: in "011 1", the flags 0 and 1
         * are followed by the numbers 1 and 1.
         */
        private boolean flag() { skip(); char c = s.charAt(i++); return c == '1'; }

        private java.awt.geom.Path2D.Double run() {
            java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
            // cx, cy is the current point, sx, sy the start of the subpath for Z, and lcx, lcy the
            // last control point used for reflection by S and T.
            double cx = 0, cy = 0, sx = 0, sy = 0, lcx = 0, lcy = 0;
            char cmd = 'M', prev = ' ';
            while (true) {
                skip();
                if (i >= s.length()) return p;
                char c = s.charAt(i);
                // A letter other than e or E switches the command. Otherwise the old command
                // repeats with the next numbers, and extra pairs after M or m continue as L or l.
                if (Character.isLetter(c) && c != 'e' && c != 'E') { cmd = c; i++; }
                else if (cmd == 'M') cmd = 'L';
                else if (cmd == 'm') cmd = 'l';
                boolean rel = Character.isLowerCase(cmd);
                // Relative commands add the current point to every coordinate they read.
                double ox = rel ? cx : 0, oy = rel ? cy : 0;
                switch (Character.toUpperCase(cmd)) {
                    case 'M': cx = ox + num(); cy = oy + num(); p.moveTo(cx, cy); sx = cx; sy = cy; break;
                    case 'L': cx = ox + num(); cy = oy + num(); p.lineTo(cx, cy); break;
                    case 'H': cx = ox + num(); p.lineTo(cx, cy); break;
                    case 'V': cy = (rel ? cy : 0) + num(); p.lineTo(cx, cy); break;
                    case 'C': { double x1 = ox + num(), y1 = oy + num(), x2 = ox + num(), y2 = oy + num();
                        cx = ox + num(); cy = oy + num(); p.curveTo(x1, y1, x2, y2, cx, cy); lcx = x2; lcy = y2; break; }
                    // S reflects the previous second control point through the current point only
                    // after C or S; otherwise the first control point equals the current point.
                    // Example: current (10, 10) with last control (8, 6) gives (12, 14).
                    case 'S': { boolean refl = "CcSs".indexOf(prev) >= 0;
                        double x1 = refl ? 2 * cx - lcx : cx, y1 = refl ? 2 * cy - lcy : cy;
                        double x2 = ox + num(), y2 = oy + num(); cx = ox + num(); cy = oy + num();
                        p.curveTo(x1, y1, x2, y2, cx, cy); lcx = x2; lcy = y2; break; }
                    case 'Q': { double x1 = ox + num(), y1 = oy + num(); cx = ox + num(); cy = oy + num();
                        p.quadTo(x1, y1, cx, cy); lcx = x1; lcy = y1; break; }
                    case 'T': { boolean refl = "QqTt".indexOf(prev) >= 0;
                        double x1 = refl ? 2 * cx - lcx : cx, y1 = refl ? 2 * cy - lcy : cy;
                        cx = ox + num(); cy = oy + num(); p.quadTo(x1, y1, cx, cy); lcx = x1; lcy = y1; break; }
                    case 'A': { double rx = Math.abs(num()), ry = Math.abs(num()), rot = num();
                        boolean large = flag(), sweep = flag(); double x = ox + num(), y = oy + num();
                        arc(p, cx, cy, rx, ry, rot, large, sweep, x, y); cx = x; cy = y; break; }
                    // Z closes the subpath and moves the current point back to the last M, so the
                    // next relative coordinates start from there.
                    case 'Z': p.closePath(); cx = sx; cy = sy; break;
                    // For any other command the cursor moves one character, so the loop still
                    // reaches the end.
                    default: i++;
                }
                prev = cmd;
            }
        }

        /**
         * Converts an endpoint-form elliptical arc to centre form and appends it as cubic curves.
         * Zero radii or identical endpoints produce a straight line.
         */
        private static void arc(java.awt.geom.Path2D.Double p, double x1, double y1, double rx,
                double ry, double rotDeg, boolean large, boolean sweep, double x2, double y2) {
            if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) { p.lineTo(x2, y2); return; }
            double phi = Math.toRadians(rotDeg), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
            // The half-difference of the endpoints is rotated into the ellipse's own axes.
            double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
            double lambda = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry);
            // A lambda above 1 means the radii cannot reach both endpoints, so both radii are
            // scaled up by its square root until they just fit.
            if (lambda > 1) { double l = Math.sqrt(lambda); rx *= l; ry *= l; }
            double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
            double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
            // Two centres fit both endpoints; the sign picks the one the flags ask for, positive
            // when large differs from sweep. Math.max guards against a slightly negative ratio
            // from rounding.
            double co = (large != sweep ? 1 : -1) * Math.sqrt(Math.max(0, num / den));
            double cxp = co * rx * y1p / ry, cyp = -co * ry * x1p / rx;
            double ccx = cos * cxp - sin * cyp + (x1 + x2) / 2, ccy = sin * cxp + cos * cyp + (y1 + y2) / 2;
            double t1 = ang(1, 0, (x1p - cxp) / rx, (y1p - cyp) / ry);
            double dt = ang((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry);
            // Forces the angular span to run clockwise or counterclockwise as the sweep flag
            // demands, adding or removing a full turn.
            if (!sweep && dt > 0) dt -= 2 * Math.PI; else if (sweep && dt < 0) dt += 2 * Math.PI;
            int segs = (int) Math.ceil(Math.abs(dt) / (Math.PI / 2));
            // Each piece covers at most 90°, using handle length k = 4/3 · tan(step / 4). A
            // semicircle, for example, gives 2 pieces with step π/2 and k ≈ 0.552.
            double step = dt / segs, k = 4.0 / 3.0 * Math.tan(step / 4), t = t1;
            for (int n = 0; n < segs; n++, t += step) {
                double a = t, b = t + step;
                double ax = rx * Math.cos(a), ay = ry * Math.sin(a), bx = rx * Math.cos(b), by = ry * Math.sin(b);
                double dax = -rx * Math.sin(a), day = ry * Math.cos(a), dbx = -rx * Math.sin(b), dby = ry * Math.cos(b);
                double c1x = ax + k * dax, c1y = ay + k * day, c2x = bx - k * dbx, c2y = by - k * dby;
                p.curveTo(ccx + cos * c1x - sin * c1y, ccy + sin * c1x + cos * c1y,
                        ccx + cos * c2x - sin * c2y, ccy + sin * c2x + cos * c2y,
                        ccx + cos * bx - sin * by, ccy + sin * bx + cos * by);
            }
        }

        /**
         * Signed angle from u to v via atan2 of cross and dot product, in the range −π to π.
         */
        private static double ang(double ux, double uy, double vx, double vy) {
            return Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        }
    }
}

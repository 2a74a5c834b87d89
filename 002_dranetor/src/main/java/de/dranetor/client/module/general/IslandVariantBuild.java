/*
 * Builds one island variant by writing block states through a caller-supplied BlocksAt sink.
 * build() first runs the island's scenery method, which also sets the floor, rim and trim palette;
 * the path, deck, gate and pad helpers then read that palette, so scenery must run first. Next it
 * lays a path from the hall to each other area, and last it draws every area's deck, whose
 * clearing and surface overwrite path ends and scenery. Scenery uses the int put, where x is
 * relative to island.baseX while y and z are absolute; area positions from IslandVariant are used
 * as absolute BlockPos values.
 */
package de.dranetor.client.module.general;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;

final class IslandVariantBuild {

    /**
     * Receives every block the builder places, in absolute world coordinates, in the order they
     * are produced, so later writes to the same spot win.
     */
    interface BlocksAt {
        void set(int x, int y, int z, IBlockState block);
    }

    private static final IBlockState AIR = Blocks.field_150350_a.func_176223_P();
    private static final IBlockState LIGHT = Blocks.field_180398_cJ.func_176223_P();
    private static final IBlockState WHITE = Blocks.field_150371_ca.func_176223_P();
    private static final IBlockState DARK = Blocks.field_150406_ce.func_176203_a(15);
    private static final IBlockState STONE = Blocks.field_150417_aV.func_176223_P();
    private static final IBlockState WOOD = Blocks.field_150344_f.func_176203_a(5);
    private static final IBlockState SAND = Blocks.field_150322_A.func_176223_P();
    private static final IBlockState GOLD = Blocks.field_150340_R.func_176223_P();
    private static final IBlockState GLASS = Blocks.field_150399_cn.func_176203_a(3);
    private static final IBlockState WATER = Blocks.field_150355_j.func_176223_P();
    private static final IBlockState IRON = Blocks.field_150339_S.func_176223_P();
    private static final IBlockState BRICK = Blocks.field_150336_V.func_176223_P();

    private final IslandVariant island;
    private final BlocksAt out;
    /**
     * Palette read by deck, gate, pad and path; each scenery method overwrites all three before
     * those run.
     */
    private IBlockState floor = STONE;
    private IBlockState trim = LIGHT;
    private IBlockState rim = DARK;

    private IslandVariantBuild(IslandVariant island, BlocksAt out) {
        this.island = island;
        this.out = out;
    }

    /**
     * Creates a fresh builder per call, so the palette fields never carry over from one island to
     * the next.
     */
    static void build(IslandVariant island, BlocksAt out) {
        new IslandVariantBuild(island, out).build();
    }

    // Builds the island's scenery, then the paths from the hall to each area, then every area's deck.
    private void build() {
        switch (island) {
            case SHAFT -> {
                shaft();
            }
            case NAUTILUS -> {
                nautilus();
            }
            case DRAGON -> {
                dragon();
            }
            case CHESS -> {
                chess();
            }
            case GROTTO -> {
                grotto();
            }
            case HOURGLASS -> {
                hourglass();
            }
            case CIRCUIT -> {
                circuit();
            }
            case STUDIO -> {
                studio();
            }
            case ROOFS -> {
                roofs();
            }
            case ORBIT -> {
                orbit();
            }
            // noinspection UnnecessaryDefault
            default -> {
                // Reached only by an IslandVariant constant that has no case above.
                throw new IllegalArgumentException(island.key);
            }
        }

        // Paths start from the hall centre: chained islands begin 12 blocks along +z from it.
        BlockPos spawn = island.centre(TrainingPlatforms.Cat.HALL);
        BlockPos previous = spawn.func_177982_a(0, 0, 12);
        for (TrainingPlatforms.Cat cat : TrainingPlatforms.Cat.values()) {
            if (cat == TrainingPlatforms.Cat.HALL) {
                continue;
            }
            BlockPos arrival = island.arrival(cat);
            // On these three islands each path starts 10 blocks from the hall centre in the area's
            // dx/dz direction, giving a star of spokes. Elsewhere each path starts at the previous
            // area's arrival, so the areas are linked in enum order as one chain.
            if (island == IslandVariant.CHESS || island == IslandVariant.CIRCUIT || island == IslandVariant.STUDIO) {
                path(spawn.func_177982_a(cat.dx * 10, 0, cat.dz * 10), arrival, colour(cat.color));
            } else {
                path(previous, arrival, colour(cat.color));
                previous = arrival;
            }
        }
        // Decks come after all paths so their cleared air and surfaces take precedence where a
        // path ends on a deck.
        for (TrainingPlatforms.Cat cat : TrainingPlatforms.Cat.values()) {
            deck(cat);
        }
    }

    private void put(BlockPos pos, IBlockState block) {
        out.set(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), block);
    }

    /**
     * Only x is shifted by baseX. Callers that start from an area centre subtract baseX from its x
     * first so the shift is not applied twice.
     */
    private void put(int x, int y, int z, IBlockState block) {
        out.set(island.baseX + x, y, z, block);
    }

    private static IBlockState colour(int meta) {
        return Blocks.field_150406_ce.func_176203_a(meta);
    }

    private static IBlockState glass(int meta) {
        return Blocks.field_150399_cn.func_176203_a(meta);
    }

    /**
     * Fills the inclusive cuboid between both corners; with x0 greater than x1 (or the same for y
     * or z) the loop body never runs and nothing is placed.
     */
    private void box(int x0, int y0, int z0, int x1, int y1, int z1, IBlockState block) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    put(x, y, z, block);
                }
            }
        }
    }

    /**
     * Draws one area's platform: a rectangle around the centre, a 5x5 tile under each station,
     * then hall gates or an area's book and return pad.
     */
    private void deck(TrainingPlatforms.Cat cat) {
        BlockPos centre = island.centre(cat);
        boolean hub = cat == TrainingPlatforms.Cat.HALL;
        List<TrainingPlatforms.Ex> stations = TrainingPlatforms.stations(cat);
        int radius = hub ? 15 : 17;
        int front = hub ? -15 : -21;
        // The deck grows toward the back with the station count. For 12 stations, (11/5)*7-7 = 7,
        // so the minimum 22 wins; for 26 stations, (25/5)*7-7 = 28, so back is 28.
        int back = hub ? 16 : Math.max(22, -7 + ((stations.size() - 1) / 5) * 7);
        IBlockState accent = hub ? trim : colour(cat.color);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = front; dz <= back; dz++) {
                // Edge cells form the outer ring. The centre column dx == 0 is lit every fifth
                // row, which also holds for negative rows because -5 % 5 is 0; edge cells are lit
                // where dx+dz is a multiple of 8.
                boolean edge = Math.abs(dx) == radius || dz == front || dz == back;
                IBlockState surface = ((dx == 0) && (dz % 5 == 0)) || edge && (((dx + dz) & 7) == 0)
                        ? LIGHT
                        : edge ? rim : (dx == 0) ? accent : floor;
                // Chess decks replace the interior, except the centre column, with a 5-block
                // checker. floorDiv keeps the squares aligned across zero, since dx = -1 falls in
                // square -1 and not 0.
                if (island == IslandVariant.CHESS && !edge && dx != 0) {
                    surface = (((Math.floorDiv(dx, 5) + Math.floorDiv(dz, 5)) & 1) == 0) ? WHITE : DARK;
                }
                put(centre.func_177982_a(dx, 0, dz), surface);
                // Clears three blocks of headroom above the interior. The two outermost columns on
                // each side, the two front rows and the back row keep whatever is above them.
                if (Math.abs(dx) < radius - 1 && dz > front + 1 && dz < back) {
                    for (int dy = 1; dy <= 3; dy++) {
                        put(centre.func_177982_a(dx, dy, dz), AIR);
                    }
                }
            }
        }

        for (TrainingPlatforms.Ex ex : stations) {
            BlockPos station = island.station(ex);
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    boolean corner = Math.abs(x) == 2 && Math.abs(z) == 2;
                    // Station tiles are 5x5: the four corners and the middle are LIGHT, the rest
                    // of the border rim, and the inner ring accent.
                    put(station.func_177982_a(x, 0, z), corner || (x == 0 && z == 0) ? LIGHT : (Math.abs(x) == 2 || Math.abs(z) == 2) ? rim : accent);
                }
            }
        }

        if (hub) {
            // The hall gets one gate per other area, each tinted with that area's colour.
            for (TrainingPlatforms.Cat area : TrainingPlatforms.Cat.values()) {
                if (area != TrainingPlatforms.Cat.HALL) {
                    gate(island.gate(area), colour(area.color));
                }
            }
        } else {
            BlockPos book = island.directory(cat);
            // The block under the book is set to LIGHT before the book itself is placed.
            put(book.func_177977_b(), LIGHT);
            put(book, Blocks.field_150342_X.func_176223_P());
            pad(island.returnPad(cat), accent);
        }
    }

    /**
     * Draws a pad, then posts two blocks either side of it along x. The post shape depends on the
     * island, and the default case adds a five-wide lintel at height 5.
     */
    private void gate(BlockPos pos, IBlockState accent) {
        pad(pos, accent);
        switch (island) {
            case CHESS, CIRCUIT, ROOFS -> {
                for (int x : new int[]{-2, 2}) {
                    put(pos.func_177982_a(x, 1, 0), rim);
                    put(pos.func_177982_a(x, 2, 0), LIGHT);
                }
            }
            case GROTTO, HOURGLASS -> {
                for (int x : new int[]{-2, 2}) {
                    put(pos.func_177982_a(x, 1, 0), rim);
                    put(pos.func_177982_a(x, 2, 0), trim);
                    put(pos.func_177982_a(x, 3, 0), LIGHT);
                }
            }
            // noinspection UnnecessaryDefault
            default -> {
                // NAUTILUS and ORBIT use a fixed frame block; other islands in this case use their
                // rim.
                IBlockState frame = island == IslandVariant.NAUTILUS ? IRON
                        : island == IslandVariant.ORBIT ? WHITE : rim;
                for (int x : new int[]{-2, 2}) {
                    for (int y = 1; y <= 4; y++) {
                        put(pos.func_177982_a(x, y, 0), y == 3 ? LIGHT : frame);
                    }
                }
                for (int x = -2; x <= 2; x++) {
                    put(pos.func_177982_a(x, 5, 0), x == 0 ? LIGHT : frame);
                }
            }
        }
    }

    /**
     * A 3x3 pad of the accent with a GOLD centre.
     */
    private void pad(BlockPos pos, IBlockState accent) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                put(pos.func_177982_a(x, 0, z), (x == 0 && z == 0) ? GOLD : accent);
            }
        }
    }

    /**
     * Steps along the longest axis difference and rounds each axis, so the path is gapless along
     * that axis. With from (0,100,0) and to (10,100,4), steps is 10, alongX holds and step 5 lands
     * at (5,100,2). If both ends match, steps is 0 and the divisor stays 1, drawing one slice at
     * from.
     */
    private void path(BlockPos from, BlockPos to, IBlockState accent) {
        int dx = to.func_177958_n() - from.func_177958_n();
        int dy = to.func_177956_o() - from.func_177956_o();
        int dz = to.func_177952_p() - from.func_177952_p();
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dz)), Math.abs(dy));
        boolean alongX = Math.abs(dx) >= Math.abs(dz);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) Math.max(1, steps);
            BlockPos step = from.func_177963_a(Math.round(dx * t), Math.round(dy * t), Math.round(dz * t));
            // Each slice is five blocks wide, laid across the main direction: a centre accent
            // stripe, floor beside it and rim edges that are lit every sixth step.
            for (int side = -2; side <= 2; side++) {
                BlockPos edge = step.func_177982_a(alongX ? 0 : side, 0, alongX ? side : 0);
                put(edge, Math.abs(side) == 2 ? (i % 6 == 0 ? LIGHT : rim) : side == 0 ? accent : floor);
                // Carves three blocks of headroom through any scenery above the slice.
                for (int y = 1; y <= 3; y++) {
                    put(edge.func_177981_b(y), AIR);
                }
                // NAUTILUS encloses its paths in a glass tunnel: walls on the outer columns and a
                // roof at height 4 with an IRON rib every seventh step.
                if (island == IslandVariant.NAUTILUS) {
                    if (Math.abs(side) == 2) {
                        for (int y = 1; y <= 3; y++) {
                            put(edge.func_177981_b(y), GLASS);
                        }
                    }
                    put(edge.func_177981_b(4), i % 7 == 0 ? IRON : GLASS);
                }
            }
        }
    }

    private void shaft() {
        floor = STONE;
        rim = IRON;
        trim = colour(1);
        // The four walls sit at ±75 from y 65 to 142. Rows where y is a multiple of 13 get LIGHT
        // every ninth block; columns where |i| % 14 is 0 or 1 form two-wide stripes, and the rest
        // is DARK.
        for (int y = 65; y <= 142; y++) {
            for (int i = -75; i <= 75; i++) {
                IBlockState block = ((y % 13 == 0) && (i % 9 == 0)) ? LIGHT : (Math.abs(i) % 14) <= 1 ? colour(7) : DARK;
                put(-75, y, i, block);
                put(75, y, i, block);
                put(i, y, -75, block);
                put(i, y, 75, block);
            }
        }
        box(-75, 64, -75, 75, 64, 75, Blocks.field_150424_aL.func_176223_P());
        // Two matching columns at x -16 and 16, each crossed by an IRON ledge at y 114-115.
        for (int x : new int[]{-16, 16}) {
            box(x, 68, -67, x + 2, 139, -65, colour(1));
            box(x - 4, 114, -72, x + 6, 115, -60, IRON);
        }
    }

    private void nautilus() {
        floor = IRON;
        rim = colour(11);
        trim = LIGHT;
        box(-120, 83, -51, 116, 83, 68, Blocks.field_180397_cI.func_176223_P());
        // A glass tube running along x, made of every cell 8 to just under 9.3 blocks from the
        // line y = 109, z = 17. Slices where x is a multiple of 11 are IRON rings.
        for (int x = -103; x <= 102; x++) {
            for (int y = 101; y <= 119; y++) {
                for (int z = 8; z <= 26; z++) {
                    double radius = Math.hypot(y - 109, z - 17);
                    if (radius >= 8 && radius < 9.3) {
                        put(x, y, z, x % 11 == 0 ? IRON : GLASS);
                    }
                }
            }
        }

        // Each area's x is made relative to baseX before calling box and shell. Each area is
        // enclosed in a glass ellipsoid lifted 3 above the deck and set on two IRON legs from y 84
        // to just below the deck.
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            BlockPos p = island.centre(c);
            int x = p.func_177958_n() - island.baseX;
            int y = p.func_177956_o();
            int z = p.func_177952_p();
            shell(x, y + 3, z, 23, 13, 26, GLASS);
            for (int d : new int[]{-12, 12}) {
                box(x + d, 84, z - 9, x + d + 2, y - 1, z - 7, IRON);
            }
        }

        // A water basin with a raised rim.
        IBlockState basin = Blocks.field_180397_cI.func_176223_P();
        box(-32, 87, 41, 35, 88, 59, basin);
        for (int z : new int[]{41, 59}) {
            box(-32, 89, z, 35, 89, z, basin);
        }
        for (int x : new int[]{-32, 35}) {
            box(x, 89, 42, x, 89, 58, basin);
        }
        // Water fills only the inside of the raised ring, one block in from each side.
        box(-31, 89, 42, 34, 89, 58, WATER);
    }

    private void dragon() {
        floor = SAND;
        rim = Blocks.field_180395_cM.func_176223_P();
        trim = WHITE;
        // The body follows a sine curve of amplitude 17 blocks in z and rises one block per 13 x:
        // at x = -111 the top is at y 95, and at x = 111 it is at 95 + 222/13 = 112.
        for (int x = -111; x <= 111; x++) {
            int z = (int) Math.round(17 * Math.sin(x / 27.0));
            int y = 95 + ((x + 111) / 13);
            box(x, y - 5, z - 7, x, y, z + 7, rim);
            // Every ninth x gets a spine block and 19 ribs on each side. A rib's height is y+2
            // plus 6*sin(pi*rib/19) truncated, so rib 0 sits at y+2 and rib 9 peaks at y+7.
            if (x % 9 == 0) {
                box(x - 1, y + 1, z - 3, x + 1, y + 5, z + 3, WHITE);
                for (int side : new int[]{-1, 1}) {
                    for (int rib = 0; rib < 19; rib++) {
                        int height = y + 2 + (int) (6 * Math.sin((rib / 19.0) * Math.PI));
                        box(x, height, z + side * rib, x + 1, height + 1, z + side * rib, WHITE);
                    }
                }
            }
        }
        // The head is a cluster of boxes near z -78 to -57, with horns stepping up and back one
        // block per i on each side.
        box(-15, 108, -78, 15, 113, -70, WHITE);
        for (int x : new int[]{-15, 13}) {
            box(x, 108, -77, x + 3, 125, -57, WHITE);
            box(x, 125, -72, x + 3, 132, -65, WHITE);
        }
        box(-15, 122, -77, 15, 126, -58, WHITE);
        box(-12, 106, -82, 12, 107, -69, WHITE);
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i <= 7; i++) {
                int horn = side * (9 + i);
                box(horn - 1, 125 + i, -63 + i, horn + 1, 126 + i, -61 + i, WHITE);
            }
            int eye = side * 7;
            // Eye sockets at x ±7, with one other block placed in front of each.
            box(eye - 2, 119, -78, eye + 2, 121, -77, DARK);
            put(eye, 120, -79, Blocks.field_150451_bX.func_176223_P());
            for (int i = 4; i <= 10; i += 3) {
                put(side * i, 113, -78, WHITE);
            }
        }
    }

    private void chess() {
        floor = WHITE;
        rim = DARK;
        trim = colour(14);
        for (int x = -61; x <= 61; x++) {
            for (int z = -64; z <= 64; z++) {
                // The board uses 15-block squares; floorDiv keeps the pattern continuous across
                // zero.
                put(x, 100, z, (((Math.floorDiv(x, 15) + Math.floorDiv(z, 15)) & 1) == 0) ? WHITE : DARK);
            }
        }
        for (int x : new int[]{-19, 19}) {
            for (int z : new int[]{-27, 27}) {
                // Pieces in the quadrants where x and z share a sign are WHITE, the other two
                // DARK.
                IBlockState piece = x * z > 0 ? WHITE : DARK;
                box(x - 4, 101, z - 4, x + 4, 104, z + 4, piece);
                box(x - 2, 105, z - 2, x + 2, 118, z + 2, piece);
                box(x - 4, 119, z - 4, x + 4, 122, z + 4, piece);
                for (int dx : new int[]{-3, 3}) {
                    box(x + dx - 1, 123, z - 3, x + dx + 1, 124, z + 3, piece);
                }
            }
        }
    }

    private void grotto() {
        floor = colour(10);
        rim = STONE;
        trim = GLASS;
        for (int x = -77; x <= 77; x++) {
            for (int z = -87; z <= 85; z++) {
                // Only points inside an ellipse with half-axes 78 in x and 87 in z are built.
                if (Math.hypot(x / 78.0, z / 87.0) > 1) {
                    continue;
                }
                // The roof undulates. The sum of the two waves lies within -7 to 7 and is
                // truncated toward zero, so the roof stays between y 136 and 150.
                int roof = 143 + (int) (4 * Math.cos(x / 12.0) + 3 * Math.sin(z / 10.0));
                put(x, roof, z, DARK);
                put(x, roof + 1, z, STONE);
                // Addition binds tighter than &, so this takes the low six bits of 5x+3z and hangs
                // glass under the roof wherever that is zero.
                if ((x * 5 + z * 3 & 63) == 0) {
                    put(x, roof - 1, z, glass(10));
                }
                put(x, 83, z, Blocks.field_150391_bh.func_176223_P());
            }
        }
        for (int[] mushroom : new int[][]{{-55, 95, -53}, {53, 98, -37}, {-54, 102, 9}, {4, 106, 48}, {56, 105, 61}, {-12, 95, -55}}) {
            int x = mushroom[0];
            int y = mushroom[1];
            int z = mushroom[2];
            // A 16-tall stem, with a cap of radius under sqrt(71) that sinks one block per 5 of
            // Manhattan distance. Caps west of x = 0 use colour 10, the others colour 9.
            box(x - 1, y, z - 1, x + 1, y + 15, z + 1, WHITE);
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) {
                    if (dx * dx + dz * dz < 71) {
                        put(x + dx, y + 16 - ((Math.abs(dx) + Math.abs(dz)) / 5), z + dz, ((dx * 3 + dz) & 7) == 0 ? LIGHT : colour(x < 0 ? 10 : 9));
                    }
                }
            }
        }
    }

    private void hourglass() {
        floor = SAND;
        rim = colour(10);
        trim = GOLD;
        for (int y = 67; y <= 161; y++) {
            // The radius narrows toward y 114 and widens above and below it: r is 9 at y 114 and 9
            // + 47*4/5 = 46 at y 67 and at y 161.
            int r = 9 + (Math.abs(y - 114) * 4 / 5);
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    double d = Math.hypot(x, z);
                    // Keeps a ring about 1.5 blocks thick just inside r. Gold bands at the bottom,
                    // the top and the waist (y 113 to 115) frame the glass.
                    if (d >= r - 1.2 && d < r + 0.3) {
                        put(x, y, z, y < 70 || y > 158 || Math.abs(y - 114) < 2 ? GOLD : glass(4));
                    }
                }
            }
        }
        box(0, 70, 0, 0, 160, 0, Blocks.field_150426_aN.func_176223_P());
    }

    private void circuit() {
        floor = colour(13);
        rim = DARK;
        trim = GOLD;
        box(-74, 97, -85, 74, 100, 72, floor);
        // Eleven lines run each way, at -70 to 70 in steps of 14. The GOLD z-lines are drawn
        // second and cover the crossings.
        for (int i = -70; i <= 70; i += 14) {
            box(i, 100, -83, i + 1, 100, 70, colour(1));
            box(-72, 100, i, 72, 100, i + 1, GOLD);
        }
        box(-15, 101, -25, 15, 109, 18, DARK);
        for (int z = -23; z <= 17; z += 5) {
            box(-19, 101, z, -15, 103, z + 1, IRON);
            box(15, 101, z, 19, 103, z + 1, IRON);
        }
        // Four blocks along the back, SAND on the west side and DARK on the east.
        for (int x : new int[]{-66, -31, 30, 66}) {
            box(x - 3, 101, 63, x + 3, 107, 69, x < 0 ? SAND : DARK);
        }
    }

    private void studio() {
        floor = WOOD;
        rim = BRICK;
        trim = GOLD;
        box(-62, 97, -80, 62, 100, 59, WOOD);
        box(-62, 101, 59, 62, 135, 59, DARK);
        for (int x : new int[]{-61, 60}) {
            box(x, 101, -79, x + 1, 134, 58, DARK);
        }
        for (int x : new int[]{-48, 42}) {
            box(x, 101, -37, x + 6, 132, -32, colour(14));
            box(x - 1, 111, -37, x + 7, 112, -32, GOLD);
        }
        box(-48, 130, -37, 48, 134, -32, colour(14));
        // Three IRON rails overhead, each with LIGHT hung under it every 10 blocks from x -55 to
        // 55.
        for (int z : new int[]{-17, 18, 50}) {
            box(-59, 123, z, 59, 124, z + 1, IRON);
            for (int x = -55; x <= 55; x += 10) {
                put(x, 122, z, LIGHT);
            }
        }
    }

    private void roofs() {
        floor = STONE;
        rim = BRICK;
        trim = colour(14);
        box(-72, 84, -82, 72, 84, 78, DARK);
        for (int x : new int[]{-4, 4}) {
            for (int z = -80; z <= 78; z++) {
                put(x, 85, z, Blocks.field_150448_aq.func_176223_P());
            }
        }
        for (TrainingPlatforms.Cat c : TrainingPlatforms.Cat.values()) {
            BlockPos p = island.centre(c);
            int x = p.func_177958_n() - island.baseX;
            int y = p.func_177956_o();
            int z = p.func_177952_p();
            for (int dx : new int[]{-17, 17}) {
                for (int dz = -21; dz <= 22; dz++) {
                    // Side walls rise from y 87 up to just below each deck. Glass windows appear
                    // where level % 6 is 2 or 3 and floorMod(dz, 6) is below 2, giving 2x2 panes;
                    // floorMod keeps negative dz in step.
                    for (int level = 87; level < y; level++) {
                        put(x + dx, level, z + dz, (level % 6 < 2 || level % 6 > 3) || Math.floorMod(dz, 6) >= 2 ? BRICK : GLASS);
                    }
                }
            }
            // A back wall at z+22 closes each building between the two side walls.
            box(x - 17, 87, z + 22, x + 17, y - 1, z + 22, BRICK);
        }
    }

    private void orbit() {
        floor = WHITE;
        rim = colour(11);
        trim = GLASS;
        for (TrainingPlatforms.Cat cat : TrainingPlatforms.Cat.values()) {
            BlockPos p = island.centre(cat);
            int x = p.func_177958_n() - island.baseX;
            int y = p.func_177956_o();
            int z = p.func_177952_p();
            // A frame around each deck: posts at (±20, ±23) from four below to 22 above deck
            // level, joined by top beams on all four sides.
            for (int dx : new int[]{-20, 20}) {
                for (int dz : new int[]{-23, 23}) {
                    box(x + dx, y - 4, z + dz, x + dx + 1, y + 22, z + dz + 1, WHITE);
                }
                box(x + dx, y + 22, z - 23, x + dx + 1, y + 23, z + 23, WHITE);
            }
            for (int dz : new int[]{-23, 23}) {
                box(x - 20, y + 22, z + dz, x + 21, y + 23, z + dz + 1, WHITE);
                // Glass strips under the deck's front and back edges, one block lower than the
                // posts' feet.
                box(x - 19, y - 5, z + dz, x + 19, y - 4, z + dz + 1, GLASS);
            }
        }
    }

    /**
     * Fills a thin layer of an ellipsoid with half-axes rx, ry, rz: cells whose normalised squared
     * distance n lies in [0.88, 1.01]. A radius of 0 divides by zero, giving NaN or infinity that
     * fails the test except at that axis's centre.
     */
    private void shell(int x, int y, int z, int rx, int ry, int rz, IBlockState block) {
        for (int dx = -rx; dx <= rx; dx++) {
            for (int dy = -ry; dy <= ry; dy++) {
                for (int dz = -rz; dz <= rz; dz++) {
                    double n = Math.pow(dx / (double) rx, 2) + Math.pow(dy / (double) ry, 2) + Math.pow(dz / (double) rz, 2);
                    if (n >= 0.88 && n <= 1.01) {
                        put(x + dx, y + dy, z + dz, block);
                    }
                }
            }
        }
    }
}

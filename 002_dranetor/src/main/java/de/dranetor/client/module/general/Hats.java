/*
 * Draws the chosen hat model on the local player's head after the player is rendered, building
 * each shape from flat coloured quads. onRender checks the hidden enabled flag and whether the
 * event is for the local player, pushes the GL matrix, applies the stored "hats" placement and
 * calls drawPlaced; the pop in finally keeps the matrix stack balanced even if drawing throws.
 * drawPlaced uses a workshop asset for the chosen model when one exists; otherwise it opens one
 * quad batch, picks the geometry by model index and submits it. The private helpers tube, ring,
 * dome and horn only add vertices to that open batch. Any index not matched by cases 1 to 10 is
 * drawn as the crown.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Hüte – prozedural in-world aus Quads, am Kopf verankert. 14 Modellnamen; Modelle ohne eigene Form
 * werden als Krone gezeichnet.
 */
public final class Hats extends Module
{
    /**
     * Hidden switch holding the module's on state, off by default; init binds it to the module's
     * enabled state, and both render methods read it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting( "enabledState", "Aktiv", false ).hidden();
    /**
     * The case numbers in drawPlaced are indices obtained through CosmeticView.index for this
     * setting, so reordering these names changes which shape each name gets.
     */
    static final ModeSetting HAT = new ModeSetting( "hat", "Hut", new String[]
    { "Krone", "Zylinder", "Partyhut", "Wikingerhelm", "Hexenhut", "Weihnachtsmütze",
      "Cowboyhut", "Katzenohren", "Hasenohren", "Teufelshörner", "Kopfhörer", "Froschmütze",
      "Sternenkrone", "Astronautenhelm" }, "Krone" );

    public Hats()
    {
        super( "hats", "Hüte", "Hut auf deinem Kopf (mit Ascend-Spielern teilbar)", Category.KOSMETIK );
    }

    @Override
    public String icon()
    {
        return "star";
    }

    @Override
    public void init()
    {
        // Couples the module's enabled state to ON, which is the value the flag checks in the
        // render methods read.
        bindEnabled( ON::get, ON::set );
        add( HAT );
        // Registers this instance so onRender receives RenderPlayerEvent.Post; without it nothing
        // is ever drawn.
        SafeEvents.register( this );
    }

    @SubscribeEvent
    public void onRender( RenderPlayerEvent.Post e )
    {
        // The gate runs before the push, so an early return never leaves an unmatched push on the
        // matrix stack.
        if( !CosmeticView.flag( ON, ON.on() ) || !CosmeticModules.self( e ) )
            return;
        GlStateManager.func_179094_E();
        try
        {
            // Moves the matrix to the saved offset for this cosmetic before any geometry is
            // emitted; the push above confines that transform to this call.
            CosmeticPlacement.apply( e, CosmeticPlacement.baseKey( "hats" ), "hats" );
            drawPlaced( e );
        }
        finally
        {
            GlStateManager.func_179121_F();
        }
    }

    private void drawPlaced( final RenderPlayerEvent.Post e )
    {
        // The same gate as onRender, so this method also returns on its own when the hat is off or
        // the player is not the local one.
        if( !CosmeticView.flag( ON, ON.on() ) || !CosmeticModules.self( e ) )
            return;
        // Asset der Atelier-Werkstatt, wenn im Atelier zu diesem Modell eins bereitliegt (kein Asset → prozedural)
        if( CustomCosmetics.drawSelection( e,
                "Atelier-Hut-" + CustomCosmetics.slug( CosmeticView.text( HAT, HAT.get() ) ), 1.0F ) )
            return;
        // Paired with endShapes at the end of the method; toHead then moves the origin onto the
        // head, so all coordinates below are relative to it.
        CosmeticModules.beginShapes();
        GlStateManager.func_179126_j();
        CosmeticModules.toHead( e );

        final Tessellator tes = Tessellator.func_178181_a();
        final WorldRenderer w = tes.func_178180_c();
        // Angular resolution shared by all round shapes: 32 steps of 2π/32 ≈ 0.196 rad each.
        final int seg = 32;
        // 7 = GL_QUADS
        w.func_181668_a( 7, DefaultVertexFormats.field_181706_f );
        // Every branch emits only four-vertex quads into the batch opened just above, which stays
        // open until the tessellator draw after the switch.
        switch( CosmeticView.index( HAT ) )
        {
            case 1: // Zylinder: Krempe + hoher Schaft + Band + Deckel
                // Flat brim disk out to radius 0.38, a 0.36-high wall at radius 0.22, a red band
                // at 0.225 set just outside the wall so it is not hidden by it, and a disk at
                // height 0.36 closing the top.
                ring( w, seg, 0, 0, 0.38, 0xFF151515 );
                tube( w, seg, 0.22, 0, 0.36, 0xFF1C1C1C );
                tube( w, seg, 0.225, 0.02, 0.08, 0xFFC62828 );
                ring( w, seg, 0.36, 0, 0.22, 0xFF222222 );
                break;
            case 2: // Partyhut: gestreifter Kegel
                for( int i = 0; i < seg; i++ )
                {
                    final double a1 = Math.PI * 2 * i / seg, a2 = Math.PI * 2 * ( i + 1 ) / seg;
                    final int c = ( i % 2 ) == 0 ? 0xFFE91E63 : 0xFF29B6F6;
                    // Repeating the apex as both last vertices makes each quad a triangle; even
                    // and odd segments alternate colour, giving 16 stripes of each.
                    CosmeticModules.quad( w, new double[]
                    { Math.cos( a1 ) * 0.2, 0, Math.sin( a1 ) * 0.2 }, new double[]
                    { Math.cos( a2 ) * 0.2, 0, Math.sin( a2 ) * 0.2 },
                          new double[]
                          { 0, 0.42, 0 }, new double[]
                          { 0, 0.42, 0 }, c );
                }
                // A small filled disk of radius 0.045 at height 0.40, just under the cone tip at
                // 0.42.
                ring( w, seg, 0.40, 0, 0.045, 0xFFFFEB3B ); // Bommel
                break;
            case 3: // Wikingerhelm: Haube + Band + Nasenschutz + Hörner
                tube( w, seg, 0.28, -0.04, 0.12, 0xFF9E9E9E );
                tube( w, seg, 0.285, 0.00, 0.03, 0xFF795548 );
                // The wall spans y −0.04 to 0.08, so a dome based at 0.08 with the same 0.28
                // radius sits exactly on its top edge.
                dome( w, seg, 0.08, 0.28, 0.20, 0xFFB0B0B0 );
                // Nose guard at z 0.282, just in front of the 0.28 wall, hanging from 0.08 down to
                // −0.14.
                CosmeticModules.quad( w, new double[]
                { -0.03, -0.14, 0.282 }, new double[]
                { 0.03, -0.14, 0.282 }, new double[]
                { 0.03, 0.08, 0.282 }, new double[]
                { -0.03, 0.08, 0.282 }, 0xFF8D8D8D );
                for( int side = -1; side <= 1; side += 2 )
                {
                    final double bx = side * 0.27;
                    // Horn path in x/y; multiplying by side mirrors it to the left (−1) and right
                    // (+1) of the head.
                    final double[][] pts = new double[][]
                    { { bx, 0.08 }, { bx + side * 0.12, 0.14 }, { bx + side * 0.17, 0.26 },
                      { bx + side * 0.15, 0.36 } };
                    for( int i = 0; i < pts.length - 1; i++ )
                    {
                        // Taper per segment: r0 goes 0.05, 0.0333, 0.0167, while r1 is the next r0
                        // plus 0.004 (0.0373, 0.0207, 0.004), so neighbouring boxes overlap
                        // instead of leaving gaps.
                        final double r0 = 0.05 * ( 1 - i / 3.0 ), r1 = 0.05 * ( 1 - ( i + 1 ) / 3.0 ) + 0.004;
                        horn( w, pts[ i ][ 0 ], pts[ i ][ 1 ], pts[ i + 1 ][ 0 ], pts[ i + 1 ][ 1 ], r0, r1, 0xFFF5ECD7 );
                    }
                }
                break;
            case 4: // Hexenhut: breite Krempe + Band + nach hinten gekippte Spitze
                ring( w, seg, 0, 0, 0.48, 0xFF1E1A24 ); // Krempe
                tube( w, seg, 0.235, 0, 0.06, 0xFF7B1FA2 );
                for( int i = 0; i < seg; i++ )
                {
                    final double a1 = Math.PI * 2 * i / seg, a2 = Math.PI * 2 * ( i + 1 ) / seg;
                    // All segments share one apex at (−0.08, 0.50, −0.12), so the cone tip leans
                    // left and back from the 0.23 base circle.
                    CosmeticModules.quad( w, new double[]
                    { Math.cos( a1 ) * 0.23, 0.06, Math.sin( a1 ) * 0.23 }, new double[]
                    { Math.cos( a2 ) * 0.23, 0.06, Math.sin( a2 ) * 0.23 }, new double[]
                    { -0.08, 0.50, -0.12 }, new double[]
                    { -0.08, 0.50, -0.12 }, ( i % 2 ) == 0 ? 0xFF26212E : 0xFF2E2838 );
                }
                break;
            case 5: // Weihnachtsmütze: weißer Rand + roter Kegel nach hinten + weiße Bommel
                tube( w, seg, 0.29, -0.02, 0.09, 0xFFF5F5F5 );
                for( int i = 0; i < seg; i++ )
                {
                    final double a1 = Math.PI * 2 * i / seg, a2 = Math.PI * 2 * ( i + 1 ) / seg;
                    // Base radius 0.28 at height 0.07, the top of the white rim, with the apex
                    // pulled back to z −0.20; colours alternate per segment.
                    CosmeticModules.quad( w, new double[]
                    { Math.cos( a1 ) * 0.28, 0.07, Math.sin( a1 ) * 0.28 }, new double[]
                    { Math.cos( a2 ) * 0.28, 0.07, Math.sin( a2 ) * 0.28 }, new double[]
                    { 0, 0.38, -0.20 }, new double[]
                    { 0, 0.38, -0.20 }, i % 2 == 0 ? 0xFFD32F2F : 0xFFC62828 );
                }
                dome( w, seg, 0.33, 0.07, 0.07, 0xFFFFFFFF ); // Bommel, obere Hälfte
                dome( w, seg, 0.40, 0.07, -0.07, 0xFFFFFFFF ); // Bommel, untere Hälfte
                break;
            case 6: // Cowboyhut: seitlich hochgebogene Krempe + Schaft + Band + Deckel
                for( int i = 0; i < seg; i++ )
                {
                    final double a1 = Math.PI * 2 * i / seg, a2 = Math.PI * 2 * ( i + 1 ) / seg;
                    // The |cos| lift raises the brim 0.08 at the sides (angle 0 and π) and leaves
                    // it flat at front and back (π/2, 3π/2).
                    final double up1 = Math.abs( Math.cos( a1 ) ) * 0.08, up2 = Math.abs( Math.cos( a2 ) ) * 0.08;
                    CosmeticModules.quad( w, new double[]
                    { Math.cos( a1 ) * 0.24, 0, Math.sin( a1 ) * 0.24 },
                          // Krempe
                          new double[]
                          { Math.cos( a1 ) * 0.50, up1, Math.sin( a1 ) * 0.50 }, new double[]
                          { Math.cos( a2 ) * 0.50, up2, Math.sin( a2 ) * 0.50 }, new double[]
                          { Math.cos( a2 ) * 0.24, 0, Math.sin( a2 ) * 0.24 }, 0xFF8D6E63 );
                }
                tube( w, seg, 0.24, 0, 0.24, 0xFF795548 ); // Schaft
                tube( w, seg, 0.245, 0.02, 0.05, 0xFF3E2723 );
                ring( w, seg, 0.24, 0, 0.24, 0xFF6D4C41 );
                break;
            case 7: // Katzenohren: zwei Pyramiden + rosa Innenseite
                for( int side = -1; side <= 1; side += 2 )
                {
                    final double x = side * 0.15;
                    // Base triangle l, r, b plus the tip form a three-sided pyramid; each face is
                    // a quad with the tip repeated.
                    final double[] l = { x - 0.085, 0, -0.03 }, r = { x + 0.085, 0, -0.03 }, b =
                    { x + side * 0.010, 0, 0.05 }, tip = { x + side * 0.03, 0.20, 0 };
                    CosmeticModules.quad( w, l, r, tip, tip, 0xFF26262C );
                    CosmeticModules.quad( w, r, b, tip, tip, 0xFF1C1C21 );
                    CosmeticModules.quad( w, b, l, tip, tip, 0xFF2E2E35 );
                    // Smaller triangle placed slightly forward in z so it shows on the front face
                    // of the ear.
                    final double[] il = { x - 0.05, 0.02, 0.036 }, ir = { x + 0.05, 0.02, 0.036 }, it =
                    { x + side * 0.025, 0.15, 0.012 };
                    CosmeticModules.quad( w, il, ir, it, it, 0xFFF48FB1 ); // rosa Ohrinnenseite
                }
                break;
            case 8: // Hasenohren: zwei Tuben (eins geknickt) + rosa Innenseite
                for( int side = -1; side <= 1; side += 2 )
                {
                    final double x = side * 0.11;
                    double[][] pts = side < 0 ? new double[][]
                    { { x, 0, 0 }, { x - 0.010, 0.12, 0 }, { x - 0.030, 0.26, -0.01 },
                      { x - 0.050, 0.38, -0.02 }, { x - 0.060, 0.46, -0.03 } } : new double[][]
                      { { x, 0, 0 }, { x + 0.020, 0.13, 0 }, { x + 0.060, 0.24, -0.02 },
                        { x + 0.160, 0.27, -0.06 }, { x + 0.250, 0.24, -0.09 } };
                    // After smoothing, the point count n comes from smooth, so every per-point
                    // array below is sized from it.
                    pts = CosmeticModules.smooth( pts, 3, false );
                    final int n = pts.length;
                    final double[] rad = new double[ n ], ri = new double[ n ];
                    final int[]    col = new int[ n ], ci = new int[ n ];
                    final double[][] inner = new double[ n ][];
                    for( int i = 0; i < n; i++ )
                    {
                        final double f = (double) i / ( n - 1 );
                        // Radius profile over f: f = 0 gives 0.05·sin(π/4)+0.012 ≈ 0.047, f =
                        // 0.3125 reaches sin(π/2) for the widest value 0.062, and f = 1 clamps to
                        // sin(π), leaving a 0.012 tip.
                        rad[ i ] = 0.050 * Math.sin( Math.PI * Math.min( 1, 0.25 + f * 0.80 ) ) + 0.012;
                        ri[ i ] = rad[ i ] * 0.55;
                        col[ i ] = 0xFFF5F5F5;
                        ci[ i ] = 0xFFF8BBD0;
                        // The inner tube follows the same path shifted forward in z by 0.6 of the
                        // outer radius, at 0.55 of that radius, so it shows on the front.
                        inner[ i ] = new double[]
                        { pts[ i ][ 0 ], pts[ i ][ 1 ], pts[ i ][ 2 ] + rad[ i ] * 0.6 };
                    }
                    CosmeticModules.tube( w, pts, rad, col, 10, false );
                    CosmeticModules.tube( w, inner, ri, ci, 8, false ); // rosa Ohrinnenseite
                }
                break;
            case 9: // Teufelshörner: zwei spitz zulaufende Hörner, rot bis dunkel
                for( int side = -1; side <= 1; side += 2 )
                {
                    final double[][] pts = CosmeticModules.smooth( new double[][]
                    { { side * 0.14, -0.02, 0.08 }, { side * 0.19, 0.08, 0.07 }, { side * 0.22, 0.17, 0.02 },
                      { side * 0.20, 0.25, -0.04 } }, 4, false );
                    final int n = pts.length;
                    final double[] rad = new double[ n ];
                    final int[] col = new int[ n ];
                    for( int i = 0; i < n; i++ )
                    {
                        final double f = (double) i / ( n - 1 );
                        // Radius falls linearly from 0.052 at the base to 0.002 at the tip.
                        rad[ i ] = 0.050 * ( 1 - f ) + 0.002;
                        // Colour is blended from bright red at the base to near-black at the tip,
                        // using the same fraction f as the radius.
                        col[ i ] = CosmeticModules.mix( 0xFFB71C1C, 0xFF3E0A0A, (float) f );
                    }
                    CosmeticModules.tube( w, pts, rad, col, 10, false );
                }
                break;
            case 10: // Kopfhörer: Bügel + zwei Ohrmuscheln mit Akzentfarbe
                final int n = 24;
                final double[][] band = new double[ n ][];
                final double[] br = new double[ n ];
                final int[] bc = new int[ n ];
                for( int i = 0; i < n; i++ )
                {
                    // Angle runs 0 to π over 24 points, so x sweeps from −0.29 to 0.29 while y
                    // rises from −0.2 at both ends to about 0.07 over the top of the head.
                    final double a = Math.PI * i / ( n - 1 );
                    band[ i ] = new double[]
                    { -Math.cos( a ) * 0.29, -0.2 + Math.sin( a ) * 0.27, 0.0 };
                    br[ i ] = 0.022; // Bügel
                    bc[ i ] = 0xFF9AA4AE;
                }
                CosmeticModules.tube( w, band, br, bc, 8, false );
                // Keeps the accent's RGB bits and forces alpha to fully opaque.
                final int acc = 0xFF000000 | ( CosmeticView.accent() & 0x00FFFFFF );
                for( int side = -1; side <= 1; side += 2 )
                {
                    // Ohrmuschel
                    CosmeticModules.tube( w, new double[][]
                    { { side * 0.25, -0.26, 0 }, { side * 0.33, -0.26, 0 } }, new double[]
                    { 0.11, 0.11 }, new int[]
                    { 0xFFE6EAEE, 0xFFB8C0C8 }, 20, false );
                    CosmeticModules.tube( w, new double[][]
                    { { side * 0.332, -0.26, 0 }, { side * 0.338, -0.26, 0 } }, new double[]
                    { 0.08, 0.08 }, new int[]
                    { acc, acc }, 20, false ); // Akzentscheibe außen
                }
                break;
            default: // Krone: Reif + acht Zacken + Edelsteine
                // Gold band of radius 0.27 from height 0 to 0.10, which the spikes and gems below
                // build on.
                tube( w, seg, 0.27, 0, 0.10, 0xFFFFC107 );
                for( int i = 0; i < 8; i++ )
                {
                    // d is half the 2π/8 spacing, so the base edges of neighbouring spikes meet;
                    // each spike rises from the band top at 0.10 to a point at 0.22.
                    final double a = Math.PI * 2 * i / 8, d = Math.PI / 8, r = 0.27;
                    // Zacke
                    CosmeticModules.quad( w, new double[]
                    { Math.cos( a - d ) * r, 0.10, Math.sin( a - d ) * r }, new double[]
                    { Math.cos( a + d ) * r, 0.10, Math.sin( a + d ) * r }, new double[]
                    { Math.cos( a ) * r, 0.22, Math.sin( a ) * r }, new double[]
                    { Math.cos( a ) * r, 0.22, Math.sin( a ) * r }, 0xFFFFD54F );
                    // Gem radius 0.275 sits just outside the 0.27 band; each gem spans ±0.08 rad
                    // and y 0.035 to 0.07, alternating red and blue.
                    final double rs = 0.275;
                    // Edelstein am Reif
                    CosmeticModules.quad( w, new double[]
                    { Math.cos( a - 0.08 ) * rs, 0.035, Math.sin( a - 0.08 ) * rs }, new double[]
                    { Math.cos( a + 0.08 ) * rs, 0.035, Math.sin( a + 0.08 ) * rs }, new double[]
                    { Math.cos( a + 0.08 ) * rs, 0.07, Math.sin( a + 0.08 ) * rs }, new double[]
                    { Math.cos( a - 0.08 ) * rs, 0.07, Math.sin( a - 0.08 ) * rs }, i % 2 == 0 ? 0xFFD32F2F : 0xFF1976D2 );
                }
        }
        // Submits the whole batch; it must run after the switch and before endShapes restores the
        // state set by beginShapes.
        tes.func_78381_a();
        CosmeticModules.endShapes();
    }

    // ---- Primitive (Quads) -------------------------------------------------------------------------

    /** senkrechte Zylinderwand um die y-Achse (ohne Deckel und Boden) */
    private static void tube( final WorldRenderer w, final int seg, final double r, final double y0,
                              final double h, final int c )
    {
        // One quad per segment from y0 to y0 + h; no top or bottom is drawn, so callers close ends
        // with ring where needed.
        for( int i = 0; i < seg; i++ )
        {
            final double a1 = Math.PI * 2 * i / seg, a2 = Math.PI * 2 * ( i + 1 ) / seg;
            CosmeticModules.quad( w, new double[]
            { Math.cos( a1 ) * r, y0, Math.sin( a1 ) * r }, new double[]
            { Math.cos( a2 ) * r, y0, Math.sin( a2 ) * r }, new double[]
            { Math.cos( a2 ) * r, y0 + h, Math.sin( a2 ) * r }, new double[]
            { Math.cos( a1 ) * r, y0 + h, Math.sin( a1 ) * r }, c );
        }
    }

    /** Kuppel über y (halbe Ellipsoid-Schale, nach oben heller schattiert) */
    private static void dome( final WorldRenderer w, final int seg, final double y, final double r, final double h,
                              final int c )
    {
        // Five latitude bands from angle 0 to π/2: band radius is cos(p)·r and height y +
        // sin(p)·h, so a negative h builds the shell downward.
        final int rings = 5;
        for( int j = 0; j < rings; j++ )
        {
            final double p1 = Math.PI / 2 * j / rings, p2 = Math.PI / 2 * ( j + 1 ) / rings;
            final double r1 = Math.cos( p1 ) * r, r2 = Math.cos( p2 ) * r;
            final double y1 = y + Math.sin( p1 ) * h, y2 = y + Math.sin( p2 ) * h;
            // Shade factor grows from 0.8 at the lowest band to 0.96 at the top (0.8 + 0.2·4/5),
            // brightening the dome upward.
            final int shade = Pets.shade( c, 0.8F + 0.2F * j / rings );
            for( int i = 0; i < seg; i++ )
            {
                final double a1 = Math.PI * 2 * i / seg, a2 = Math.PI * 2 * ( i + 1 ) / seg;
                CosmeticModules.quad( w, new double[]
                { Math.cos( a1 ) * r1, y1, Math.sin( a1 ) * r1 }, new double[]
                { Math.cos( a2 ) * r1, y1, Math.sin( a2 ) * r1 }, new double[]
                { Math.cos( a2 ) * r2, y2, Math.sin( a2 ) * r2 }, new double[]
                { Math.cos( a1 ) * r2, y2, Math.sin( a1 ) * r2 }, shade );
            }
        }
    }

    /** Horn-Segment als achsenparalleler Quader zwischen zwei Punkten */
    private static void horn( final WorldRenderer w, final double x0, final double y0, final double x1,
                              final double y1, final double r0, final double r1, final int c )
    {
        // Box spans the two points in x (widened by 0.3 of each radius), in y from the lower point
        // to the higher plus r1, and ±r0 in z; e.g. right-side first segment
        // (0.27,0.08)→(0.39,0.14) gives x 0.255–0.401, y 0.08–0.177, z ±0.05.
        Pets.box( w, Math.min( x0, x1 ) - r0 * 0.3, Math.min( y0, y1 ), -r0, Math.max( x0, x1 ) + r1 * 0.3,
                  Math.max( y0, y1 ) + r1, r0, c );
    }

    /** flache Scheibe (gefüllter Donut / Kreis) in Höhe y */
    private static void ring( final WorldRenderer w, final int seg, final double y, final double rIn,
                              final double rOut, final int c )
    {
        // Each quad joins the inner and outer circle across one segment; with rIn = 0 the inner
        // vertices coincide and the ring becomes a filled disk.
        for( int i = 0; i < seg; i++ )
        {
            final double a1 = Math.PI * 2 * i / seg, a2 = Math.PI * 2 * ( i + 1 ) / seg;
            CosmeticModules.quad( w, new double[]
            { Math.cos( a1 ) * rIn, y, Math.sin( a1 ) * rIn }, new double[]
            { Math.cos( a1 ) * rOut, y, Math.sin( a1 ) * rOut }, new double[]
            { Math.cos( a2 ) * rOut, y, Math.sin( a2 ) * rOut }, new double[]
            { Math.cos( a2 ) * rIn, y, Math.sin( a2 ) * rIn }, c );
        }
    }
}

/*
 * Draws a procedural tail on the own player after each player render. onRender wraps placement and
 * drawing between two GlStateManager calls, the second in a finally block. drawPlaced either hands
 * off to a custom selection or builds geometry, and draw picks a shape by style index. chain
 * produces a swaying line of points. radius and color give each point's thickness and color from
 * its position f, which runs from 0 at the base to 1 at the tip. A wardrobe custom colour
 * overrides the built-in palettes.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Wardrobe tail cosmetic rendered on the own player. */
public final class Tail extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting STYLE = new ModeSetting("style", "Art",
            new String[]{"Fuchs","Katze","Drache","Teufel","Wolf","Kitsune"}, "Fuchs");
    public Tail() { super("tail", "Schwanz", "Fuchs-, Katzen-, Drachen-, Teufels-, Wolfs- oder Kitsune-Schwanz (mit Ascend-Spielern teilbar).", Category.KOSMETIK); }
    @Override public String icon() { return "star"; }
    @Override public void init() { bindEnabled(ON::get, ON::set); add(STYLE); SafeEvents.register(this); }

    @SubscribeEvent public void onRender(RenderPlayerEvent.Post e) {
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(e)) return;
        // Paired with the call in finally, so the state is restored even if placement or drawing
        // throws.
        GlStateManager.func_179094_E();
        try {
            CosmeticPlacement.apply(e, CosmeticPlacement.baseKey("tail"), "tail");
            drawPlaced(e);
        } finally { GlStateManager.func_179121_F(); }
    }

    private void drawPlaced(RenderPlayerEvent.Post e) {
        if (!CosmeticView.flag(ON, ON.on()) || !CosmeticModules.self(e)) return;
        // A true return means a custom model was drawn for this style, and it replaces the
        // built-in tail.
        if (CustomCosmetics.drawSelection(e, "Atelier-Schwanz-" + CustomCosmetics.slug(CosmeticView.text(STYLE, STYLE.get())), 1f)) return;
        AbstractClientPlayer p = (AbstractClientPlayer) e.entityPlayer;
        float t = (p.field_70173_aa + e.partialRenderTick) / 20f;
        // Capped at 1 so that movement cannot push sway speed and amplitude in chain past their
        // full values.
        float move = Math.min(1f, CosmeticModules.lerp(p.field_70722_aY, p.field_70721_aZ, e.partialRenderTick));
        CosmeticModules.beginShapes();
        GlStateManager.func_179126_j();
        CosmeticModules.toBody(e);
        Tessellator tes = Tessellator.func_178181_a(); WorldRenderer w = tes.func_178180_c();
        w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        draw(w, CosmeticView.index(STYLE), t, move);
        tes.func_78381_a();
        CosmeticModules.endShapes();
    }

    /**
     * Case 5 draws three chains with style 0's radius and color. Case 2 adds spikes along the
     * chain, and case 3 adds a flat head at the tip.
     */
    static void draw(WorldRenderer w, int s, float t, float v) {
        switch (s) {
            case 1: one(w, s, chain(18, .72, 150, t, v, 0,0), 0); break;
            case 2: { double[][] c = chain(16, .80, 70, t, v, 0,0); one(w, s, c, 0);
                // Every third point from index 2 gets a short two-point tube rising above the
                // chain; with 16 points that is indices 2, 5, 8 and 11.
                for (int i = 2; i < c.length - 2; i += 3) { float f=(float)i/(c.length-1); double r=radius(s,f);
                    double[][] sp={{c[i][0],c[i][1]+r*.8,c[i][2]},{c[i][0],c[i][1]+r+.05*(1-f)+.02,c[i][2]-.02}};
                    CosmeticModules.tube(w, sp, new double[]{.028*(1-f)+.01,.001}, new int[]{0xFF1B5E20,0xFFAED581}, 6,false);} break; }
            case 3: { double[][] c = chain(18, .70, 120, t, v, 0,0); one(w, s, c, 0); double[] a=c[c.length-2], b=c[c.length-1];
                // d points along the last segment and side is its horizontal perpendicular, so the
                // head lies flat around the tip.
                double[] d=CosmeticModules.norm(b[0]-a[0],b[1]-a[1],b[2]-a[2]), side=CosmeticModules.norm(-d[2],0,d[0]); double sc=.075;
                double[] tip={b[0]+d[0]*sc*1.6,b[1]+d[1]*sc*1.6,b[2]+d[2]*sc*1.6}, l={b[0]+side[0]*sc,b[1]+side[1]*sc,b[2]+side[2]*sc}, r={b[0]-side[0]*sc,b[1]-side[1]*sc,b[2]-side[2]*sc};
                double[] back={b[0]-d[0]*sc*.4,b[1]-d[1]*sc*.4+.012,b[2]-d[2]*sc*.4}; int c1=color(s,1,0), c2=CosmeticModules.shade(c1,.7f)|0xFF000000;
                // The second quad sits .024 lower, in reverse vertex order, with a darker and
                // fully opaque color, giving the head an underside.
                CosmeticModules.quad(w,back,l,tip,r,c1); CosmeticModules.quad(w,new double[]{back[0],back[1]-.024,back[2]},r,tip,l,c2); break; }
            case 4: one(w, s, chain(16, .70, 40, t, v, 0,0), 0); break;
            // k runs from -1 to 1. The two outer chains are shorter (.65) and less bent (90), and
            // are offset in yaw by ±.55 and in sway phase by ±1.3.
            case 5: for (int k=-1;k<=1;k++) one(w, 0, chain(16, .70-Math.abs(k)*.05, 110-Math.abs(k)*20, t,v,k*.55,k*1.3), k); break;
            default: one(w, s, chain(16, .72, 95, t, v, 0,0), 0); break;
        }
    }
    private static void one(WorldRenderer w,int s,double[][] c,int variant){ int n=c.length;double[] r=new double[n];int[] col=new int[n];
        // f = i/(n-1), so n must be at least 2; every chain built in draw has 16 or 18 points.
        for(int i=0;i<n;i++){float f=(float)i/(n-1);r[i]=radius(s,f);col[i]=color(s,f,variant);} CosmeticModules.tube(w,c,r,col,12,false); }
    /**
     * Starts at (0, .78, -.13), pitched -62 degrees, and adds bend/(n-1) degrees per step, so bend
     * 95 ends at +33 degrees. Step length is len*1.3/(n-1), which is .0624 for 16 points with len
     * .72. Yaw sways by a sine whose phase lags .32 per point and whose amplitude grows toward the
     * tip, so the wave runs down the tail. As v goes from 0 to 1, speed rises from 2 to 7 and
     * amplitude from .32 to .77.
     */
    static double[][] chain(int n,double len,double bend,float t,float v,double yawOff,double phase){double[][]out=new double[n][];double x=0,y=.78,z=-.13,pitch=Math.toRadians(-62);double step=(len*1.30)/(n-1),speed=2.0+v*5.0f,amp=.32+v*.45;out[0]=new double[]{x,y,z};for(int i=1;i<n;i++){float f=(float)i/(n-1);double yaw=yawOff+Math.sin(t*speed-i*.32+phase)*amp*(.15+f);pitch+=Math.toRadians(bend)/(n-1);x+=Math.sin(yaw)*Math.cos(pitch)*step;z-=Math.cos(yaw)*Math.cos(pitch)*step;y+=Math.sin(pitch)*step;out[i]=new double[]{x,y,z};}return out;}
    /**
     * The default width swells in the middle: about .045 at the base and about .12 at f=.5, minus
     * .02 past f=.96.
     */
    private static double radius(int s,float f){ switch(s){case 1:return .036-.010*f; case 2:return .085*(1-f)+.010; case 3:return .020-.006*f; case 4:return .045+.060*Math.sin(Math.PI*Math.min(1,f*1.05))*(1-f*.25); default:return .040+.085*Math.sin(Math.PI*Math.min(1,f*1.08+.02))+(f>.96?-.020:0);} }
    /**
     * A non-negative custom colour wins. Styles 0, 4 and 5 then get a near-white tip past f=.8;
     * other points blend from a darker shade up to the colour.
     */
    private static int color(int s,float f,int variant){ int own=Wardrobe.customColor("tail"); if(own>=0){ int base=0xFF000000|own; return f>.8f&&(s==0||s==4||s==5)?CosmeticModules.mix(base,0xFFFFFFFF,.75f):CosmeticModules.mix(0xFF000000|CosmeticModules.shade(base,.8f),base,f);}
        // The default palette blends orange to white as f goes from .78 to .88, and stays white
        // beyond that.
        switch(s){case 1:return CosmeticModules.mix(0xFF2E2E36,0xFF46464F,f); case 2:return CosmeticModules.mix(0xFF2E7D32,0xFF66BB6A,f*.7f); case 3:return CosmeticModules.mix(0xFF8E1414,0xFFE53935,f); case 4:return f>.82f?CosmeticModules.mix(0xFF8A8F96,0xFF3A3D42,(f-.82f)/.18f):CosmeticModules.mix(0xFF6D7178,0xFF9AA0A8,f); default:return f>.78f?CosmeticModules.mix(0xFFE8702A,0xFFFAFAFA,Math.min(1,(f-.78f)/.1f)):CosmeticModules.mix(0xFFC9541A,0xFFF08A3C,f);} }
}

/*
 * Directs an automatic camera around one subject, or around the subject and an opponent, and
 * returns one camera pose per frame. Each update call checks for a cut or a duel entry and builds
 * the current shot's wanted position. That position is clamped to a distance limit and moved clear
 * of occlusion, then eased toward with exponential smoothing. The result is corrected for
 * collisions, and the field of view is widened until the fighters fit. Smoothed position, look
 * target, FOV and last-frame data persist between calls. sceneMotion and filmStyle configure later
 * updates, and reset forces a fresh cut.
 */
package de.dranetor.client.module.general;

/** Director of smooth procedural camera shots driven by an external time base. */
public final class CineDirector {
    public static final int ORBIT = 0;
    public static final int CHASE = 1;
    public static final int SIDE = 2;
    public static final int LOW = 3;
    public static final int CRANE = 4;
    public static final int TRIPOD = 5;
    public static final int ACTION = 6;
    public static final int DUEL = 7;
    /**
     * Cyclic order of the non-action shots, indexed by count. Only values 0 to 5 appear, so ACTION
     * and DUEL are reached only through the action flag or an opponent.
     */
    private static final int[] ORDER = {1, 0, 2, 4, 3, 5, 1, 2, 0, 5};
    private static final String[] NAMES_DE = {"Kreisfahrt", "Verfolgung", "Seitenfahrt", "Untersicht", "Kran", "Stativ", "Nah dran", "Duell"};
    private static final String[] NAMES_EN = {"Orbit", "Chase", "Tracking", "Low angle", "Crane", "Tripod", "Close-up", "Duel"};
    /**
     * base is a yaw offset in degrees for solo shots, but in DUEL it is a side sign of ±1. tx, ty,
     * tz hold the fixed TRIPOD position.
     */
    private int shot = -1; private int count; private double shotStart = Double.NaN, shotLen, base, tx, ty, tz;
    /**
     * cx, cy, cz is the smoothed camera and lx, ly, lz the smoothed look target. When snap is set,
     * the next frame jumps to the target instead of easing.
     */
    private double cx, cy, cz, lx, ly, lz, smoothYaw; private boolean snap = true; private double lastX, lastY, lastZ, lastT = Double.NaN;
    private boolean inAction; private double smoothFov = 70.0; private boolean film; private double visibleHeight = 1.0;
    /**
     * Reused buffer so CinematicSceneMotion.apply can edit a shot position in place.
     */
    private int scene = -1; private double sceneProgress; private final double[] scenePosition = new double[3];

    /** Sets the scene motion applied to non-duel shots in film style. */
    public void sceneMotion(int scene, double progress) { this.scene = scene; this.sceneProgress = progress; }

    /** Enables film style; outside portrait mode the visible height is letterboxed. */
    public void filmStyle(boolean film, boolean portrait) { this.film = film; visibleHeight = film && !portrait ? (double) 20 / 27 : 1.0; }

    /** Clears transient shot state. */
    public void reset() { shot = -1; shotStart = Double.NaN; snap = true; lastT = Double.NaN; inAction = false; count = 0; }

    /** Returns the current shot's name; empty before the first shot. */
    public String shotName(boolean english) { return shot < 0 ? "" : english ? NAMES_EN[shot] : NAMES_DE[shot]; }

    /** Fade after a cut: 100% -> 0% over 0.22 seconds, measured on the external shot clock. */
    public float cutFade(double t) {
        // Stays 0 while shotStart is NaN. Example: 0.11 s after a cut gives 0.5. Recovery resets
        // of shotStart below replay the fade.
        double s = t - shotStart; return Double.isNaN(s) || s < 0 || s > .22 ? 0F : (float) (1 - s / .22);
    }

    /** Computes the camera as a new array `{x,y,z,yaw,pitch,fov}`. */
    public double[] update(double t, double x, double y, double z, float yaw, boolean action, Occlusion occ, double dt) {
        // Solo form: no opponent and a 16:9 aspect.
        return update(t, x, y, z, yaw, action, null, 16.0 / 9.0, occ, dt);
    }

    /** Duel-aware overload. `opponent = {x,y,z}` when present; null keeps the one-subject shots. */
    public double[] update(double t, double x, double y, double z, float yaw, boolean action, double[] opponent, double aspect, Occlusion occ, double dt) {
        // dt is clamped to 0..0.1 so a stalled frame cannot overshoot the smoothing. An opponent
        // with a non-finite coordinate, or more than 64 units away, is dropped and the solo shots
        // are used.
        dt = Math.max(0, Math.min(0.1, dt)); aspect = Math.max(.25, aspect); if (opponent != null && (!Double.isFinite(opponent[0]) || !Double.isFinite(opponent[1]) || !Double.isFinite(opponent[2]) || Math.sqrt(Math.pow(opponent[0] - x, 2) + Math.pow(opponent[1] - y, 2) + Math.pow(opponent[2] - z, 2)) > 64)) opponent = null;
        // A backward time step over 0.05 or a summed per-axis move over 14 counts as a teleport.
        // This is never true on the first call.
        boolean jumped = !Double.isNaN(lastT) && (t < lastT - .05 || Math.abs(x - lastX) + Math.abs(z - lastZ) + Math.abs(y - lastY) > 14);
        // Horizontal units per second. Example: 0.5 units in 0.05 s gives 10, which adds 1.5 to
        // the CHASE distance.
        double speed = Double.isNaN(lastT) || t <= lastT ? 0 : Math.hypot(x - lastX, z - lastZ) / Math.max(.001, t - lastT); lastX = x; lastY = y; lastZ = z; lastT = t; boolean duel = opponent != null;
        // The axis points from the subject to the opponent. base records which side of that axis
        // the current camera is on, so the view keeps that side. In film style with a prior shot
        // and no jump, the camera eases in unless it sits nearly on the fighters' line (separation
        // under .55).
        if (duel && (shot != DUEL || jumped)) { boolean continuous = film && shot >= 0 && !jumped; if (continuous && duelSeparation(cx, cz, x, z, opponent[0], opponent[2]) < .55) continuous = false; double axis = Math.toDegrees(Math.atan2(opponent[2] - z, opponent[0] - x)); if (film && Math.hypot(opponent[0] - x, opponent[2] - z) < 1.5) axis = yaw + 90; double side = (cx - x) * -Math.sin(Math.toRadians(axis)) + (cz - z) * Math.cos(Math.toRadians(axis)); base = side < 0 ? -1 : 1; smoothYaw = axis; shot = DUEL; shotStart = t; snap = !continuous; }
        else if (!duel && (shot < 0 || shot == DUEL || jumped || t - shotStart > shotLen || action && !inAction)) { boolean leaveDuel = film && shot == DUEL && !jumped; cut(t, x, y, z, yaw, action); if (leaveDuel) snap = false; }
        // Stored after the cut test, so only a false-to-true edge of action forces a cut.
        inAction = action;
        // The look target is the head height 1.5 above the subject, or the fighters' midpoint
        // raised by 1. The anchor stays on the subject's head as the origin of all collision rays.
        double hx = x, hy = y + 1.5, hz = z, anchorX = hx, anchorY = hy, anchorZ = hz; if (duel) { hx = (x + opponent[0]) * .5; hy = (y + opponent[1]) * .5 + 1; hz = (z + opponent[2]) * .5; }
        double actionSpan = duel ? Math.sqrt(Math.pow(opponent[0] - x, 2) + Math.pow(opponent[1] - y, 2) + Math.pow(opponent[2] - z, 2)) : 0;
        // Example: a span of 6 gives 8 + 12 = 20, inside the 12..36 range.
        double cameraLimit = duel ? Math.max(12, Math.min(36, 8 + actionSpan * 2)) : 24;
        double u = t - shotStart, px, py, pz, fov = film ? 62 : 70, lookY = hy;
        switch (shot) {
            // Circles the target at radius 6.2, turning 7 degrees per second in film style or 11
            // otherwise.
            case ORBIT -> { double yr = Math.toRadians(base + u * (film ? 7 : 11)), dist = 6.2; px = hx - Math.sin(yr) * dist; pz = hz + Math.cos(yr) * dist; py = hy + 1.6; }
            // smoothYaw follows the subject's yaw at rate 2.2 per second. The camera trails it at
            // 4.4 units plus up to 2 more with speed, shifted 1.1 to the side.
            case CHASE -> { smoothYaw += CameraPath.wrap(yaw - smoothYaw) * (1 - Math.exp(-dt * 2.2)); double yr = Math.toRadians(smoothYaw), dist = 4.4 + Math.min(2, speed * .15); px = hx + Math.sin(yr) * dist + Math.cos(yr) * 1.1; pz = hz - Math.cos(yr) * dist + Math.sin(yr) * 1.1; py = hy + .7; fov = 74; }
            case SIDE -> { double yr = Math.toRadians(base), dist = 5.5; px = hx + Math.cos(yr) * dist; pz = hz + Math.sin(yr) * dist; py = hy + .2; fov = 62; }
            // Dollies in from 3.8 to a floor of 2.6 after 6 s, sitting 0.35 above the feet.
            case LOW -> { double yr = Math.toRadians(base), dist = 3.8 - Math.min(1.2, u * .2); px = hx - Math.sin(yr) * dist; pz = hz + Math.cos(yr) * dist; py = y + .35; lookY = hy + .2; fov = 66; }
            // Distance falls from 11 to 7 and height from 8 to 4.5, both over 5 s.
            case CRANE -> { double yr = Math.toRadians(base + u * (film ? 2.5 : 4)), dist = 11 - Math.min(4, u * .8), h = 8 - Math.min(3.5, u * .7); px = hx - Math.sin(yr) * dist; pz = hz + Math.cos(yr) * dist; py = hy + h; fov = 72; }
            // FOV narrows by 1.6 per unit of horizontal distance. Example: 10 units gives 54. Past
            // 20 units, shotLen 0 forces a cut on the next frame.
            case TRIPOD -> { px = tx; py = ty; pz = tz; fov = Math.max(38, 70 - Math.hypot(hx - tx, hz - tz) * 1.6); if (Math.hypot(hx - tx, hz - tz) > 20) shotLen = 0; }
            case DUEL -> {
                // In film style the turn is folded into ±90 degrees. When the fighters swap
                // places, the camera then keeps its view of the line instead of swinging around.
                double axis = Math.toDegrees(Math.atan2(opponent[2] - z, opponent[0] - x)), turn = CameraPath.wrap(axis - smoothYaw);
                if (film) { if (turn > 90) turn -= 180; if (turn < -90) turn += 180; }
                // Yaw freezes while the fighters are within 1.5 of each other. It jumps fully when
                // separation is under .5, and otherwise eases.
                if (!film || Math.hypot(opponent[0] - x, opponent[2] - z) > 1.5)
                    smoothYaw += turn * (film && duelSeparation(cx, cz, x, z, opponent[0], opponent[2]) < .5 ? 1 : (1 - Math.exp(-dt * (film ? .65 : 2))));
                // dist fits half the span plus 1.5 into the half-angle tangent, with aspect capped
                // at .8. Example outside film: span 8 at 16:9 gives 5.5 / (0.700 × 0.8) ≈ 9.8.
                double yr = Math.toRadians(smoothYaw),
                        span = Math.sqrt((x - opponent[0]) * (x - opponent[0]) + (y - opponent[1]) * (y - opponent[1]) + (z - opponent[2]) * (z - opponent[2])),
                        dist = Math.max(5.5, (span * .5 + 1.5) / (Math.tan(Math.toRadians(film ? 31 : 35)) * Math.min(.8, aspect * .8) * visibleHeight));
                px = hx - Math.sin(yr) * dist * base; pz = hz + Math.cos(yr) * dist * base; py = Math.max(y, opponent[1]) + 3.4;
            }
            default -> { double yr = Math.toRadians(base + u * (film ? 12 : 22)), dist = 3.1; px = hx - Math.sin(yr) * dist; pz = hz + Math.cos(yr) * dist; py = hy + .5; fov = 60; }
        }
        // Applied to the wanted position before clamping, and never during duels.
        if (film && scene >= 0 && !duel) { scenePosition[0] = px; scenePosition[1] = py; scenePosition[2] = pz; CinematicSceneMotion.apply(scenePosition, hx, hy, hz, scene, sceneProgress); px = scenePosition[0]; py = scenePosition[1]; pz = scenePosition[2]; }
        double wantedDistance = Math.sqrt(Math.pow(px - hx, 2) + Math.pow(py - hy, 2) + Math.pow(pz - hz, 2));
        // Example: 30 units wanted against a limit of 24 scales the offset by 0.8.
        if (wantedDistance > cameraLimit) { double k = cameraLimit / wantedDistance; px = hx + (px - hx) * k; py = hy + (py - hy) * k; pz = hz + (pz - hz) * k; }
        // desired also serves as the fallback target for the recovery jumps below.
        double[] desired = safeShot(occ, anchorX, anchorY, anchorZ, hx, hy, hz, px, py, pz, opponent); px = desired[0]; py = desired[1]; pz = desired[2];
        double oldX = cx, oldY = cy, oldZ = cz; boolean wasSnap = snap;
        if (snap) { cx = px; cy = py; cz = pz; lx = hx; ly = lookY; lz = hz; snap = false; }
        else {
            // Exponential factors keep the easing independent of frame rate. A rate of 30 for
            // TRIPOD holds the camera almost fixed.
            double kc = 1 - Math.exp(-dt * (shot == TRIPOD ? 30 : film ? 3.6 : 5.5)), kl = 1 - Math.exp(-dt * (film ? 5 : 7));
            cx += (px - cx) * kc; cy += (py - cy) * kc; cz += (pz - cz) * kc; lx += (hx - lx) * kl; ly += (lookY - ly) * kl; lz += (hz - lz) * kl;
        }
        // The second move, from the old camera to the new one, stops the camera passing through
        // geometry between frames. If the view back to the anchor is below .98 clear, the camera
        // jumps to desired and the shot clock restarts.
        double[] safe = CameraCollision.move(occ, anchorX, anchorY, anchorZ, cx, cy, cz); if (!wasSnap) { safe = CameraCollision.move(occ, oldX, oldY, oldZ, safe[0], safe[1], safe[2]); if (CameraCollision.clearance(occ, anchorX, anchorY, anchorZ, safe[0], safe[1], safe[2]) < .98) { safe = desired; shotStart = t; lx = hx; ly = lookY; lz = hz; } } cx = safe[0]; cy = safe[1]; cz = safe[2];
        // Jumps when the camera exceeds the limit, or when the look target lags more than max(4,
        // span).
        if (Math.sqrt(Math.pow(cx - hx, 2) + Math.pow(cy - hy, 2) + Math.pow(cz - hz, 2)) > cameraLimit || Math.sqrt(Math.pow(lx - hx, 2) + Math.pow(ly - lookY, 2) + Math.pow(lz - hz, 2)) > Math.max(4, actionSpan)) { cx = desired[0]; cy = desired[1]; cz = desired[2]; lx = hx; ly = lookY; lz = hz; shotStart = t; }
        if (film && duel && duelSeparation(cx, cz, x, z, opponent[0], opponent[2]) < .45 && duelSeparation(desired[0], desired[2], x, z, opponent[0], opponent[2]) > .75) { cx = desired[0]; cy = desired[1]; cz = desired[2]; lx = hx; ly = lookY; lz = hz; shotStart = t; }
        if (duel && occ != null && !visible(occ, opponent, cx, cy, cz) && visible(occ, opponent, desired[0], desired[1], desired[2])) { cx = desired[0]; cy = desired[1]; cz = desired[2]; lx = hx; ly = lookY; lz = hz; shotStart = t; }
        // Up to three passes pull the camera back along the view line while the fighters need more
        // than 90 degrees. Example: 110 gives a scale of tan 55 / tan 42 ≈ 1.59. A pass stops
        // early if the move breaks the limit or is blocked.
        if (duel) for (int i = 0; i < 3; i++) { double yawNow = Math.toDegrees(Math.atan2(cx - lx, lz - cz)), pitchNow = -Math.toDegrees(Math.atan2(ly - cy, Math.hypot(lx - cx, lz - cz))), required = Math.max(fitFov(cx, cy, cz, yawNow, pitchNow, x, y, z, aspect, visibleHeight), fitFov(cx, cy, cz, yawNow, pitchNow, opponent[0], opponent[1], opponent[2], aspect, visibleHeight));
            if (required <= 90) break; double scale = Math.max(1.15, Math.tan(Math.toRadians(required * .5)) / Math.tan(Math.toRadians(42))), wider[] = CameraCollision.move(occ, cx, cy, cz, lx + (cx - lx) * scale, ly + (cy - ly) * scale, lz + (cz - lz) * scale);
            if (Math.sqrt(Math.pow(wider[0] - hx, 2) + Math.pow(wider[1] - hy, 2) + Math.pow(wider[2] - hz, 2)) > cameraLimit || CameraCollision.clearance(occ, anchorX, anchorY, anchorZ, wider[0], wider[1], wider[2]) < .99) break; cx = wider[0]; cy = wider[1]; cz = wider[2]; }
        // Pitch is positive when the camera looks down.
        double dx = lx - cx, dy = ly - cy, dz = lz - cz, camYaw = Math.toDegrees(Math.atan2(-dx, dz)),
                camPitch = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        if (duel) fov = Math.max(fov, Math.max(fitFov(cx, cy, cz, camYaw, camPitch, x, y, z, aspect, visibleHeight), fitFov(cx, cy, cz, camYaw, camPitch, opponent[0], opponent[1], opponent[2], aspect, visibleHeight)));
        if (film && !duel) fov = Math.max(fov, fitFov(cx, cy, cz, camYaw, camPitch, x, y, z, aspect, visibleHeight));
        // FOV widens at once but narrows gradually, and output is capped at 100.
        smoothFov = wasSnap || fov > smoothFov ? fov : smoothFov + (fov - smoothFov) * (1 - Math.exp(-dt * (film ? 1.2 : 2)));
        return new double[]{cx, cy, cz, camYaw, camPitch, Math.min(100, smoothFov)};
    }
    /**
     * Returns the sine of the angle between the fighters' line and the direction from their
     * midpoint to the camera: 1 when perpendicular, 0 on the line. Fighters under 1 apart give 1,
     * and a camera within 0.1 of the midpoint gives 0.
     */
    static double duelSeparation(double cx, double cz, double x, double z, double ox, double oz) { double dx = ox - x, dz = oz - z, span = Math.hypot(dx, dz); if (span < 1) return 1; double vx = cx - (x + ox) * .5, vz = cz - (z + oz) * .5, view = Math.hypot(vx, vz); return view < .1 ? 0 : Math.min(1, Math.abs(dx * vz - dz * vx) / (span * view)); }

    /**
     * A wanted spot that is fully clear, shows the opponent and, in film style, has separation of
     * at least .7 is kept. Otherwise it is rotated about the target by 0, ±35, ±70, ±105 and (film
     * duel) 180 degrees, at its own height and 2.5 higher. Each candidate is cut to its clear
     * fraction and scored: 4 × clearance, −.15 per radian, −.4 × relative jump from the current
     * camera, −.15 if raised, +.6 × separation and +6 if the opponent is visible.
     */
    private double[] safeShot(Occlusion occ,double ax,double ay,double az,double hx,double hy,double hz,double px,double py,double pz,double[]o) { double[]best=CameraCollision.move(occ,ax,ay,az,px,py,pz); if(occ==null||CameraCollision.clearance(occ,ax,ay,az,px,py,pz)>=1&&(o==null||visible(occ,o,px,py,pz)&&(!film||duelSeparation(px,pz,ax,az,o[0],o[2])>=.7)))return best; double bs=-Double.MAX_VALUE,dx=px-hx,dz=pz-hz,max=Math.max(1,Math.hypot(dx,dz)); int m=film&&o!=null?8:7; for(int i=0;i<m*2;i++){int j=i%m;double a=Math.toRadians(j==7?180:j==0?0:(j+1)/2*35*(j%2==1?1:-1)),sx=hx+dx*Math.cos(a)-dz*Math.sin(a),sy=py+(i>=m?2.5:0),sz=hz+dx*Math.sin(a)+dz*Math.cos(a);double f=CameraCollision.clearance(occ,ax,ay,az,sx,sy,sz),c[]={ax+(sx-ax)*f,ay+(sy-ay)*f,az+(sz-az)*f},cont=snap?0:Math.sqrt((cx-c[0])*(cx-c[0])+(cy-c[1])*(cy-c[1])+(cz-c[2])*(cz-c[2]))/max,s=f*4-Math.abs(a)*.15-cont*.4-(i>=m?.15:0)+(o==null?0:.6*duelSeparation(c[0],c[2],ax,az,o[0],o[2])); if(o!=null&&visible(occ,o,c[0],c[1],c[2]))s+=6; if(s>bs){bs=s;best=c;}} return best; }
    /**
     * Both points, 0.5 and 1.5 above the opponent's feet, must reach the camera at least .99
     * clear.
     */
    private static boolean visible(Occlusion occ,double[]o,double x,double y,double z){return occ.clear(o[0],o[1]+1.5,o[2],x,y,z)>=.99&&occ.clear(o[0],o[1]+.5,o[2],x,y,z)>=.99;}
    static double fitFov(double cx,double cy,double cz,double yaw,double pitch,double x,double y,double z,double aspect){return fitFov(cx,cy,cz,yaw,pitch,x,y,z,aspect,1);}
    /**
     * Projects the eight corners of a 1-wide box, from 0.15 below the feet to 2.15 above. The FOV
     * is fitted so each corner stays within 80% of the width and 76% of the visible height. A
     * corner not more than 0.1 in front returns 150. Example: a largest tangent of 1 gives 90
     * degrees.
     */
    static double fitFov(double cx,double cy,double cz,double yaw,double pitch,double x,double y,double z,double aspect,double visibleHeight){double yr=Math.toRadians(yaw),pr=Math.toRadians(pitch),tangent=0;
        for(int ix=-1;ix<=1;ix+=2)for(int iz=-1;iz<=1;iz+=2)for(int iy=0;iy<=1;iy++){double dx=x+ix*.5-cx,dy=y+(iy==0?-.15:2.15)-cy,dz=z+iz*.5-cz,fx=-Math.sin(yr)*Math.cos(pr),fy=-Math.sin(pr),fz=Math.cos(yr)*Math.cos(pr),depth=dx*fx+dy*fy+dz*fz; if(depth<=.1)return 150; double rx=dx*Math.cos(yr)+dz*Math.sin(yr),ry=-dx*Math.sin(yr)*Math.sin(pr)+dy*Math.cos(pr)+dz*Math.cos(yr)*Math.sin(pr);tangent=Math.max(tangent,Math.max(Math.abs(rx)/(depth*aspect*.8),Math.abs(ry)/(depth*.76*visibleHeight)));}
        return Math.toDegrees(2*Math.atan(tangent));}
    /**
     * On action, selects ACTION for 3.2 s without advancing count. Otherwise takes the next ORDER
     * entry, skipping one equal to the previous shot. The base offset, the SIDE flip and the ±35
     * degree TRIPOD bearing (8 units out, 3.2 up) depend on count.
     */
    private void cut(double t,double x,double y,double z,float yaw,boolean action){int p=shot;if(action){shot=ACTION;shotLen=3.2;}else{shot=ORDER[count++%ORDER.length];if(shot==p)shot=ORDER[count++%ORDER.length];shotLen=shot==CRANE?6.5:shot==TRIPOD?5:5.5;}shotStart=t;double[]offs={150,-140,35,-60,110,200};base=yaw+offs[(count)%offs.length];smoothYaw=yaw;if(shot==SIDE)base=yaw+(count%2==0?0:180);if(shot==TRIPOD){double a=Math.toRadians(yaw+(count%2==0?35:-35));tx=x-Math.sin(a)*8;tz=z+Math.cos(a)*8;ty=y+3.2;}snap=true;}
    /**
     * Results below .99 are treated as a blocked line of sight.
     */
    public interface Occlusion {double clear(double ax,double ay,double az,double bx,double by,double bz);}
}

/*
 * Builds a seeded, terrain-following crack pattern around an impact point and turns it into timed,
 * fading quads. plan() draws 50 strokes from a Random seeded by the caller, so the same seed and
 * surface give the same layout. trace() samples each stroke's left and right edges on the Surface
 * and stops where the ground changes height too sharply. mesh() then turns the stored Plan into
 * quads for a given age in ticks, growing each stroke outward, then fading it. The plan is built
 * once and can be meshed on any later tick until LIFETIME_TICKS.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Short-lived ground pattern traced over the surface around a Mimicry impact. */
public final class MimicryImpactPattern {
    public static final int LIFETIME_TICKS = 16;
    public static final int MAX_QUADS = 512;
    /**
     * Surface limits used by validHeight: at most 0.55 between neighbouring samples and 1.1 from
     * the ground at the centre.
     */
    public static final double MAX_STEP = .55;
    private static final double MAX_HEIGHT = 1.1;

    @FunctionalInterface public interface Surface { double height(double x, double z, double fromY); }
    public record Point(double x,double y,double z,float u,float v) {}
    public record Quad(Point a,Point b,Point c,Point d,int color) {}
    private record Sample(double leftX,double leftY,double leftZ,double rightX,double rightY,double rightZ,double t) {}
    private record Stroke(List<Sample> samples,int tile,double slope,double delay,int kind,double originX,double originZ,double directionX,double directionZ) {}
    public static final class Plan { private final List<Stroke> strokes; private Plan(List<Stroke> strokes){this.strokes=List.copyOf(strokes);} public boolean isEmpty(){return strokes.isEmpty();} }

    public static Plan plan(double radius,double x,double y,double z,double yaw,long seed,Surface surface) {
        if (!Double.isFinite(radius) || radius<=0 || radius>32 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(yaw)) throw new IllegalArgumentException("Invalid Mimicry impact footprint");
        // No ground at the centre gives an empty plan rather than an error, and mesh() then draws
        // nothing.
        double ground = surface.height(x,z,y); if (!Double.isFinite(ground)) return new Plan(List.of());
        // Every draw below happens in a fixed order, so adding or reordering draws changes every
        // pattern for a given seed.
        Random random = new Random(seed ^ 0x3c648bf5L); ArrayList<Stroke> strokes = new ArrayList<>();
        double phase = random.nextDouble() * Math.PI * 2;
        boolean[] longRays = new boolean[26];
        // Marks exactly 8 distinct rays of the 26 as long; repeated picks are retried.
        for (int selected=0; selected<8;) { int index=random.nextInt(longRays.length); if (!longRays[index]) { longRays[index]=true; selected++; } }
        for (int i=0; i<50; i++) {
            // Indices 0–25 are thin radial rays, 26–41 are 16 wide wedges, and 42–49 are 8 late
            // short chips.
            int kind = i<26 ? 0 : i<42 ? 1 : 2;
            boolean heavy = kind == 0 && (i % 4 == 0 || longRays[i]);
            double angle, start, end, width, slope, bend, delay; int nodes;
            if (kind == 0) {
                angle = phase + i * Math.PI * 2 / 26 + (random.nextDouble()-.5)*.16;
                start = radius * (heavy ? .005 + random.nextDouble()*.04 : .025 + random.nextDouble()*.12);
                // Long rays reach 97.5–99.5% of the radius, and other rays stop between 38% and
                // 88%.
                end = radius * (longRays[i] ? .975 + random.nextDouble()*.020 : .38 + random.nextDouble()*.50);
                width = heavy ? .020 + radius*(.065+random.nextDouble()*.025) : .025 + radius*(.008+random.nextDouble()*.008);
                slope = .004 + random.nextDouble()*.021; bend = (random.nextDouble()-.5)*.42; delay = random.nextDouble()*.20; nodes = 8;
            } else if (kind == 1) {
                angle = phase + ((i-26)+.5+(random.nextDouble()-.5)*.65) * Math.PI*2 / 16;
                start = radius * (i % 3 == 0 ? .36 + random.nextDouble()*.16 : .12 + random.nextDouble()*.18);
                end = radius * (i % 4 == 0 ? .97 + random.nextDouble()*.025 : .74 + random.nextDouble()*.21);
                width = radius * (.090 + random.nextDouble()*.065);
                slope = (i-26) % 6 == 0 ? .12 + random.nextDouble()*.18 : .003 + random.nextDouble()*.009;
                bend = (random.nextDouble()-.5)*.35; delay = random.nextDouble()*.25; nodes = 5;
            } else {
                angle = phase + random.nextDouble()*Math.PI*2; start = radius * (.16 + random.nextDouble()*.36);
                end = Math.min(radius*.88, start + radius*(.09+random.nextDouble()*.16)); width = .025 + radius*(.004+random.nextDouble()*.006);
                // Chips start 1.3–3.7 ticks late, so they appear after the rays and wedges.
                slope = .16 + random.nextDouble()*.29; bend = (random.nextDouble()-.5)*.60; delay = 1.3 + random.nextDouble()*2.4; nodes = 5;
            }
            // Picks one 64-pixel column of a 512-wide texture strip: wedges use tiles 4–7, heavy
            // rays 0–1 and other strokes 2–3.
            int tile = kind == 1 ? 4 + random.nextInt(4) : (heavy ? 0 : 2) + random.nextInt(2);
            double[] leftContour=null,rightContour=null;
            if (kind == 1) {
                // Five-point width profiles for each wedge edge, each point scaled by 0.75–1.25 so
                // the wedges differ.
                leftContour=new double[]{.22,1,.40,.88,.03}; rightContour=new double[]{.10,.58,1,.43,.01};
                for (int n=0;n<nodes;n++){leftContour[n]*=.75+random.nextDouble()*.50; rightContour[n]*=.75+random.nextDouble()*.50;}
            }
            List<Sample> samples = trace(radius,x,ground,z,angle-yaw,start,end,width,bend,nodes,leftContour,rightContour,surface);
            // A stroke needs at least two samples to form one quad; strokes that fail earlier are
            // dropped.
            if (samples.size()>1) strokes.add(new Stroke(samples,tile,slope,delay,kind,x,z,Math.sin(angle-yaw),Math.cos(angle-yaw)));
        }
        return new Plan(strokes);
    }

    private static List<Sample> trace(double radius,double x,double y,double z,double angle,double start,double end,double width,double bend,int nodes,double[] leftContour,double[] rightContour,Surface surface) {
        ArrayList<Sample> samples=new ArrayList<>(); double previousY=y;
        int steps=Math.max(1,(int)Math.ceil(start/.18));
        // Walks from the centre to the stroke's start in steps of about 0.18; any break in the
        // ground here discards the whole stroke.
        for(int i=1;i<=steps;i++){double r=start*i/steps,cx=x+Math.sin(angle)*r,cz=z+Math.cos(angle)*r,found=surface.height(cx,cz,previousY);if(!validHeight(found,previousY,y))return List.of();previousY=found;}
        for(int n=0;n<nodes;n++){
            // Node 0 has from = t = 0, so it gets one step at the start; later spans are split
            // into steps of about 0.18, with the bend's extra arc length estimated as
            // end·|bend|·2.
            double t=(double)n/(nodes-1), from=n==0?0:(double)(n-1)/(nodes-1); int segments=Math.max(1,(int)Math.ceil(((end-start)+end*Math.abs(bend)*2)*(t-from)/.18));
            Sample last=null;
            // A break past the start keeps the nodes already found, so the stroke is cut short
            // rather than lost.
            for(int step=1;step<=segments;step++){double at=from+(t-from)*step/segments,r=start+(end-start)*at,direction=angle+bend*at*at,cx=x+Math.sin(direction)*r,cz=z+Math.cos(direction)*r,found=surface.height(cx,cz,previousY);if(!validHeight(found,previousY,y))return List.copyOf(samples);
                // Edge widths are capped at 98% of the half-chord of the radius circle at distance
                // r, which keeps every edge inside the footprint.
                double maximum=Math.sqrt(Math.max(0,radius*radius-r*r))*.98,leftWidth=Math.min(width*widthAt(leftContour,at),maximum),rightWidth=Math.min(width*widthAt(rightContour,at),maximum),sx=Math.cos(direction),sz=-Math.sin(direction);
                double leftY=surface.height(cx-sx*leftWidth,cz-sz*leftWidth,found),rightY=surface.height(cx+sx*rightWidth,cz+sz*rightWidth,found);
                if(!validHeight(leftY,found,y)||!validHeight(rightY,found,y))return List.copyOf(samples);
                int across=Math.max(1,(int)Math.ceil((leftWidth+rightWidth)/.18));
                // Checks the ground between the two edges about every 0.18 as well, so a hole
                // under the middle also ends the stroke.
                for(int column=1;column<across;column++){double offset=-leftWidth+(leftWidth+rightWidth)*column/across,inside=surface.height(cx+sx*offset,cz+sz*offset,found);if(!validHeight(inside,found,y))return List.copyOf(samples);}
                // Only the last step of each span is kept as the node's sample; the earlier steps
                // only test the ground.
                last=new Sample(cx-sx*leftWidth,leftY,cz-sz*leftWidth,cx+sx*rightWidth,rightY,cz+sz*rightWidth,at);
                previousY=found;
            }
            if(last!=null)samples.add(last);
        }
        return List.copyOf(samples);
    }

    private static boolean validHeight(double value,double previous,double origin){return Double.isFinite(value)&&Math.abs(value-previous)<=MAX_STEP&&Math.abs(value-origin)<=MAX_HEIGHT;}
    /**
     * With no contour, width is 0.15 at both ends and 1 in the middle; otherwise the contour is
     * interpolated linearly, and low is capped so t = 1 uses the last pair at full weight.
     */
    private static double widthAt(double[] contour,double t){if(contour==null)return .15+.85*Math.pow(Math.sin(Math.PI*t),.65);double at=t*(contour.length-1);int low=Math.min(contour.length-2,(int)at);return contour[low]+(contour[low+1]-contour[low])*(at-low);}

    /**
     * Fade stays at 1 until age 3 and falls to 0 at 16, about 0.44 at age 9.5. Rays and wedges
     * grow from 28% or 38% of their length to full within about 1.6 ticks. Chips show a window of
     * about 0.24 that slides outward and fades between local ages 7 and 10. Each sample pair is
     * clipped to the visible range, and chips stretch the texture's v across that window. Output
     * stops at MAX_QUADS.
     */
    public static List<Quad> mesh(Plan plan,double age){if(plan==null||plan.isEmpty()||!Double.isFinite(age)||age<0||age>=LIFETIME_TICKS)return List.of();ArrayList<Quad> mesh=new ArrayList<>();double fade=Math.min(1,Math.pow((LIFETIME_TICKS-age)/13,1.2));for(Stroke stroke:plan.strokes){double local=age-stroke.delay;if(local<=0)continue;double tail=stroke.kind==2?Math.min(.72,local/11*.72):0,head=stroke.kind==2?Math.min(1,tail+.24):Math.min(1,(stroke.kind==1?.38:.28)+local/2.2),alpha=fade*(stroke.kind==2?Math.min(1,Math.max(0,(10-local)/3)):.98);if(alpha<=0)continue;int color=((int)(255*alpha)<<24)|0xffffff;float u0=(stroke.tile*64+.5f)/512f,u1=(stroke.tile*64+63.5f)/512f;for(int i=1;i<stroke.samples.size();i++){Sample a=stroke.samples.get(i-1),b=stroke.samples.get(i);double begin=Math.max(a.t,tail),finish=Math.min(b.t,head);if(begin>=finish)continue;Sample low=interpolate(a,b,(begin-a.t)/(b.t-a.t)),high=interpolate(a,b,(finish-a.t)/(b.t-a.t));double span=stroke.kind==2?head-tail:1;float vLow=(float)(1-(begin-tail)/span),vHigh=(float)(1-(finish-tail)/span);mesh.add(new Quad(point(stroke,low,false,local,u0,vLow),point(stroke,low,true,local,u1,vLow),point(stroke,high,true,local,u1,vHigh),point(stroke,high,false,local,u0,vHigh),color));if(mesh.size()==MAX_QUADS)return List.copyOf(mesh);}}return List.copyOf(mesh);}
    /**
     * Each corner sits 0.045 above its sampled height, plus a lift of slope times its distance
     * along the stroke direction from the centre; chips start with 80% of that lift and reach full
     * lift by local age 2.
     */
    private static Point point(Stroke stroke,Sample sample,boolean right,double age,float u,float v){double x=right?sample.rightX:sample.leftX,y=right?sample.rightY:sample.leftY,z=right?sample.rightZ:sample.leftZ,distance=Math.max(0,(x-stroke.originX)*stroke.directionX+(z-stroke.originZ)*stroke.directionZ),motion=stroke.kind==2?Math.min(1,.8+age/10):1;return new Point(x,y+.045+stroke.slope*distance*motion,z,u,v);}    private static Sample interpolate(Sample a,Sample b,double t){return new Sample(a.leftX+(b.leftX-a.leftX)*t,a.leftY+(b.leftY-a.leftY)*t,a.leftZ+(b.leftZ-a.leftZ)*t,a.rightX+(b.rightX-a.rightX)*t,a.rightY+(b.rightY-a.rightY)*t,a.rightZ+(b.rightZ-a.rightZ)*t,a.t+(b.t-a.t)*t);}
    private MimicryImpactPattern(){}
}

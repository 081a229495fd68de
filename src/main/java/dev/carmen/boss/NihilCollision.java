/*
 * Intersection tests for Nihil attacks, covering capsule-like rays, swept sword boxes against
 * axis-aligned or oriented boxes, swords against animated stars, and moving spheres against boxes.
 * Swords and AABBs are both turned into oriented Box values so that overlaps can compare them with
 * one separating-axis routine. Star tests sample NihilStarGeometry at a time in seconds and cache
 * the last frame.
 */
package dev.carmen.boss;

import dev.carmen.core.combat.FiniteAttackChannel;
import dev.carmen.core.model.NihilStarGeometry;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

public final class NihilCollision {
    /**
     * Each Box has a center, three axes and one half-extent per axis, given in the same order.
     */
    public record Box(Vec3 center, Vec3[] axes, double[] half) { }

    public static boolean ray(Vec3 origin, Vec3 direction, double length, double radius, AABB target) {
        // The segment runs from origin to origin plus direction times length. The swept test
        // itself is done by FiniteAttackChannel.hits.
        Vec3 end = origin.add(direction.scale(length));
        return FiniteAttackChannel.hits(origin.x, origin.y, origin.z, end.x, end.y, end.z, radius,
                target.minX, target.minY, target.minZ, target.maxX, target.maxY, target.maxZ);
    }

    public static Box sword(Vec3 before, Vec3 after, Vec3 direction) {
        // The cross product uses world up unless the direction is almost vertical (|y| of 0.99 or
        // more). In that case it uses world X so the side axis does not collapse to zero.
        Vec3 right = direction.cross(Math.abs(direction.y) < .99 ? new Vec3(0,1,0) : new Vec3(1,0,0)).normalize();
        // The box covers the blade's movement this step. It is centered between before and after,
        // with a half-length of 0.75 plus half the distance moved; a 2-block move gives 1.75. It
        // is 0.2 half-wide on both side axes.
        return new Box(before.lerp(after,.5), new Vec3[]{direction,right,right.cross(direction).normalize()}, new double[]{.75+before.distanceTo(after)*.5,.2,.2});
    }

    public static Box aabb(AABB b) {
        return new Box(b.getCenter(), new Vec3[]{new Vec3(1,0,0),new Vec3(0,1,0),new Vec3(0,0,1)}, new double[]{b.getXsize()*.5,b.getYsize()*.5,b.getZsize()*.5});
    }

    // Caches the most recently sampled star frame
    private static final class Stars {
        static final NihilStarGeometry GEOMETRY=NihilStarGeometry.published();
        static double time=Double.NaN; static NihilStarGeometry.Frame frame;
        /**
         * The cache is keyed on exact equality of seconds and synchronized, so repeated tests in
         * one instant reuse a single sampled frame.
         */
        static synchronized NihilStarGeometry.Frame at(double seconds){ if(frame==null||time!=seconds){frame=GEOMETRY.sample(seconds);time=seconds;} return frame; }
    }

    static Vec3 starCenter(Vec3 jester,int index,double seconds){Vector3f p=Stars.at(seconds).center(index);return jester.add(p.x,p.y,p.z);}
    static boolean hitsStar(Box sword,Vec3 jester,int index,double seconds){
        // The sword's center is moved into coordinates relative to the jester, where the star
        // frame is defined, before the JOML-based test.
        Vec3 center=sword.center.subtract(jester); Vector3d[] axes=new Vector3d[3];
        for(int i=0;i<3;i++) axes[i]=new Vector3d(sword.axes[i].x,sword.axes[i].y,sword.axes[i].z);
        return Stars.at(seconds).hits(index,new Vector3d(center.x,center.y,center.z),axes,sword.half);
    }

    // Separating axis test between two oriented boxes
    public static boolean overlaps(Box a, Box b) {
        Vec3 delta=b.center.subtract(a.center);
        // All 15 candidate axes are checked, which are each box's three face axes plus the nine
        // pairwise cross products. Any separating axis proves that the boxes do not overlap.
        for(var axis:a.axes) if(separated(a,b,delta,axis)) return false;
        for(var axis:b.axes) if(separated(a,b,delta,axis)) return false;
        for(var u:a.axes) for(var v:b.axes) if(separated(a,b,delta,u.cross(v))) return false;
        return true;
    }

    // Splits the sweep at face crossings and checks the closest approach within each piece
    static boolean sphereAabbSweep(Vec3 sphere,double radius,AABB box,Vec3 travel){
        double[] p={sphere.x,sphere.y,sphere.z},lo={box.minX,box.minY,box.minZ},hi={box.maxX,box.maxY,box.maxZ},v={travel.x,travel.y,travel.z};
        TreeSet<Double> knots=new TreeSet<>(); knots.add(0d);knots.add(1d);
        // Knots are the parameters where one coordinate crosses a face plane. Between knots, the
        // set of clamped axes stays the same.
        for(int i=0;i<3;i++) if(Math.abs(v[i])>1e-12) for(double edge:new double[]{lo[i],hi[i]}){double t=(p[i]-edge)/v[i]; if(t>0&&t<1)knots.add(t);}
        List<Double> values=List.copyOf(knots);
        // The position at parameter t is sphere minus t times travel. The midpoint of each piece
        // decides which axes are outside the box.
        for(int n=0;n+1<values.size();n++){double a=values.get(n),b=values.get(n+1),m=(a+b)*.5,aa=0,ab=0;
            for(int i=0;i<3;i++){ double q=p[i]-m*v[i]; double edge=q<lo[i]?lo[i]:q>hi[i]?hi[i]:Double.NaN; if(!Double.isNaN(edge)){aa+=v[i]*v[i];ab+=v[i]*(p[i]-edge);}}
            // Over one piece the squared distance is a quadratic over the clamped axes, so its
            // minimum is at ab/aa clamped to the piece. If nothing moves along a clamped axis, the
            // start of the piece is used instead.
            double t=aa==0?a:Math.clamp(ab/aa,a,b),d=0; for(int i=0;i<3;i++){double q=p[i]-t*v[i],clamped=Math.clamp(q,lo[i],hi[i]);d+=(q-clamped)*(q-clamped);} if(d<=radius*radius+1e-9) return true;}
        return false;
    }

    private static boolean separated(Box a,Box b,Vec3 delta,Vec3 axis) {
        // Near-zero axes come from parallel edge pairs and cannot separate anything. Cross-product
        // axes are not normalized, but both sides of the comparison scale together.
        if(axis.lengthSqr()<1e-16) return false;
        double extent=0; for(int i=0;i<3;i++) extent+=Math.abs(a.axes[i].dot(axis))*a.half[i]+Math.abs(b.axes[i].dot(axis))*b.half[i];
        return Math.abs(delta.dot(axis))>extent+1e-8;
    }
    private NihilCollision() {}
}

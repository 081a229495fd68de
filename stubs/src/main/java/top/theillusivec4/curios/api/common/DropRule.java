// Stand-in for Curios' DropRule: what happens to a worn curio when its wearer dies.
package top.theillusivec4.curios.api.common;

public enum DropRule {
    /** Dropped like the rest of the inventory. */
    DEFAULT,
    ALWAYS_DROP,
    ALWAYS_KEEP,
    DESTROY
}

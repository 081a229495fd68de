// Stand-in for Curios' ICuriosMenu: marks the menu that shows an entity's curio slots.
package top.theillusivec4.curios.api.type;

public interface ICuriosMenu {
}

/*
 * Declares a single hook that resets a projectile's parry owner.
 */
package dev.carmen.combat;

public interface ParryProjectileAccess {
	void carmen$resetParryOwner();
}

/*
 * Server-side hooks that an action calls over its life; only onMarker must be implemented. The
 * defaults allow every start, ignore press, end, release, continuation and decision events, accept
 * a continuation only for the same definition, report no decision tick (NaN), and share one
 * instance across executions.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionTimeline;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface ActionBehavior {
	void onMarker(ServerPlayer player, ActionTimeline.Event marker, BooleanSupplier actionStillActive);

	default boolean onStart(ServerPlayer player) {
		return true;
	}

	default void onPress(ServerPlayer player) {
	}

	default void onEnd(ServerPlayer player) {
	}

	default void onRelease(ServerPlayer player, double tick, BooleanSupplier actionStillActive) {
	}

	default boolean acceptsContinuation(ActionDefinition active, ActionDefinition requested) {
		return active == requested;
	}

	default void onContinuation(ServerPlayer player, int stage, double tick) {
	}

	default double nextDecisionTick(ActionTimeline timeline, double afterTick) {
		return Double.NaN;
	}

	default void onDecision(ServerPlayer player, double tick, BooleanSupplier actionStillActive) {
	}

	default ActionBehavior newExecution() {
		return this;
	}
}

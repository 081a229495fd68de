/*
 * Tracks whether all chunk-section build work has reached the GPU and answers through
 * carmen$sectionWorkUploaded. Each worker task raises a running count and a generation counter. An
 * upload pass records its generation as uploaded only if, afterwards, no buffer was resized, the
 * queue is empty, no task is running and no task started during the pass. The query compares that
 * recorded generation with the current one.
 */
package dev.carmen.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.vertex.UberGpuBuffer;

import dev.carmen.client.FieryInvitationSectionWork;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SectionRenderDispatcher.class)
abstract class FieryInvitationSectionWorkMixin implements FieryInvitationSectionWork {
    @Shadow public abstract boolean isQueueEmpty();

    /**
     * Shared between runTask callers and the upload and query methods, hence atomic.
     */
    @Unique private final AtomicInteger carmen$runningSectionTasks = new AtomicInteger();
    /**
     * Incremented as each task starts, so any task that starts between two reads makes the reads
     * differ.
     */
    @Unique private final AtomicLong carmen$sectionWorkGeneration = new AtomicLong();
    /**
     * Stays -1 until the first qualifying upload; since the generation counter starts at zero and
     * only grows, the query is false before then.
     */
    @Unique private volatile long carmen$uploadedSectionGeneration = -1;
    /**
     * Reset at the start of an upload pass and set by the wrapped buffer uploads within that same
     * pass.
     */
    @Unique private boolean carmen$uploadResized;

    @WrapMethod(method = "runTask()V")
    private void carmen$trackSectionWorker(Operation<Void> original) {
        carmen$runningSectionTasks.incrementAndGet();
        carmen$sectionWorkGeneration.incrementAndGet();
        // The finally keeps the running count accurate even if a task throws.
        try { original.call(); }
        finally { carmen$runningSectionTasks.decrementAndGet(); }
    }

    @WrapMethod(method = "uploadGlobalGeomBuffersToGPU()V")
    private void carmen$completeSectionUploads(Operation<Void> original) {
        // The generation is sampled before uploading, e.g. 57; if a task starts mid-pass the
        // counter reads 58 afterwards, and 57 is not recorded.
        long generation = carmen$sectionWorkGeneration.get();
        carmen$uploadResized = false;
        original.call();
        if (!carmen$uploadResized
            && isQueueEmpty()
            && carmen$runningSectionTasks.get() == 0
            && carmen$sectionWorkGeneration.get() == generation) {
            carmen$uploadedSectionGeneration = generation;
        }
    }

    @WrapOperation(
        method = "uploadGlobalGeomBuffersToGPU()V",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/UberGpuBuffer;uploadStagedAllocations(Lcom/mojang/blaze3d/systems/GpuDevice;Lcom/mojang/blaze3d/systems/CommandEncoder;)Z"
        )
    )
    private boolean carmen$recordUploadResize(
        UberGpuBuffer<?> buffer,
        GpuDevice device,
        CommandEncoder encoder,
        Operation<Boolean> original
    ) {
        boolean resized = original.call(buffer, device, encoder);
        // Accumulated with |= so a resize reported by any wrapped call in the pass keeps it from
        // counting as complete.
        carmen$uploadResized |= resized;
        return resized;
    }

    @Override
    public boolean carmen$sectionWorkUploaded() {
        // Current state is checked again, so work queued or started after the recorded pass turns
        // the answer false.
        return isQueueEmpty()
            && carmen$runningSectionTasks.get() == 0
            && carmen$uploadedSectionGeneration == carmen$sectionWorkGeneration.get();
    }
}

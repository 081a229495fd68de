// Stand-in for NeoForge's AttachmentHolder (Entity extends it): attachments held in a map, saved, copied and synced.
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    /** Returns the value, creating and storing the type's default when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.defaultValue.get();
            attachments.put(type, value);
        }
        return value;
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    /** Sets the value and returns the previous one (null when there was none). */
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        T previous = (T) attachments.put(type, value);
        if (type.synced()) AttachmentSync.onChanged(this, type);
        return previous;
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        T previous = (T) attachments.remove(type);
        if (previous != null && type.synced()) AttachmentSync.onChanged(this, type);
        return previous;
    }

    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    /** Copies the other holder's saved attachments; after a death only those marked copyOnDeath. */
    public void copyAttachmentsFrom(AttachmentHolder other, boolean isDeath) {
        for (Map.Entry<AttachmentType<?>, Object> entry : other.attachments.entrySet()) {
            AttachmentType<?> type = entry.getKey();
            if (type.serializer != null && (!isDeath || type.copyOnDeath)) attachments.put(type, entry.getValue());
        }
    }

    /** Called by the holder's save: each serialized attachment under its type's registry id. */
    public void serializeAttachments(ValueOutput output) {
        attachments.forEach((type, value) -> save(output, type, value));
    }

    @SuppressWarnings("unchecked")
    private static <T> void save(ValueOutput output, AttachmentType<T> type, Object value) {
        Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        if (type.serializer != null && id != null) output.store(id.toString(), type.serializer.codec(), (T) value);
    }

    /** Called by the holder's load: reads back every registered serialized attachment that was saved. */
    public void deserializeAttachments(ValueInput input) {
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) load(input, type);
    }

    private <T> void load(ValueInput input, AttachmentType<T> type) {
        if (type.serializer == null) return;
        input.read(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString(), type.serializer.codec())
                .ifPresent(value -> attachments.put(type, value));
    }

    Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }
}

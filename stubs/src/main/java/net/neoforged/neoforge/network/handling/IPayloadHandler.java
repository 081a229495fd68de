// Stand-in for NeoForge's payload handler: called with each decoded payload and its context.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}

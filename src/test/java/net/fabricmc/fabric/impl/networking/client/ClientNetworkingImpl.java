package net.fabricmc.fabric.impl.networking.client;

/** Test stand-in: the play addon is null until a test connects. */
public final class ClientNetworkingImpl {
    /**
     * volatile, so a value a test sets is seen by other threads.
     */
    public static volatile Object playAddon;

    private ClientNetworkingImpl() {}

    private static Object getClientPlayAddon() {
        return playAddon;
    }
}

// Stand-in for the Fabric loader's ClientModInitializer: the entry point a client mod implements.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

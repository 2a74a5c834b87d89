// Stand-in for Forge 1.8.9: net.minecraftforge.client.model.IPerspectiveAwareModel. Shell; its callers in this tree say what it holds.
package net.minecraftforge.client.model;

public interface IPerspectiveAwareModel {
    public static class MapWrapper {
    }
}

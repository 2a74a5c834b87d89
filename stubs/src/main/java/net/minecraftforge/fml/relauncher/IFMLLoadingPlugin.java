// Stand-in for Forge 1.8.9: net.minecraftforge.fml.relauncher.IFMLLoadingPlugin. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.relauncher;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface IFMLLoadingPlugin {
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface MCVersion {
    }
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface SortingIndex {
    }
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface TransformerExclusions {
    }
}

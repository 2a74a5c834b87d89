// Stand-in for the current Minecraft's net.minecraft.class_638 (intermediary name): the client's world; the start creates it when a world is joined.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class class_638 extends class_1937 {
    private static final class_5321<class_1937> OVERWORLD = class_5321.of("dimension", "overworld");
    private final ClientChunkManager chunkManager = new ClientChunkManager(this);
    private final DimensionType dimension = new DimensionType();
    private final Environment environment = new Environment();

    public class_638() { super(new class_269()); }

    @Override public boolean method_8608() { return true; }

    @Override
    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities()) if (entity instanceof class_742 player) players.add(player);
        return players;
    }

    public Iterable<class_1297> method_18112() { return List.copyOf(entities()); }
    public void method_53875(class_1297 entity) { entities().add(entity); }

    /** The entity with this id leaves the world. */
    public void remove(int id) {
        class_1297 entity = method_8469(id);
        if (entity == null) return;
        entity.method_31472();
        entities().remove(entity);
    }
    public ClientChunkManager method_2935() { return chunkManager; }
    public DimensionType method_28104() { return dimension; }
    public class_6880<DimensionType> method_40134() { return class_6880.of(dimension); }
    public class_5321<class_1937> method_27983() { return OVERWORLD; }
    public boolean method_27982() { return false; }
    /** The world's light data; there is no lighting here. */
    public Object method_22336() { return null; }
    public Environment method_75728() { return environment; }
    /** The world's tick: its time goes on. */
    public void method_8441(BooleanSupplier shouldKeepTicking) { method_29089(method_75260() + 1, method_8532() + 1, true); }

    /** A block set into the client world (a mixin target): true when set. */
    @Override public boolean method_8652(class_2338 pos, class_2680 state, int flags) { return method_30092(pos, state, flags, 512); }

    /**
     * The maxUpdateDepth argument is ignored here; in the game it caps how deep the neighbour
     * updates set off by the change can go.
     */
    public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) { return super.method_8652(pos, state, flags); }
    public void method_18116() { for (class_1297 entity : method_18112()) entity.method_5773(); }
    public void method_38534() { }
    public void method_8533() { }

    /** What the world's sky and weather look like (callers never name the class): nothing to update here. */
    public static final class Environment {
        public void method_76405() { }
    }
}

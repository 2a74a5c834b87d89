// Stand-in for Fabric API's Screens: a screen's buttons as a list; adding to it adds the widget to the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() { }

    public static List<class_339> getButtons(class_437 screen) {
        return new AbstractList<>() {
            private List<class_339> current() {
                return screen.method_25396().stream().filter(class_339.class::isInstance).map(class_339.class::cast).toList();
            }

            @Override public class_339 get(int index) { return current().get(index); }
            @Override public int size() { return current().size(); }
            // The index is ignored here, and set and remove throw, unlike Fabric API's list.
            @Override public void add(int index, class_339 widget) { screen.method_37063(widget); }
        };
    }
}

// Stand-in for the current Minecraft's tutorial manager (callers never name the class): sets the tutorial step in the options.
package net.minecraft;

public class TutorialManager {
    /**
     * Only sets the option; the game also saves the options and switches to the new step's
     * handler.
     */
    public void method_4910(class_1157 step) { class_310.method_1551().field_1690.field_1875 = step; }
}

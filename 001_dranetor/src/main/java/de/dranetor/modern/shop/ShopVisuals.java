/*
 * Merges equipped shop items into a wardrobe model list. For each item with a model it removes
 * other models sharing that slot's prefix, then adds "studio/" plus the model if it is missing, so
 * at most one model per prefixed slot stays. The list is changed in place.
 */
package de.dranetor.modern.shop;

import de.dranetor.modern.cosmetic.Wardrobe;

import java.util.List;

public final class ShopVisuals {
    public static void merge(List<Wardrobe.ModelSelection> out, List<String> equipped) {
        for (String id : equipped) {
            ShopItems item = ShopItems.get(id);
            if (item == null || item.model.isEmpty())
                continue;
            String prefix = switch (item.slot) {
                case "wings" -> "studio/Atelier-Fluegel-";
                case "hats" -> "studio/Atelier-Hut-";
                case "halo" -> "studio/Atelier-Halo-";
                case "pets" -> "studio/Atelier-Pet-";
                default -> "";
            };
            // Slots without a known prefix only add and never remove other models.
            if (!prefix.isEmpty())
                out.removeIf(model -> model.model().startsWith(prefix) && !model.model().equals("studio/" + item.model));
            if (out.stream().noneMatch(model -> model.model().equals("studio/" + item.model)))
                out.add(new Wardrobe.ModelSelection("studio/" + item.model, -1, 1.0F, 0));
        }
    }

    private ShopVisuals() {}
}

/*
 * Lists the players of the current connection with pinned players first, then by name ignoring
 * case, each row showing ping and a game-mode name. Picking a row opens a second choice screen of
 * actions for that player: pin or unpin through InteractiveTab, open chat prefilled with a private
 * message command, or copy the name or UUID to the clipboard. collect records when it ran, and the
 * tick method calls refresh once two seconds have passed since then.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.InteractiveTab;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.network.NetworkPlayerInfo;

/** Online players with self-managed pins and simple MC actions. */
public final class PlayerListScreen extends ChoiceScreen {
    private long changed;

    public PlayerListScreen(GuiScreen parent) {
        super(parent, tr("Spielerliste", "Player list"),
                tr("Spieler suchen oder für Aktionen auswählen", "Search players or choose one for actions"));
    }

    @Override
    protected void collect() {
        changed = System.currentTimeMillis();
        // Without a network handler the list stays empty; the timestamp is still set first, so
        // refreshes keep their two-second spacing.
        if (field_146297_k.func_147114_u() == null) {
            return;
        }
        List<NetworkPlayerInfo> players = new ArrayList<>(field_146297_k.func_147114_u().func_175106_d());
        // The sort key is the negated pin flag, and false orders before true, so pinned players
        // come first.
        players.sort(Comparator.comparing((NetworkPlayerInfo player) -> !InteractiveTab.pinned(player.func_178845_a().getId()))
                .thenComparing(player -> player.func_178845_a().getName(), String.CASE_INSENSITIVE_ORDER));
        for (NetworkPlayerInfo p : players) {
            String name = p.func_178845_a().getName();
            UUID id = p.func_178845_a().getId();
            // Pinned rows get a star prefix; the row action captures name and id, so it still acts
            // on that player after the list is rebuilt.
            all.add(new Row((InteractiveTab.pinned(id) ? "* " : "") + name,
                    p.func_178853_c() + " ms · " + (p.func_178848_b() == null ? "?" : p.func_178848_b().func_77149_b()),
                    () -> actions(name, id)));
        }
    }

    private void actions(String name, UUID uuid) {
        field_146297_k.func_147108_a(new ChoiceScreen(this, name,
                tr("Aktion auswählen", "Choose an action")) {
            @Override
            protected void collect() {
                // The label reflects the pin state when the action screen is built; either way the
                // action calls InteractiveTab.pin and then returns to the parent screen.
                all.add(new Row(InteractiveTab.pinned(uuid) ? tr("Lösen", "Unpin") : tr("Oben anheften", "Pin to top"),
                        tr("In deiner Spielerliste", "In your player list"), () -> {
                            InteractiveTab.pin(uuid);
                            field_146297_k.func_147108_a(parent);
                        }));
                all.add(new Row(tr("Privat anschreiben", "Private message"), "/msg " + name,
                        () -> field_146297_k.func_147108_a(new GuiChat("/msg " + name + " "))));
                all.add(new Row(tr("Namen kopieren", "Copy name"), name,
                        () -> GuiScreen.func_146275_d(name)));
                all.add(new Row(tr("UUID kopieren", "Copy UUID"), uuid.toString(),
                        () -> GuiScreen.func_146275_d(uuid.toString())));
            }
        });
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Rebuilds the list two seconds after the previous collect, so pins, pings and joining or
        // leaving players stay current while the screen is open.
        if (System.currentTimeMillis() - changed > 2000L) refresh();
    }
}

/*
 * Fills a ChoiceScreen list either with the player's sent chat inputs or with chat lines from
 * ChatSearch. In history mode choosing a row opens a new GuiChat holding that text; otherwise it
 * calls ChatSearch.jump with the line and the draft kept from construction.
 */
package de.dranetor.client.gui;

import de.dranetor.client.module.general.ChatSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;

/** Durchsuchbare Auswahl für Chatverlauf oder gespeicherte Eingaben. */
public final class ChatSearchScreen extends ChoiceScreen {
	private final boolean history;
	private final String draft;

	public ChatSearchScreen(GuiScreen parent, boolean history,
			String draft) {
		// When opened from a GuiChat, the back target is a fresh GuiChat built with the draft, so
		// leaving restores the typed text.
		super(parent instanceof GuiChat
				? new GuiChat(draft) : parent,
				tr(history ? "Eigene Eingaben suchen"
						: "Chat durchsuchen",
						history ? "Search sent messages"
								: "Search chat"),
				tr(history ? "Enter übernimmt den Text ins Eingabefeld"
						: "Enter springt zur ursprünglichen Chatzeile",
						history ? "Enter puts the text into your input"
								: "Enter jumps to the original chat line"));
		this.history = history;
		this.draft = draft;
	}

	@Override
	protected void collect() {
		if (history) {
			// The entries are copied into a new list so they can be reversed here.
			List<String> sent = new ArrayList<>(
					field_146297_k.field_71456_v.func_146158_b()
							.func_146238_c());
			// Shows the returned entries from last to first.
			Collections.reverse(sent);
			for (String text : sent) {
				all.add(new Row(text, tr("Als Entwurf öffnen",
						"Open as draft"),
						() -> field_146297_k.func_147108_a(
								new GuiChat(text))));
			}
			return;
		}
		for (ChatLine line : ChatSearch.lines(false)) {
			all.add(new Row(line.func_151461_a().func_150260_c(),
					tr("Im Chat anzeigen", "Show in chat"),
					() -> ChatSearch.jump(line, draft)));
		}
	}
}

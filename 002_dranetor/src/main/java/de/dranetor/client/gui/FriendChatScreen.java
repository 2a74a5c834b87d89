/*
 * Shows the chat history with one friend as selectable rows and polls it through FriendChat about
 * every two seconds. Each message opens a menu to read, reply, react or copy. Every poll captures
 * a generation number, and a newer poll or closing the screen bumps that number so late replies
 * are dropped. The history is tied to the account captured at construction; if FriendChat reports
 * another account, the screen returns to its parent. Each successful read replaces the messages
 * array, and collect turns it into rows.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.module.general.FriendChat;
import de.dranetor.client.module.general.FriendChatHistory;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;

/** Per-friend chat history that shows messages and reactions as selectable rows. */
public final class FriendChatScreen extends ChoiceScreen {
    private final String peer;
    private final String account;
    private JsonArray messages = new JsonArray();
    private boolean loading, reacting;
    /**
     * Bumped by every poll and on close; a callback applies its result only while its captured
     * number still matches.
     */
    private int generation;
    private long nextPoll;

    public FriendChatScreen(GuiScreen parent, String peer) {
        super(parent, peer, tr("Lade Verlauf …", "Loading history …"));
        this.peer = peer;
        this.account = FriendChat.account();
    }

    @Override
    protected void collect() {
        // Rows are built from the last array element to the first.
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject message = messages.get(i).getAsJsonObject();
            String replyId = message.get("reply").getAsString(), detail = replyId.isEmpty()
                    ? ""
                    : tr("Antwort auf ältere Nachricht · ", "Reply to older message · ");
            // The quoted text is found by a linear scan of the loaded history. If the id is not
            // there, the generic note about an older message remains.
            if (!replyId.isEmpty()) {
                for (JsonElement element : messages) {
                    JsonObject candidate = element.getAsJsonObject();
                    if (replyId.equals(candidate.get("id").getAsString())) {
                        detail = tr("Antwort auf: ", "Reply to: ")
                                + candidate.get("text").getAsString() + " · ";
                        break;
                    }
                }
            }
            // The values of the reactions object are reaction codes, tallied per code in
            // first-seen order; for example, values like, like, love read "+1 2 · Love 1 · ".
            JsonObject reactions = message.getAsJsonObject("reactions");
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> reaction : reactions.entrySet()) {
                counts.merge(reaction.getValue().getAsString(), 1, Integer::sum);
            }
            for (Map.Entry<String, Integer> reaction : counts.entrySet()) {
                detail += label(reaction.getKey()) + " " + reaction.getValue() + " · ";
            }
            // Only a message with no reply and no reactions shows the usage hint as its detail.
            if (detail.isEmpty()) detail = tr("Auswählen: antworten, reagieren, kopieren",
                    "Select: reply, react, copy");
            all.add(new Row(message.get("name").getAsString() + ": "
                    + message.get("text").getAsString(), detail,
                    () -> actions(message)));
        }
    }

    @Override
    protected void extraButtons() {
        field_146292_n.add(new RoundButton(10, 0, 0, 100, 20, tr("Nachricht", "Message")));
        field_146292_n.add(new RoundButton(11, 0, 0, 95, 20, tr("Aktualisieren", "Refresh")));
    }

    @Override
    protected void extraAction(int id) {
        // An empty reply id and empty quoted text open the composer for a new message.
        if (id == 10) field_146297_k.func_147108_a(
                new FriendComposeScreen(this, peer, "", ""));
        if (id == 11) poll();
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        // Checked before polling, so once the account has changed, no read is sent for this peer.
        if (!account.equals(FriendChat.account())) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        if (System.currentTimeMillis() > nextPoll) poll();
    }

    private void poll() {
        // Only one read runs at a time. nextPoll is pushed two seconds ahead when the request
        // starts, so the timer counts from the request, not from the response.
        if (loading) return;
        loading = true;
        nextPoll = System.currentTimeMillis() + 2_000;
        int request = ++generation;
        JsonObject input = new JsonObject();
        input.addProperty("op", "read");
        FriendChat.request(peer, input, response -> {
            if (request != generation) return;
            loading = false;
            JsonArray rows;
            try {
                rows = FriendChatHistory.read(response);
            } catch (IllegalArgumentException failure) {
                // A malformed history keeps the messages already shown and only changes the hint.
                hint = tr("Ungültiger Verlauf", "Invalid history");
                buttons();
                return;
            }
            messages = rows;
            hint = tr("Privater Verlauf · ", "Private history · ")
                    + messages.size() + "/200";
            refresh();
        }, error -> {
            // Errors from an old request are ignored, so they cannot clear the loading flag of a
            // newer one.
            if (request == generation) {
                loading = false;
                hint = error;
                buttons();
            }
        });
    }

    private void actions(JsonObject message) {
        // The menu's parent is this chat screen. Inside the menu, parent and hint are the menu's
        // own fields, while reacting belongs to the chat screen and is shared by every menu it
        // opens.
        field_146297_k.func_147108_a(new ChoiceScreen(this,
                tr("Nachricht", "Message"), message.get("text").getAsString()) {
            @Override
            protected void collect() {
                String id = message.get("id").getAsString();
                all.add(new Row(tr("Vollständig lesen", "Read full message"),
                        message.get("text").getAsString(), () ->
                        field_146297_k.func_147108_a(new FriendReadScreen(this,
                                message.get("name").getAsString(),
                                message.get("text").getAsString()))));
                // Reply opens the composer over the chat screen rather than over this menu, so
                // finishing it leads back to the history.
                all.add(new Row(tr("Antworten", "Reply"), message.get("text").getAsString(),
                        () -> field_146297_k.func_147108_a(
                                new FriendComposeScreen(parent, peer, id,
                                        message.get("text").getAsString()))));
                for (String code : new String[]{"like", "love", "haha", "wow", "sad", "fire"}) {
                    all.add(new Row(FriendChatScreen.label(code),
                            tr("Eigene Reaktion setzen oder entfernen",
                                    "Set or remove your reaction"), () -> {
                        // Ignores taps while a reaction request is still pending.
                        if (reacting) return;
                        reacting = true;
                        hint = tr("Reaktion wird gesendet …", "Sending reaction …");
                        buttons();
                        JsonObject input = new JsonObject();
                        input.addProperty("op", "react");
                        input.addProperty("id", id);
                        input.addProperty("reaction", code);
                        FriendChat.request(peer, input, response -> {
                            reacting = false;
                            // On success the menu goes back to the chat only if it is still the
                            // visible screen; on error it stays open and shows the message as its
                            // hint.
                            if (field_146297_k.field_71462_r == this) {
                                field_146297_k.func_147108_a(parent);
                            }
                        }, error -> {
                            reacting = false;
                            hint = error;
                            buttons();
                        });
                    }));
                }
                all.add(new Row(tr("Text kopieren", "Copy text"),
                        tr("In die Zwischenablage", "To clipboard"),
                        () -> GuiScreen.func_146275_d(
                                message.get("text").getAsString())));
            }
        });
    }

    /**
     * Any code other than like, love, haha, wow and sad, including an unknown one, shows as Fire.
     */
    private static String label(String code) {
        return code.equals("like") ? "+1"
                : code.equals("love") ? tr("Herz", "Love")
                : code.equals("haha") ? "Haha"
                : code.equals("wow") ? "Wow"
                : code.equals("sad") ? tr("Traurig", "Sad") : tr("Feuer", "Fire");
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Bumping generation here drops any reply still pending. Setting nextPoll to 0 makes the
        // next tick poll at once if the screen is shown again.
        generation++;
        loading = false;
        nextPoll = 0;
    }
}

/*
 * Registers the mod's client-side chat commands inside one Fabric client command callback. Most
 * commands are thin wrappers that return 1 after calling an open() or request method on the
 * AscendClient passed to register. Alias pairs are registered by looping over a string array, so
 * both names get the same tree. The rival commands are built by rivals(), which uses find(),
 * suggest(), top() and save() to read and persist Rival records in the RivalStore singleton. Every
 * message sent from here goes through reply().
 */
package de.dranetor.modern.game;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.training.TrainingRules;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Holds only static methods and no state of its own; any state lives in the client object and in
 * RivalStore.
 */
public final class ClientCommands {

    private ClientCommands() {
    }

    /**
     * The casts through Object turn each builder into the FabricClientCommandSource-typed builder
     * that dispatcher.register expects, and the annotation silences the unchecked warning those
     * casts raise.
     */
    @SuppressWarnings("unchecked")
    public static void register(AscendClient client) {
        // Nothing is registered until the event fires and hands over a dispatcher, so the client
        // object must be ready before commands can be typed.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            // Argument-free commands: each calls open() on one client subsystem and returns 1, the
            // success count Brigadier passes back.
            dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                    ClientCommandManager.literal("clans").executes(c -> {
                        client.clans().open();
                        return 1;
                    }));
            dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                    ClientCommandManager.literal("events").executes(c -> {
                        client.events().open();
                        return 1;
                    }));
            dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                    ClientCommandManager.literal("entwicklung").executes(c -> {
                        client.analytics().open();
                        return 1;
                    }));
            dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                    ClientCommandManager.literal("hudprofile").executes(c -> {
                        client.openHudProfiles();
                        return 1;
                    }));
            dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                    ClientCommandManager.literal("rivalenmenu").executes(c -> {
                        client.rivals().open();
                        return 1;
                    }));
            // The lambdas capture client and never the alias, so both names behave identically.
            for (String alias : new String[]{"rundencoach", "taktik"}) {
                dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                        ClientCommandManager.literal(alias).executes(c -> {
                            client.strategy().open();
                            return 1;
                        }));
            }
            // A bare training call starts the SPARRING drill, "stop" ends the current run, and any
            // other single word goes to TrainingRules.Drill.key. Brigadier prefers a matching
            // literal over an argument sibling, so "/training stop" stops the run rather than
            // being looked up as a drill called "stop".
            for (String alias : new String[]{"training", "train"}) {
                dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                        ClientCommandManager.literal(alias)
                        .executes(c -> {
                            client.openTraining(TrainingRules.Drill.SPARRING);
                            return 1;
                        })
                        .then(ClientCommandManager.literal("stop").executes(c -> {
                            client.training().stopRun();
                            return 1;
                        }))
                        .then(ClientCommandManager.argument("übung", StringArgumentType.word())
                                .executes(c -> {
                                    client.openTraining(TrainingRules.Drill.key(
                                            StringArgumentType.getString(c, "übung")));
                                    return 1;
                                })));
            }
            // A bare replay call goes to requestReplays. "start" begins a recording labelled
            // "Manuelle Aufnahme" for the source's client, and "stop" ends it.
            for (String alias : new String[]{"replay", "replays"}) {
                dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                        ClientCommandManager.literal(alias).executes(c -> {
                            client.requestReplays();
                            return 1;
                        }).then(ClientCommandManager.literal("start").executes(c -> {
                            client.replay().start(c.getSource().getClient(), "Manuelle Aufnahme");
                            return 1;
                        })).then(ClientCommandManager.literal("stop").executes(c -> {
                            client.replay().finishRecording();
                            return 1;
                        })).then(ClientCommandManager.literal("marker").then(ClientCommandManager.argument("text", StringArgumentType.greedyString()).executes(c -> {
                            client.replay().marker(StringArgumentType.getString(c, "text"));
                            return 1;
                        }))));
            }
            // A bare coach call goes to requestCoach; the subcommands act on the coach object
            // directly.
            for (String alias : new String[]{"coach", "kampfcoach"}) {
                dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                        ClientCommandManager.literal(alias).executes(c -> {
                            client.requestCoach();
                            return 1;
                        })
                        .then(ClientCommandManager.literal("info").executes(c -> {
                            client.coach().info();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("letzte").executes(c -> {
                            client.coach().last();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("toggle").executes(c -> {
                            // Sets enabled to the opposite of isEnabled() and then calls
                            // config().save(), so the new value is written along with the rest of
                            // the config.
                            client.coach().enabled.set(!client.coach().isEnabled());
                            client.config().save();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("help").executes(c -> {
                            reply(c.getSource(), "/coach · /coach info · /coach letzte · /coach toggle · /coach reset confirm · Taste K");
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("reset").executes(c -> {
                            reply(c.getSource(), "Coach-Daten dieses Kontos löschen? Bestätigen mit /coach reset confirm");
                            return 1;
                        }).then(ClientCommandManager.literal("confirm").executes(c -> {
                            client.coach().reset();
                            return 1;
                        }))));
            }
            // Hub command: most subcommands call a request method. Several are aliases of each
            // other ("stats"/"runden", "wardrobe"/"garderobe") or repeat top-level commands such
            // as replay and coach.
            for (String alias : new String[]{"ascend", "client"}) {
                dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                        ClientCommandManager.literal(alias).executes(context -> {
                            client.requestMenu();
                            return 1;
                        }).then(ClientCommandManager.literal("jarvis").executes(c -> {
                            client.requestJarvis();
                            return 1;
                        })).then(ClientCommandManager.literal("replay").executes(c -> {
                            client.requestReplays();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("coach").executes(c -> {
                            client.requestCoach();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("stats").executes(c -> {
                            client.requestStatistics();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("runden").executes(c -> {
                            client.requestStatistics();
                            return 1;
                        })).then(ClientCommandManager.literal("staff").executes(c -> {
                            client.requestStaff();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("beta").executes(c -> {
                            client.requestBeta();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("bug").executes(c -> {
                            // Without a description the report is requested with an empty string.
                            // With one, the greedy argument passes everything after "bug".
                            client.requestReport("");
                            return 1;
                        }).then(ClientCommandManager.argument("beschreibung", StringArgumentType.greedyString()).executes(c -> {
                            client.requestReport(StringArgumentType.getString(c, "beschreibung"));
                            return 1;
                        })))
                        .then(ClientCommandManager.literal("hud").executes(context -> {
                            client.requestHudEditor();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("wardrobe").executes(context -> {
                            client.requestWardrobe();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("ascy").executes(context -> {
                            client.requestAscy();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("garderobe").executes(context -> {
                            client.requestWardrobe();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("session").executes(context -> {
                            // Answers in chat rather than opening a view. When session.active() is
                            // true it prints counters such as "3 Kills, 1 Tode, 0 Finals";
                            // otherwise it prints a notice that no Bedwars sidebar is present.
                            BedwarsSession session = client.bedwars();
                            reply(context.getSource(), session.active()
                                    ? session.kills() + " Kills, " + session.deaths() + " Tode, " + session.finals() + " Finals"
                                    : "Aktuell keine Bedwars-Seitenleiste.");
                            return 1;
                        })));
            }
            dispatcher.register((LiteralArgumentBuilder<FabricClientCommandSource>) (Object)
                    ClientCommandManager.literal("jarvis").executes(c -> {
                        client.requestJarvis();
                        return 1;
                    }).then(ClientCommandManager.argument("frage", StringArgumentType.greedyString()).executes(c -> {
                        client.jarvis().ask(StringArgumentType.getString(c, "frage"));
                        client.requestJarvis();
                        return 1;
                    })));

            // Each alias gets its own freshly built tree from rivals().
            for (String alias : new String[]{"rival", "rivalen"}) {
                dispatcher.register(rivals(alias, client));
            }
        });
    }

    /**
     * Builds the rival command tree for one alias. The bare command and "help" print usage,
     * "toggle" flips the "rivalen" config entry, and "list" prints two rankings. "note", "delnote"
     * and "reset" act on a named player, and a bare name prints that player's record. Every name
     * argument is a single word completed by suggest().
     */
    @SuppressWarnings("unchecked")
    private static LiteralArgumentBuilder<FabricClientCommandSource> rivals(String alias, AscendClient client) {
        return ((LiteralArgumentBuilder<FabricClientCommandSource>) (Object) ClientCommandManager.literal(alias)
                .executes(context -> help(context.getSource())))
                .then(ClientCommandManager.literal("help")
                        .executes(context -> help(context.getSource())))
                .then(ClientCommandManager.literal("toggle").executes(context -> {
                    // The reply reads the value back after toggling, so it always reports the
                    // state that is now in effect.
                    client.config().toggle("rivalen");
                    reply(context.getSource(), "Rivalen-Gedächtnis " + (client.config().enabled("rivalen") ? "an" : "aus"));
                    return 1;
                }))
                .then(ClientCommandManager.literal("list").executes(context -> {
                    reply(context.getSource(), "Top Nemesis");
                    // Nemesis ranking sorts by deaths minus kills, highest first. For example, a
                    // rival with 2 kills and 7 deaths (5) comes before one with 1 kill and 3
                    // deaths (2).
                    top(context.getSource(), Rival.Category.NEMESIS, Comparator.comparingInt((Rival r) -> r.deaths - r.kills).reversed());
                    reply(context.getSource(), "Top Opfer");
                    // Opfer ranking mirrors the Nemesis one, using kills minus deaths.
                    top(context.getSource(), Rival.Category.OPFER, Comparator.comparingInt((Rival r) -> r.kills - r.deaths).reversed());
                    return 1;
                }))
                .then(ClientCommandManager.literal("note")
                        .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                .suggests((context, builder) -> suggest(context.getSource(), builder))
                                .then(ClientCommandManager.argument("text", StringArgumentType.greedyString()).executes(context -> {
                                    FabricClientCommandSource source = context.getSource();
                                    String name = StringArgumentType.getString(context, "name");
                                    // This name check runs before find() so that create=true never
                                    // builds a record for the local player under their own current
                                    // name.
                                    if (source.getPlayer().method_7334().name().equalsIgnoreCase(name)) {
                                        reply(source, "Das bist du selbst.");
                                        return 0;
                                    }
                                    // With create=true, a player on the connection's list can get
                                    // a record through RivalStore.create, so a note can be added
                                    // before any other data exists for them.
                                    var entry = find(source, name, true);
                                    if (entry == null) {
                                        return missing(source);
                                    }
                                    Rival rival = entry.getValue();
                                    // This UUID check catches a stored record that belongs to the
                                    // local player but was found under a name other than the
                                    // current one.
                                    if (source.getPlayer().method_5667().equals(entry.getKey())) {
                                        reply(source, "Das bist du selbst.");
                                        return 0;
                                    }
                                    // Caps notes at 20 per rival, which matches the 1..20 range of
                                    // delnote's number argument.
                                    if (rival.notes.size() >= 20) {
                                        reply(source, "Maximal 20 Notizen pro Spieler.");
                                        return 0;
                                    }
                                    // Input that is only whitespace trims to empty and returns 0
                                    // without a message.
                                    String text = StringArgumentType.getString(context, "text").trim();
                                    if (text.isEmpty()) {
                                        return 0;
                                    }
                                    // Notes longer than 100 characters are cut: a 130-character
                                    // note keeps its first 100.
                                    rival.notes.add(text.substring(0, Math.min(100, text.length())));
                                    save();
                                    // The reported number is the new list size, which is the
                                    // 1-based number delnote expects for this note.
                                    reply(source, "Notiz gespeichert (Nr. " + rival.notes.size() + ").");
                                    return 1;
                                }))))
                .then(ClientCommandManager.literal("delnote")
                        .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                .suggests((context, builder) -> suggest(context.getSource(), builder))
                                .then(ClientCommandManager.argument("number", IntegerArgumentType.integer(1, 20)).executes(context -> {
                                    var entry = find(context.getSource(), StringArgumentType.getString(context, "name"), false);
                                    if (entry == null) {
                                        return missing(context.getSource());
                                    }
                                    int number = IntegerArgumentType.getInteger(context, "number");
                                    if (number > entry.getValue().notes.size()) {
                                        reply(context.getSource(), "Diese Notiz existiert nicht.");
                                        return 0;
                                    }
                                    // Turns the 1-based number into a list index. Later notes
                                    // shift down, so a listing printed before a delete is off by
                                    // one afterwards.
                                    entry.getValue().notes.remove(number - 1);
                                    save();
                                    reply(context.getSource(), "Notiz gelöscht.");
                                    return 1;
                                }))))
                .then(ClientCommandManager.literal("reset")
                        .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                .suggests((context, builder) -> suggest(context.getSource(), builder))
                                .executes(context -> {
                                    // Unlike note, this lookup passes create=false, so resetting
                                    // an unknown listed player reports it missing instead of
                                    // creating a record.
                                    var entry = find(context.getSource(), StringArgumentType.getString(context, "name"), false);
                                    if (entry == null) {
                                        return missing(context.getSource());
                                    }
                                    // Removes the whole record for that UUID, including counters
                                    // and notes, not just the notes.
                                    RivalStore.get().remove(entry.getKey());
                                    RivalStore.get().saveIfDirty();
                                    reply(context.getSource(), "Daten zu " + entry.getValue().name + " gelöscht.");
                                    return 1;
                                })))
                .then(ClientCommandManager.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> suggest(context.getSource(), builder))
                        .executes(context -> {
                            // Prints a summary such as "Name · label · 4:2 · Finals 1:0", then
                            // each note numbered from 1, matching the numbers delnote uses.
                            var entry = find(context.getSource(), StringArgumentType.getString(context, "name"), false);
                            if (entry == null) {
                                return missing(context.getSource());
                            }
                            Rival rival = entry.getValue();
                            reply(context.getSource(), rival.name + " · " + rival.category().label + " · "
                                    + rival.kills + ":" + rival.deaths
                                    + " · Finals " + rival.finalKills + ":" + rival.finalDeaths);
                            for (int i = 0; i < rival.notes.size(); i++) {
                                reply(context.getSource(), (i + 1) + ". " + rival.notes.get(i));
                            }
                            return 1;
                        }));
    }

    /**
     * Builds completions from stored rival names plus the names listed on the current connection.
     * With no connection, only stored names are offered. The case-insensitive TreeSet collapses
     * names that differ only in case and sorts the result alphabetically.
     */
    private static CompletableFuture<Suggestions> suggest(FabricClientCommandSource source, SuggestionsBuilder builder) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(RivalStore.get().names());
        if (source.getClient().method_1562() != null) {
            // Stored names are added first. When a listed name differs from one only in case, the
            // TreeSet keeps the stored spelling.
            source.getClient().method_1562().method_2880().forEach(info -> names.add(info.method_2966().name()));
        }
        // Filters by a lowercase prefix, so typing "st" offers both "Steve" and "STORM".
        names.stream().filter(name -> name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()))
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Resolves a typed name to a UUID and Rival pair. A player on the current connection's list is
     * matched case-insensitively and looked up by UUID; with create set, RivalStore.create is
     * called with that UUID and the listed spelling. Only when no listed player matches, or there
     * is no connection, does it fall back to RivalStore.findByName.
     */
    private static Map.Entry<UUID, Rival> find(FabricClientCommandSource source, String name, boolean create) {
        class_634 connection = source.getClient().method_1562();
        if (connection != null) {
            for (class_640 info : connection.method_2880()) {
                if (!info.method_2966().name().equalsIgnoreCase(name)) {
                    continue;
                }
                UUID id = info.method_2966().id();
                Rival rival = create
                        ? RivalStore.get().create(id, info.method_2966().name())
                        : RivalStore.get().get(id);
                // Returning here even on null skips the name fallback. A listed player without a
                // record for their UUID is therefore reported as missing when create is false.
                return rival == null ? null : new AbstractMap.SimpleImmutableEntry<>(id, rival);
            }
        }
        return RivalStore.get().findByName(name);
    }

    /**
     * Prints up to ten rivals of one category in comparator order, each as name, kills:deaths and
     * final kills:final deaths. If no rival has that category, it prints "keine".
     */
    private static void top(FabricClientCommandSource source, Rival.Category category, Comparator<Rival> comparator) {
        List<Rival> rivals = RivalStore.get().all().values().stream()
                .filter(rival -> rival.category() == category)
                .sorted(comparator)
                .limit(10)
                .toList();
        if (rivals.isEmpty()) {
            reply(source, "keine");
        }
        rivals.forEach(rival -> reply(source, rival.name + "  " + rival.kills + ":" + rival.deaths + " · Finals "
                + rival.finalKills + ":" + rival.finalDeaths));
    }

    /**
     * Returns 1 so it can serve directly as the executes result for both the bare command and
     * "help".
     */
    private static int help(FabricClientCommandSource source) {
        reply(source, "/rival <name|list|toggle|help>");
        reply(source, "/rival note <name> <text> · /rival delnote <name> <nr> · /rival reset <name>");
        return 1;
    }

    /**
     * Returns 0 so callers can return its result directly to signal that nothing was done.
     */
    private static int missing(FabricClientCommandSource source) {
        reply(source, "Spieler weder bekannt noch gespeichert.");
        return 0;
    }

    /**
     * Note edits change a Rival's list in place rather than going through the store, so the store
     * is marked dirty before saveIfDirty is called.
     */
    private static void save() {
        RivalStore.get().markDirty();
        RivalStore.get().saveIfDirty();
    }

    /**
     * Every message gets the "[Ascend] " prefix, is wrapped with class_2561.method_43470, and goes
     * to the source as feedback.
     */
    private static void reply(FabricClientCommandSource source, String text) {
        source.sendFeedback(class_2561.method_43470("[Ascend] " + text));
    }
}

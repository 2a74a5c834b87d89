package de.dranetor.client.rivalen.util;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.rivalen.config.ModConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.EnumChatFormatting;

/**
 * Erkennt Spielerlisten-Zeilen als echte Mitspieler statt als NPC/Bot und liest die BedWars-Sidebar.
 */
public final class Tab {

    /** Gültiger Spielername: Buchstaben, Zahlen, Unterstrich, 1–16 Zeichen. */
    public static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    /** Klassische Tablist-NPC-Form (10 Kleinbuchstaben/Ziffern)... */
    private static final Pattern NPC_NAME = Pattern.compile("^[a-z0-9]{10}$");
    // ── BedWars-Sidebar ────────────────────────────────────────────────────

    /** Teamname in einer Sidebar-Zeile, z. B. {@code Red: 5}. */
    private static final Pattern TEAM_LINE =
            Pattern.compile("(?:^|\\s)(Red|Blue|Green|Yellow|Aqua|White|Pink|Gray|Grey)\\s*:");

    /** Serverkennung hinter dem Datum der Sidebar, z. B. {@code 04/09/25 m8174F904}. */
    private static final Pattern SERVER_LINE = Pattern.compile("^\\d{2}/\\d{2}/\\d{2,4}\\s+([A-Za-z0-9]+)");

    private Tab() {}

    /**
     * Prüft, ob ein Tab-Eintrag ein Tablist-NPC ist: UUID-Version 2 UND klassisches NPC-Namensmuster.
     */
    public static boolean isNpc(UUID id, String name) {
        if (id == null || name == null) return false;
        // Both conditions are required. A ten-character lowercase name whose UUID is not version 2
        // still counts as a real player.
        return id.version() == 2 && NPC_NAME.matcher(name).matches();
    }

    /** Echter Mitspieler = vollständiges Profil, gültiger Name und kein NPC. */
    public static boolean isRealPlayer(GameProfile p) {
        // Null ids or names and invalid names are rejected before isNpc, so players never returns
        // an entry with a null name. find and names rely on this.
        return p != null && p.getId() != null && p.getName() != null
                && VALID_NAME.matcher(p.getName()).matches()
                && !isNpc(p.getId(), p.getName());
    }

    /** Alle echten Mitspieler aus dem Tab. */
    public static Collection<NetworkPlayerInfo> players(Minecraft mc) {
        // Without a connection the result is an empty list.
        if (mc.func_147114_u() == null) return Collections.emptyList();
        List<NetworkPlayerInfo> out = new ArrayList<NetworkPlayerInfo>();
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            if (isRealPlayer(info.func_178845_a())) out.add(info);
        }
        return out;
    }

    /**
     * Rohe Anzahl der Tab-Einträge, inklusive NPCs – anders als {@link #players}.size().
     */
    public static int size(Minecraft mc) {
        // This counts every entry, so the announce size limit in RoundTracker also counts NPCs.
        return mc.func_147114_u() == null ? 0 : mc.func_147114_u().func_175106_d().size();
    }

    /** Findet einen Tab-Eintrag über den Namen, ohne Beachtung der Groß-/Kleinschreibung. */
    public static GameProfile find(Minecraft mc, String name) {
        if (name == null) return null;
        for (NetworkPlayerInfo info : players(mc)) {
            GameProfile p = info.func_178845_a();
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Alle echten Mitspielernamen, sortiert ohne Beachtung der Groß-/Kleinschreibung. */
    public static Collection<String> names(Minecraft mc) {
        // Because the set is case-insensitive, names that differ only in case collapse into one.
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (NetworkPlayerInfo info : players(mc)) names.add(info.func_178845_a().getName());
        return names;
    }

    // ── Eigener Name ───────────────────────────────────────────────────────

    /**
     * Eigener Name laut Tab-Eintrag der eigenen UUID, sonst der Name des Spielerobjekts.
     */
    public static String selfName(Minecraft mc) {
        if (mc.field_71439_g == null) return null;
        UUID self = mc.field_71439_g.func_146103_bH().getId();
        if (mc.func_147114_u() != null && self != null) {
            NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(self);
            // Falls back to the player object's name when there is no tab entry or it has no name.
            if (info != null && info.func_178845_a().getName() != null) return info.func_178845_a().getName();
        }
        return mc.field_71439_g.func_70005_c_();
    }

    /** Vergleicht gegen den Namen des Spielerobjekts und den Tab-Namen. */
    public static boolean isSelf(Minecraft mc, String name) {
        if (name == null || mc.field_71439_g == null) return false;
        // Matching either name covers a tab name that differs from the player object's name.
        return name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_()) || name.equalsIgnoreCase(selfName(mc));
    }

    // ── BedWars-Sidebar ────────────────────────────────────────────────────
    // Die rechte Sidebar ist eine normale Scoreboard-Anzeige (Objective in
    // Slot 1) und damit per Scoreboard-API lesbar.

    /** Das rechte Sidebar-Objective oder null. */
    private static ScoreObjective sidebar(Minecraft mc) {
        if (mc.field_71441_e == null) return null;
        // Display slot 1 is the sidebar slot.
        return mc.field_71441_e.func_96441_U().func_96539_a(1);
    }

    /** Enthält der Sidebar-Titel „BED WARS“? */
    public static boolean isBedwarsSidebar(Minecraft mc) {
        ScoreObjective obj = sidebar(mc);
        if (obj == null) return false;
        String title = EnumChatFormatting.func_110646_a(obj.func_96678_d());
        // Upper-casing uses Locale.ROOT, so the check does not depend on the system locale.
        return title != null && title.toUpperCase(Locale.ROOT).contains("BED WARS");
    }

    /**
     * Sidebar-Zeilen bereinigt: Team-Präfix + Eintrag + Suffix, ohne Formatcodes,
     * nur druckbares ASCII.
     */
    public static List<String> sidebarLines(Minecraft mc) {
        ScoreObjective obj = sidebar(mc);
        if (obj == null) return Collections.emptyList();
        Scoreboard sb = mc.field_71441_e.func_96441_U();
        List<String> out = new ArrayList<String>();
        for (Score score : sb.func_96534_i(obj)) {
            String entry = score.func_96653_e();
            if (entry == null || entry.startsWith("#")) continue; // leere/verborgene Zeile
            // The entry is wrapped in its team's prefix and suffix, so text held there becomes
            // part of the line.
            String text = ScorePlayerTeam.func_96667_a(sb.func_96509_i(entry), entry);
            String plain = EnumChatFormatting.func_110646_a(text);
            if (plain == null) continue;
            // After format codes are stripped, characters outside printable ASCII are removed, so
            // the ASCII patterns TEAM_LINE and SERVER_LINE can match.
            out.add(plain.replaceAll("[^\\x20-\\x7E]", "").trim());
        }
        return out;
    }

    /** Läuft gerade eine Runde? BedWars-Sidebar mit mindestens einer Team-Zeile. */
    public static boolean isInGame(Minecraft mc) {
        if (!isBedwarsSidebar(mc)) return false;
        // find is used rather than matches, because the team name may appear after any whitespace
        // in the line.
        for (String line : sidebarLines(mc)) if (TEAM_LINE.matcher(line).find()) return true;
        return false;
    }

    /** Die Serverkennung oder null. */
    public static String serverId(Minecraft mc) {
        for (String line : sidebarLines(mc)) {
            Matcher m = SERVER_LINE.matcher(line);
            // The first matching line wins. Group 1 is the token after the date.
            if (m.find()) return m.group(1);
        }
        return null;
    }

    /** Mod eingeschaltet, verbunden und – falls eingestellt – in BedWars? */
    public static boolean isActive(Minecraft mc) {
        if (!ModConfig.enabled || mc.field_71441_e == null
                || mc.field_71439_g == null || mc.func_147114_u() == null) return false;
        // With onlyInBedwars off, any connected world counts as active.
        return !ModConfig.onlyInBedwars || isBedwarsSidebar(mc);
    }
}

/*
 * An immutable result of a stats lookup, in one of four states: full Bedwars numbers (OK), only a
 * level (STAR_ONLY), a nicked player, or an error text. Instances come only from the static
 * factories, which set unknown numbers to zero and the winstreak to null. possibleNick makes a
 * flagged copy, and nickMatchTag renders that flag as a coloured prefix. fkdr and wlr derive
 * ratios that avoid dividing by zero.
 */
package de.dranetor.client.stats.api;

/** Bedwars-Stats eines Spielers oder der Grund, warum keine vorliegen. */
public final class PlayerStats {
    public enum Status { OK, NICKED, ERROR, STAR_ONLY }

    public final Status status;
    public final String name;
    public final int level;
    public final int finalKills;
    public final int finalDeaths;
    public final int wins;
    public final int losses;
    /**
     * null when the streak is unknown, including every non-OK state.
     */
    public final Integer winstreak;
    /**
     * Set only for ERROR; null otherwise.
     */
    public final String error;
    /** markiert, dass die Zuordnung zu einem Nick nur vermutet ist. */
    public final boolean possibleNick;
    /** Fehlertext, wenn der kostenlose Stats-Dienst den Spieler nicht kennt. */
    public static final String NOT_IN_CACHE = "Nicht in der kostenlosen Stats-Datenbank";

    private PlayerStats(Status status, String name, int level, int finalKills, int finalDeaths,
                        int wins, int losses, Integer winstreak, String error) {
        // Every factory except possibleNick goes through this, so the flag defaults to false.
        this(status, name, level, finalKills, finalDeaths, wins, losses, winstreak, error, false);
    }
    private PlayerStats(Status status, String name, int level, int finalKills, int finalDeaths,
                        int wins, int losses, Integer winstreak, String error, boolean possibleNick) {
        this.status=status; this.name=name; this.level=level; this.finalKills=finalKills;
        this.finalDeaths=finalDeaths; this.wins=wins; this.losses=losses;
        this.winstreak=winstreak; this.error=error; this.possibleNick=possibleNick;
    }

    public static PlayerStats ok(String name,int level,int finalKills,int finalDeaths,int wins,int losses,Integer winstreak){
        return new PlayerStats(Status.OK,name,level,finalKills,finalDeaths,wins,losses,winstreak,null); }
    public static PlayerStats nicked(String name){
        return new PlayerStats(Status.NICKED,name,0,0,0,0,0,null,null); }
    /** Kopie mit gesetztem possibleNick. */
    public static PlayerStats possibleNick(PlayerStats s){
        return new PlayerStats(s.status,s.name,s.level,s.finalKills,s.finalDeaths,s.wins,s.losses,s.winstreak,s.error,true); }
    /**
     * The prefix is yellow followed by a colour reset; it is empty when the flag is unset.
     */
    public String nickMatchTag(){ return possibleNick ? "\u00a7e[Maybe: "+name+"] \u00a7r" : ""; }
    /** nur das Level ist bekannt, die uebrigen Werte nicht. */
    public static PlayerStats starOnly(String name,int level){
        return new PlayerStats(Status.STAR_ONLY,name,level,0,0,0,0,null,null); }
    /**
     * Matches only errors whose text equals NOT_IN_CACHE exactly.
     */
    public boolean notInCache(){ return status==Status.ERROR && NOT_IN_CACHE.equals(error); }
    public static PlayerStats error(String name,String error){
        return new PlayerStats(Status.ERROR,name,0,0,0,0,0,null,error); }

    /** Final Kills / Final Deaths; ohne Deaths die Kills selbst. */
    public double fkdr(){ return finalDeaths==0 ? finalKills : (double)finalKills/finalDeaths; }
    /**
     * Uses the same rule as fkdr: 7 wins and 0 losses gives 7.0, while 6 wins and 4 losses gives
     * 1.5.
     */
    public double wlr(){ return losses==0 ? wins : (double)wins/losses; }
    public boolean isOk(){ return status==Status.OK; }
}

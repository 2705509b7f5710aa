/*
 * Keeps game-wide counters and achievement flags in static fields and arrays that the rest of the
 * game reads and writes. pickAchievement tests its conditions in a fixed priority order. It
 * unlocks at most one new achievement per call and returns that id, or 0 when none qualifies.
 * loadAll and saveAll move the two counters and each flag between these arrays and ScoreDatabase,
 * opening and closing a connection for every single value. achievementScore derives a total from
 * the flags alone.
 */
package com.calrolix.SinisterPlanet;

import android.util.Log;

public final class Achievements
{

    static int aliensKilled;
    static int stage;
    static int witchspaceCount;
    static boolean damagedThisWave = false;

    // most recent kill times in msec, oldest first
    private static long[] recentKillTimes = new long[20];

    /**
     * Indexed by achievement id; every loop here starts at 1, so slot 0 is never read or written
     * and 0 can mean no achievement.
     */
    static boolean[] achieved = new boolean[100];
    static String[] achievementKeys = new String[100];
    static String[] achievementLabels = new String[100];
    /**
     * Ids 1 to 20 index the achieved, achievementKeys and achievementLabels arrays.
     */
    private static int idKills500 = 1;
    private static int idKills3000 = 2;
    private static int idKills10000 = 3;
    private static int idSingleStage = 4;
    private static int idDoubleStage = 5;
    private static int idTripleStage = 6;
    private static int idFiveWitchspaces = 7;
    private static int idTenWitchspaces = 8;
    private static int idMaximumPower = 9;
    public static int idRickrolled = 10;
    private static int idScore15000 = 11;
    private static int idScore20000 = 12;
    private static int idRecentKills30s = 13;
    private static int idRecentKills15s = 14;
    public static int idPerfectWave = 15;
    public static int idSecondPlanet = 16;
    public static int idThirdPlanet = 17;
    public static int idFourthPlanet = 18;
    public static int idFifthPlanet = 19;
    public static int idAllPlanets = 20;

    static int pickAchievement()
    {
        // Each test pairs a threshold with unlock, and unlock returns false for an id already
        // held, so the chain falls through to the next candidate. For example, with 3500 kills and
        // idKills500 already unlocked, the first test fails, unlock(idKills3000) succeeds and 2 is
        // returned, and nothing further is tested on this call.
        int achievement = 0;

        // recentKillTimes[0] is the oldest of the last 20 kills and is nonzero once 20 have been
        // recorded, so the last two tests ask whether 20 kills fell within the past 30 or 15
        // seconds.
        if (aliensKilled > 500 && unlock(idKills500))
            achievement = idKills500;
        else
            if (aliensKilled > 3000 && unlock(idKills3000))
                achievement = idKills3000;
            else
                if (aliensKilled > 10000 && unlock(idKills10000))
                    achievement = idKills10000;
                else
                    if (stage == 1 && unlock(idSingleStage))
                        achievement = idSingleStage;
                    else
                        if (stage == 2 && unlock(idDoubleStage))
                            achievement = idDoubleStage;
                        else
                            if (stage > 2 && unlock(idTripleStage))
                                achievement = idTripleStage;
                            else
                                if (witchspaceCount > 5
                                        && unlock(idFiveWitchspaces))
                                    achievement = idFiveWitchspaces;
                                else
                                    if (witchspaceCount > 10
                                            && unlock(idTenWitchspaces))
                                        achievement = idTenWitchspaces;
                                    else
                                        if (GameState.cannonsLevel > 0
                                                && GameState.enginesLevel > 0
                                                && GameState.shieldsLevel > 0
                                                && (Turret
                                                        .countOf(0) + Turret
                                                        .countOf(1)) > 0
                                                && unlock(idMaximumPower))
                                            achievement = idMaximumPower;
                                        else
                                            if (GameState.score > 15000
                                                    && unlock(idScore15000))
                                                achievement = idScore15000;
                                            else
                                                if (GameState.score > 20000
                                                        && unlock(idScore20000))
                                                    achievement = idScore20000;
                                                else
                                                    if (recentKillTimes[0] != 0
                                                            && recentKillTimes[0] > System
                                                                    .currentTimeMillis() - 30000
                                                            && unlock(idRecentKills30s))
                                                        achievement = idRecentKills30s;
                                                    else
                                                        if (recentKillTimes[0] != 0
                                                                && recentKillTimes[0] > System
                                                                        .currentTimeMillis() - 15000
                                                                && unlock(idRecentKills15s))
                                                            achievement = idRecentKills15s;

        return achievement;
    }

    /**
     * Reads one integer stat under the key with quotes removed; any exception is logged and 0
     * returned, so a missing or unreadable stat loads as zero, and the connection is closed
     * whenever it was created.
     */
    private static int loadStat(String key)
    {

        ScoreDatabase db = null;
        int value = 0;
        try
        {
            db = new ScoreDatabase(MainView.appContext);
            db.open();
            value = db.getGameStat(key.replace("'", ""));
        }
        catch (Exception ex)
        {
            Log.d("fetchStat", "" + ex.getMessage());
        }
        finally
        {
            if (db != null) db.close();
        }
        return value;
    }

    public static void recordKillTime(long killTime)
    {
        // Kills in a challenge wave do not enter the history.
        if (GameState.challengeWave) return;
        // Shifts every entry one slot toward the front, dropping the oldest, and puts the new time
        // last, so slot 0 holds the 20th most recent kill and stays 0 until 20 kills are recorded.
        for (int i = 1; i < recentKillTimes.length; i++)
            recentKillTimes[i - 1] = recentKillTimes[i];
        recentKillTimes[recentKillTimes.length - 1] = killTime;
    }

    /**
     * Unlike loadStat, exceptions propagate here, so a failure stops saveAll at that key; the
     * connection is still closed in finally.
     */
    private static void storeStat(String key, int value)
    {

        ScoreDatabase db = new ScoreDatabase(MainView.appContext);
        try
        {
            db.open();
            db.saveGameStat(key.replace("'", ""), value);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Returns true only the first time an id is set, which is how pickAchievement awards each
     * achievement once.
     */
    public static boolean unlock(int achievementId)
    {
        if (!isUnlocked(achievementId))
        {
            achieved[achievementId] = true;
            return true;
        }
        return false;
    }

    /**
     * Writes the kill and witchspace counters, then slots 1 to 99 as 1 or 0, under the same keys
     * loadAll reads.
     */
    public static void saveAll()
    {
        storeStat("aliensKilled", aliensKilled);
        storeStat("witchspaceCounter", witchspaceCount);
        for (int i = 1; i < achievementKeys.length; i++)
        {
            int value = achieved[i] ? 1 : 0;
            storeStat(achievementKeys[i], value);
        }
    }

    public static boolean isUnlocked(int achievementId)
    {
        return achieved[achievementId];
    }

    /**
     * Gives 5 points per unlocked flag; three unlocked achievements score 15.
     */
    public static int achievementScore()
    {
        int score = 0;
        for (int i = 1; i < achievementKeys.length; i++)
        {
            if (achieved[i]) score += 5;
        }
        return score;
    }

    /**
     * Any stored value other than 1, including the 0 loadStat returns on failure, clears the flag,
     * so every slot from 1 to 99 is overwritten.
     */
    public static void loadAll()
    {
        aliensKilled = loadStat("aliensKilled");
        witchspaceCount = loadStat("witchspaceCounter");
        for (int i = 1; i < achievementKeys.length; i++)
        {
            if (loadStat(achievementKeys[i]) == 1) achieved[i] = true;
            else achieved[i] = false;
        }
    }

}

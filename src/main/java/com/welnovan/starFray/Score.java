package com.welnovan.starFray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved game. The score, level and lives belong to the game in play; the highest level
 * reached, the high score and the demo-completed flag are kept in one record of the phone's record
 * store, which load reads and save writes.
 */
public final class Score {
    private static String storeName = "StarFray";           // The game's record store
    private static int startLives = 3;

    public int score;                               // Score
    public int level;                               // Level being played (100: leave the planet)
    public int lives;                               // Ships left
    public int maxLevel = 1;                        // Highest level reached
    public int highScore;                           // Best score saved
    public String scoreText = "0";                  // Score as drawn while playing
    public String statusText = "";                  // Ships left as drawn while playing
    private boolean coreDestroyed;                  // The core of level 20 is gone
    private boolean completed;                      // The demo level was finished

    /**
     * Reads the saved progress; with nothing saved, maxLevel stays 1 and highScore 0.
     */
    public final void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                maxLevel = in.readInt();
                highScore = in.readInt();
                completed = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Could not load progress: " + e);
        }
    }

    /**
     * Raises the high score to the score when the score beats it, then writes the progress.
     */
    public final void save() {
        if (score > highScore) {
            highScore = score;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(maxLevel);
            out.writeInt(highScore);
            out.writeBoolean(completed);
            byte[] record = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Could not save progress: " + e);
        }
    }

    // A new game
    public final void reset() {
        lives = startLives;
        coreDestroyed = false;
        setScore(0);
        statusText = "Ships " + lives;
    }

    public final void setScore(int n) {
        score = n;
        scoreText = "" + score;
    }

    public final void addScore(int n) {
        setScore(score + n);
    }

    public final void loseLife() {
        lives--;
        statusText = "Ships " + lives;
    }

    public final void setCoreDestroyed(boolean b) {
        coreDestroyed = b;
    }

    public final boolean isCoreDestroyed() {
        return coreDestroyed;
    }

    public final void setCompleted(boolean b) {
        completed = b;
    }
}

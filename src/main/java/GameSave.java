/*
 * Keeps the game's progress, high scores, names and a device id in a single record, read by the
 * constructor and rewritten whole by each save. The record is a fixed sequence of DataStream
 * values, so the constructor's read order and save's write order must match field for field. Any
 * storage error is swallowed: the constructor keeps what it had read, and save keeps the new
 * values in the fields even when the store write fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save: one record in the record store "save" + gameId. A first start gives level 0, 3 lives
 * and five empty high-score places. deviceId is made once, from platformId and the clock, and
 * kept. save writes the store and keeps the values in these fields.
 */
public final class GameSave {
    public int level, score, lives = 3, flags;
    /**
     * These sizes fix the record layout: exactly 25 seeds and 5 high-score places are read and
     * written, so arrays passed to save need at least that many entries.
     */
    public int[] boardSeeds = new int[25], highScores = new int[5];
    public String levelCode = "", playerName = "", deviceId, nickName = "", userKey = "";
    public String[] highNames = {"", "", "", "", ""};
    private final String storeName;

    public GameSave(String gameId, String platformId) {
        storeName = "save" + gameId;
        // A fresh id is the platform id plus the clock in base 36; for example, "p" at 1296 ms
        // gives "p100". Whenever a record is read, the stored id replaces it.
        deviceId = platformId + Long.toString(System.currentTimeMillis(), 36);
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Only record 1 is read; a store that this line has just created is empty, so every
            // default stays in place.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                level = in.readInt();
                for (int i = 0; i < 25; i++) {
                    boardSeeds[i] = in.readInt();
                }
                score = in.readInt();
                lives = in.readInt();
                levelCode = in.readUTF();
                for (int i = 0; i < 5; i++) {
                    highScores[i] = in.readInt();
                    highNames[i] = in.readUTF();
                }
                playerName = in.readUTF();
                flags = in.readInt();
                nickName = in.readUTF();
                userKey = in.readUTF();
                deviceId = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void save(int level, int[] boardSeeds, int score, int lives, String levelCode, int[] highScores,
                     String[] highNames, String playerName, int flags, String nickName, String userKey) {
        this.level = level;
        // The caller's arrays are kept by reference, so later changes the caller makes to them
        // show in these fields.
        this.boardSeeds = boardSeeds;
        this.score = score;
        this.lives = lives;
        this.levelCode = levelCode;
        this.highScores = highScores;
        this.highNames = highNames;
        this.playerName = playerName;
        this.flags = flags;
        this.nickName = nickName;
        this.userKey = userKey;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            for (int i = 0; i < 25; i++) {
                out.writeInt(boardSeeds[i]);
            }
            out.writeInt(score);
            out.writeInt(lives);
            out.writeUTF(levelCode);
            for (int i = 0; i < 5; i++) {
                out.writeInt(highScores[i]);
                out.writeUTF(highNames[i]);
            }
            out.writeUTF(playerName);
            out.writeInt(flags);
            out.writeUTF(nickName);
            out.writeUTF(userKey);
            out.writeUTF(deviceId);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // The first record added to a store gets id 1, which is the id the constructor reads
            // and this branch overwrites.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}

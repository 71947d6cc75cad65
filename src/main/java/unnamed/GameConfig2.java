/*
 * Keeps the game settings in static fields and moves them between a record store named
 * "xxol_config", the shared variables grid at layer 4, row 0, key 14 (one column per setting), and
 * an item snapshot in itemStore. load and save handle the store. applySettings pushes the fields
 * into the grid and syncSettings reads them back. Item columns 7 to 11 are snapshotted by
 * flushRecorder once checkKeyEvent or checkKeyValue has set edited, and resetGame restores that
 * snapshot.
 */
package unnamed;

import static main.ScriptRunner.variables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import main.GameMain;
import main.LayerGrid;

public class GameConfig2 {
    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static boolean hintsOn = true;
    public static boolean invertAxis = true;
    public static boolean paused = false;
    public static boolean debugMode = false;
    public static int difficulty = 1;
    public static final int[] levelTable = new int[]{10, 20};
    public static boolean vibrateOn = false;
    public static boolean tutorialDone = false;
    public static LayerGrid itemStore = new LayerGrid();
    /**
     * Set once an item column changes after the last snapshot; only flushRecorder and resetGame
     * clear it.
     */
    public static boolean edited = false;

    private static ChunkedByteStream recorder = new ChunkedByteStream();

    /**
     * Throws away grid changes to the item columns by copying the snapshot back: column 11 key 14
     * here, and columns 7 to 10 through the two copyItems calls.
     */
    public static void resetGame() {
        edited = false;
        variables.copyObject(itemStore, 4, 0, 11, 14);
        copyItems(itemStore, variables, 7);
        copyItems(itemStore, variables, 9);
    }

    /**
     * Any event on columns 7 to 11 counts as an edit; key and type are not examined.
     */
    public static void checkKeyEvent(int layer, int row, int column, int key, int type) {
        if (!edited && layer == 4 && row == 0) {
            if (column  >= 7 && column <= 11) {
                edited = true;
            }
        }
    }

    /**
     * Unlike checkKeyEvent, this marks an edit only when the flag is set and its string differs
     * from expected, so rewriting the same value leaves edited false.
     */
    public static void checkKeyValue(int layer, int row, int column, int key, String expected) {
        if (!edited && layer == 4 && row == 0) {
            if (column  >= 7 && column <= 11) {
                if (variables.hasFlag(layer, row, column, key) && !variables.getString(layer, row, column, key).equals(expected)) {
                    edited = true;
                }
            }
        }
    }

    /**
     * Copies one item's pair of columns: at column the keys 14, 41, 42, 140 and 118, and at column
     * + 1 the keys 14 and 1. Called with 7 and 9, it covers columns 7 to 10.
     */
    private static void copyItems(LayerGrid src, LayerGrid dest, int column) {
        dest.copyObject(src, 4, 0, column, 14);
        dest.copyInt(src, 4, 0, column, 41);
        dest.copyString(src, 4, 0, column, 42);
        dest.copyInt(src, 4, 0, column, 140);
        dest.copyInt(src, 4, 0, column, 118);
        
        dest.copyObject(src, 4, 0, column + 1, 14);
        dest.copyInt(src, 4, 0, column + 1, 1);
    }

    public static boolean isItemSet(int column) {
        return itemStore.hasInt(4, 0, column, 14);
    }

    /**
     * Sends the init packet before taking the snapshot, copying in the reverse direction of
     * resetGame; while edited is false nothing happens.
     */
    public static final void flushRecorder() {
        if (edited) {
            GameMain.sceneHandler.sendInitPacket();
            itemStore.copyObject(variables, 4, 0, 11, 14);
            GameConfig2.copyItems(variables, itemStore, 7);
            GameConfig2.copyItems(variables, itemStore, 9);
            edited = false;
        }
    }

    public static void load() {
        byte[] data = RecordStoreUtil.readStore("xxol_config");
        if (data == null) {
            return;
        } else {
            DataInputStream dis = null;

            try {
                dis = new DataInputStream(new ByteArrayInputStream(data));
                int i = dis.readInt();
                // A version other than 15 deletes the store and keeps the current field values
                // instead of reading an unknown layout.
                if (i != 15) {
                    RecordStoreUtil.deleteStore("xxol_config");
                } else {
                    soundOn = dis.readBoolean();
                    musicOn = dis.readBoolean();
                    hintsOn = dis.readBoolean();
                    invertAxis = dis.readBoolean();
                    tutorialDone = dis.readBoolean();
                    difficulty = dis.readUnsignedByte();
                    vibrateOn = dis.readBoolean();
                    debugMode = dis.readBoolean();
                }
            } catch (IOException e) {
                // A short record raises EOFException partway through, and fields read before the
                // failure keep their new values.
                e.printStackTrace();
            }
            finally {
                IoUtil.closeQuietly(dis);
            }
        }
    }

    /**
     * Columns 2 and 3 hold the negation of hintsOn and invertAxis, so a set flag means hints off
     * or axis not inverted; syncSettings negates them back.
     */
    public static void applySettings() {
        variables.setFlag(4, 0, 0, 14, soundOn);
        variables.setFlag(4, 0, 1, 14, musicOn);
        variables.setFlag(4, 0, 2, 14, !hintsOn);
        variables.setFlag(4, 0, 3, 14, !invertAxis);
        variables.setFlag(4, 0, 4, 14, tutorialDone);
        variables.setInt(4, 0, 5, 14, difficulty);
        variables.setFlag(4, 0, 6, 14, vibrateOn);
        variables.setFlag(4, 0, 12, 14, debugMode);
    }

    public static void save() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = null;

        try {
            dos = new DataOutputStream(bos);

            dos.writeInt(15);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(hintsOn);
            dos.writeBoolean(invertAxis);
            dos.writeBoolean(tutorialDone);
            // writeByte keeps only the low 8 bits, so a difficulty of 256 is stored and read back
            // as 0.
            dos.writeByte(difficulty);
            dos.writeBoolean(vibrateOn);
            dos.writeBoolean(debugMode);

            RecordStoreUtil.writeStore("xxol_config", bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            IoUtil.closeQuietly(dos);
        }
    }

    /**
     * For sound (column 0), music (1) and tutorial (4), a value that differs from its field is
     * recorded as the column index as a short followed by the new boolean, and then the field is
     * updated. The other settings are overwritten without being recorded. Always returns true.
     */
    public static boolean syncSettings() {
        recorder.clear();

        boolean isSoundOn = variables.hasInt(4, 0, 0, 14);
        if (soundOn != isSoundOn) {
            recorder.writeShort(0);
            recorder.writeBoolean(isSoundOn);
            soundOn = isSoundOn;
        }

        boolean isMusicOn = variables.hasInt(4, 0, 1, 14);
        if (musicOn != isMusicOn) {
            recorder.writeShort(1);
            recorder.writeBoolean(isMusicOn);
            musicOn = isMusicOn;
        }

        hintsOn = !variables.hasInt(4, 0, 2, 14);
        invertAxis = !variables.hasInt(4, 0, 3, 14);

        boolean isTutorialDone = variables.hasInt(4, 0, 4, 14);
        if (tutorialDone != isTutorialDone) {
            recorder.writeShort(4);
            recorder.writeBoolean(isTutorialDone);
            tutorialDone = isTutorialDone;
        }

        difficulty = variables.getInt(4, 0, 5, 14);

        vibrateOn = variables.hasInt(4, 0, 6, 14);

        debugMode = variables.hasInt(4, 0, 12, 14);
        recorder.commit();
        if (!recorder.isEmpty()) {
            GameMain.sceneHandler.sendFinish(recorder);
        }

        return true;
    }

    /**
     * Brings the grid and the store in line with the defaults; paused is reset too, but it is not
     * among the values save writes.
     */
    public static void resetDefaults() {
        soundOn = false;
        musicOn = false;
        tutorialDone = false;
        difficulty = 1;
        vibrateOn = false;
        debugMode = false;
        paused = false;
        hintsOn = true;
        invertAxis = true;
        applySettings();
        save();
    }
}

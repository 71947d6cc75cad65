/*
 * Stores the signed-in user's name, token, id and nickname, plus a list of up to 20 recent
 * accounts, in one record. After a successful load, it copies the four user fields into script
 * variables. load and save use the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import main.GameMain;
import main.ScriptRunner;

public class SessionStore
{
    private static SessionStore instance;
    public String               userName;
    public String               token;
    public int                  userId;
    public String               nickname;
    /**
     * Entries are strings of the form userName|token|time, newest first, with the time taken from
     * GameMain.lastFrameTime.
     */
    private ObjectList          recentAccounts;
    
    private SessionStore() {
        this.recentAccounts = new ObjectList();
    }
    
    public static SessionStore getInstance() {
        if (SessionStore.instance == null) {
            SessionStore.instance = new SessionStore();
        }
        return SessionStore.instance;
    }
    
    public final boolean load() {
        final byte[] data = RecordStoreUtil.readStore(GameConfig.userFileName);
        // No stored record: the fields are reset to empty and 0, the script variables are not
        // updated, and false is returned.
        if (data == null) {
            this.userName = "";
            this.token = "";
            this.userId = 0;
            this.nickname = "";
            return false;
        }
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = null;
        try {
            in = new DataInputStream(bais);
            this.userName = in.readUTF();
            this.token = in.readUTF();
            this.userId = in.readInt();
            this.nickname = in.readUTF();
            // Older records end here, without the recent-accounts list
            if (in.available() > 0) {
                final short count = in.readShort();
                this.recentAccounts.clear();
                for (int i = 0; i < count; ++i) {
                    this.recentAccounts.add(in.readUTF());
                }
            }
        }
        catch (Exception e) {
            // A read failure returns false without calling saveToConfig; fields read before the
            // failure keep their new values.
            e.printStackTrace();
            return false;
        }
        finally {
            IoUtil.closeQuietly(in);
            IoUtil.closeQuietly(bais);
        }
        this.saveToConfig();
        return true;
    }
    
    public void saveToConfig() {
        ScriptRunner.variables.setValue(11, 1, 0, 75, this.userName);
        ScriptRunner.variables.setValue(11, 1, 0, 71, this.token);
        ScriptRunner.variables.setInt(11, 1, 0, 76, this.userId);
        ScriptRunner.variables.setValue(11, 1, 0, 72, this.nickname);
    }
    
    public final void save() {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(buffer);
            final String newEntry = this.userName + "|" + this.token + "|" + GameMain.lastFrameTime;
            out.writeUTF(this.userName);
            out.writeUTF(this.token);
            out.writeInt(this.userId);
            out.writeUTF(this.nickname);
            // Move the current account to the front of the recent list
            boolean found = false;
            for (int i = 0; i < this.recentAccounts.size(); ++i) {
                final String existing = (String)this.recentAccounts.get(i);
                // Matches on the text before the first '|' (character 124). An entry without '|'
                // makes substring throw; the catch below prints the error and nothing is written.
                if (existing.substring(0, existing.indexOf(124)).equals(this.userName)) {
                    if (i != 0) {
                        this.recentAccounts.removeAt(i);
                        this.recentAccounts.insert(0, newEntry);
                    }
                    else {
                        this.recentAccounts.set(i, newEntry);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.recentAccounts.insert(0, newEntry);
            }
            // Keeps the 20 newest entries by trimming from the end. Example: 20 saved accounts
            // plus a new user make 21, and the oldest is dropped.
            while (this.recentAccounts.size() > 20) {
                this.recentAccounts.removeLast();
            }
            // The count is written as a short, matching readShort in load.
            out.writeShort(this.recentAccounts.size());
            for (int i = 0; i < this.recentAccounts.size(); ++i) {
                out.writeUTF((String)this.recentAccounts.get(i));
            }
            out.flush();
            final byte[] finalData = buffer.toByteArray();
            // recentAccounts has already been changed in memory, even if this write fails.
            RecordStoreUtil.writeStore(GameConfig.userFileName, finalData);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            IoUtil.closeQuietly(out);
            IoUtil.closeQuietly(buffer);
        }
    }
}

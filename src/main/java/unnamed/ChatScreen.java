/*
 * Singleton chat composer that edits a message, tracks up to three attached items and sends both
 * as one packet. Scripts drive it through onMessage, which sets mode and channel, and through
 * onCommand, which inserts items or tags, recalls history, picks a whisper target, edits the text
 * or sends it. After every command the encoded text is mirrored into a script variable. onShow
 * hands native view setup to ChatHandler, whose OK and editor listeners call submit. Tokens of the
 * form [i:N] in the text decide which item slots are taken, and sendMessage serializes the items
 * with the text.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import main.GameMain;
import main.ScriptRunner;

public class ChatScreen extends Screen {
    private static ChatScreen instance;
    /**
     * Parallel to channelNames: menu entry i sends channel code channelTypes[i].
     */
    private static final byte[] channelTypes;
    private static final String[] channelNames;
    EditText editText;
    Button okButton;
    Button cancelButton;
    public String target;
    /**
     * Chooses the channel in sendMessage: 0 uses the channel menu, 1 sends code 8 with a whisper
     * target, 2 sends code 15, and any other value sends code 3.
     */
    private int mode;
    private int targetId;
    private String targetName;
    Descriptor sendButton;
    Descriptor insertItemButton;
    Descriptor insertTaskButton;
    Descriptor insertEmojiButton;
    Descriptor historyButton;
    Descriptor doneButton;
    TextBuffer inputField;
    StringList channelMenu;
    StringList channelMenuCopy;
    StringList whisperMenu;
    /**
     * True when the whisper target comes from whisperMenu, false when it is typed into
     * whisperField; sendMessage and currentTarget both read the one it names.
     */
    boolean whispering;
    TextBuffer whisperField;
    /**
     * Item slots referenced from the text by [i:N] tokens; there are three by default, but
     * recalling a history entry can enlarge the array.
     */
    private ChatItem[] items;
    private int itemCount;
    private Handler handler;

    static {
        channelTypes = new byte[]{3, 4, 5, 7, 14};
        channelNames = new String[]{"\u4e16\u754c", "\u533a\u57df", "\u5b97\u95e8", "\u961f\u4f0d", "\u5587\u53ed"};
    }

    private ChatScreen() {
        this.sendButton = new Descriptor("\u53d1\u9001", 7, 0);
        this.insertItemButton = new Descriptor("\u63d2\u5165\u7269\u54c1", 4, 2);
        this.insertTaskButton = new Descriptor("\u63d2\u5165\u4efb\u52a1", 4, 3);
        this.insertEmojiButton = new Descriptor("\u63d2\u5165\u8868\u60c5", 4, 4);
        this.historyButton = new Descriptor("\u5386\u53f2\u53d1\u9001", 4, 5);
        this.doneButton = new Descriptor("\u5b8c\u6210", 4, 7);
        this.inputField = new TextBuffer("\u8f93\u5165\uff1a", "", 40, 0);
        this.channelMenu = new StringList("\u804a\u5929\u9891\u9053\uff1a", 1);
        this.channelMenuCopy = new StringList("\u804a\u5929\u9891\u9053\uff1a", 1);
        this.whisperMenu = new StringList("\u53d1\u9001\u7ed9\uff1a", 1);
        this.whispering = false;
        this.whisperField = new TextBuffer("\u53d1\u9001\u7ed9\uff1a", "", 40, 0);
        int i;
        // Every channel entry starts deselected, and then only index 0 is selected, so the default
        // channel is channelTypes[0].
        for (i = 0; i < ChatScreen.channelNames.length; ++i) {
            this.channelMenu.add(ChatScreen.channelNames[i], null);
            this.channelMenu.setSelectedIndex(i, false);
        }

        this.channelMenu.setSelectedIndex(0, true);
        this.channelMenuCopy.add("\u5587\u53ed", null);
        this.channelMenuCopy.setSelectedIndex(0, false);
        this.items = new ChatItem[3];
        this.itemCount = 0;
        this.handler = new ChatHandler(this);
    }

    /**
     * Appends to the input buffer rather than replacing it; only the appendText call changes
     * state.
     */
    private void setText(String text) {
        this.inputField.getIndex();
        this.inputField.getText().length();
        this.inputField.appendText(text);
    }

    /**
     * Lazily builds the single instance and runs initInput on it once.
     */
    public static ChatScreen getInstance() {
        if (ChatScreen.instance == null) {
            ChatScreen.instance = new ChatScreen();
            ChatScreen.instance.initInput();
        }

        return ChatScreen.instance;
    }

    /**
     * Id 42 returns the item's name and 54 its alias, the same field ids onCommand reads them
     * with. Any other id, an index outside the array or an empty slot returns an empty string; for
     * example, index 3 of a three-slot array gives "".
     */
    public String getItemField(int index, int id) {
        String text;
        if (index >= 0 && index < this.items.length && this.items[index] != null) {
            switch (id) {
                case 42:
                    text = this.items[index].name;
                    break;
                case 54:
                    text = this.items[index].alias;
                    break;
                default:
                    text = "";
            }
        } else {
            text = "";
        }

        return text;
    }

    /**
     * Precondition: findFreeSlot must not return -1; onCommand cases 1 and 3 check this first. The
     * returned token marks the slot in the text, so slot 1 gives "[i:1]". A slot whose token was
     * deleted from the text is overwritten.
     */
    public String addItem(int type, int id, String name, String alias, int quantity) {
        int slot = this.findFreeSlot();
        this.items[slot] = new ChatItem(this, ((byte) type), id, name, alias, quantity);
        return "[i:" + slot + "]";
    }

    /**
     * Only posts message 0; ChatHandler does the view work when its looper processes the message.
     */
    public void onShow() {
        Message message = new Message();
        message.what = 0;
        this.handler.sendMessage(message);
    }

    /**
     * Applies up to argc arguments in order. args[0] sets the mode and calls the input's onShow
     * and onKey(0, inputField) again; args[1] selects a channel, but only in mode 0. Example: argc
     * 2 with args {0, 5} sets mode 0, selects menu index 2 and stores 5 in the script variable.
     */
    public void onMessage(int argc, int[] args) {
        this.target = ScriptManager.getCurrent().name;
        int index;
        for (index = 0; index < argc; ++index) {
            switch (index) {
                case 0: {
                    this.mode = args[index];
                    this.input.onShow();
                    this.input.onKey(0, this.inputField);
                    switch (args[0]) {
                        case 1: {
                            // Mode 1 stores 8, the same code sendMessage sends for mode 1.
                            ScriptRunner.variables.setValue(7, 20, 0, 19, 8);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    if (this.mode == 0) {
                        int channel;
                        for (channel = 0; channel < ChatScreen.channelTypes.length; ++channel) {
                            if (args[index] == ChatScreen.channelTypes[channel]) {
                                this.channelMenu.setSelectedIndex(channel, true);

                                break;
                            }
                        }

                        // A value that matches no channel type leaves the selection unchanged but
                        // is still stored unless it is zero.
                        if (args[index] != 0) {
                            ScriptRunner.variables.setValue(7, 20, 0, 19, args[index]);
                        }
                    }
                    break;
                }
            }
        }
    }

    public void onCommand(int[] args) {
        switch (args[0]) {
            case 1: {
                // When the text already holds all three [i:N] tokens, a message is shown and
                // nothing is inserted.
                if (this.findFreeSlot() == -1) {
                    GameMain.getInstance().showMessage("\u6700\u591a\u63d2\u51653\u4e2a\u7269\u54c1");
                    break;
                }

                // Reads the item from UI slot args[1..3], taking field 41 as id, 42 as name, 54 as
                // alias and 145 as quantity. It is stored with kind 13 and its token is appended
                // to the text; case 3 does the same with kind 18.
                this.setText(this.addItem(13, GameMain.uiManager.getNumber(args[1], args[2], args[3],
                                41), GameMain.uiManager.getText(args[1], args[2], args[3], 42),
                        GameMain.uiManager.getText(args[1], args[2], args[3], 54), GameMain.uiManager
                                .getNumber(args[1], args[2], args[3], 145)));
                break;
            }
            case 2: {
                // Appends a tag built from the number, so 12 gives "[f12]"; this uses no item
                // slot.
                this.setText("[f" + args[1] + "]");
                break;
            }

            case 3: {
                if (this.findFreeSlot() == -1) {
                    GameMain.getInstance().showMessage("\u6700\u591a\u63d2\u51653\u4e2a\u7269\u54c1");
                    break;
                }

                this.setText(this.addItem(18, GameMain.uiManager.getNumber(args[1], args[2], args[3],
                                41), GameMain.uiManager.getText(args[1], args[2], args[3], 42),
                        GameMain.uiManager.getText(args[1], args[2], args[3], 54), GameMain.uiManager
                                .getNumber(args[1], args[2], args[3], 145)));
                break;
            }

            case 4: {
                // Recalls run args[3] of channel-manager slot args[2]; a null run changes nothing.
                // The first two characters of combinedName are dropped before tags are expanded,
                // and the item array only ever grows here.
                TextRun message = ChannelManager.getInstance().getSlot(args[2]).getRun(args[3]);
                if (message != null) {
                    this.inputField.setText(TextCodec.expandTags(message.combinedName.substring(2)));
                    this.itemCount = message.count;
                    if (this.itemCount > this.items.length) {
                        this.items = new ChatItem[this.itemCount];
                    }

                    for (int i = 0; i < this.itemCount; i++) {
                        this.items[i] = new ChatItem(this, message.idBytes[i], message.idInts[i],
                                message.names[i], message.aliases[i], message.sizes[i]);
                    }
                }
                break;
            }

            case 5: {
                // With a valid slot, fields 41 and 42 supply the target. When field 112 is 8 and
                // field 41 equals the focused unit's id, fields 113 and 115 supply the id and name
                // instead, and the pair is cached. Without the slot, targetId becomes -1 and
                // nothing is cached.
                if (ScriptRunner.variables.hasSlot(args[1], args[2], args[3])) {
                    this.targetId = GameMain.uiManager.getNumber(args[1], args[2], args[3], 41);
                    if (GameMain.uiManager.getNumber(args[1], args[2], args[3], 112) == 8
                            && this.targetId == WorldState.focus.unitId) {
                        this.targetId = GameMain.uiManager.getNumber(args[1], args[2], args[3], 113);
                        this.targetName = GameMain.uiManager.getText(args[1], args[2], args[3], 115);
                    } else {
                        this.targetName = GameMain.uiManager.getText(args[1], args[2], args[3], 42);
                    }

                    ChannelManager.getInstance().cacheName(this.targetId, this.targetName);
                } else {
                    this.targetId = -1;
                }

                IntHashMap2 cache = ChannelManager.getInstance().nameCache;
                int entry = cache.first;
                // A non-empty name cache switches to picking from a menu; otherwise the free-text
                // whisperField is shown.
                if (cache.size() > 0) {
                    this.input.onKey(1, this.whisperMenu);
                    this.whispering = true;
                    this.whisperMenu.clear();
                    // walk the cache's linked entries and list every cached name
                    int slot;
                    for (; entry != -1; entry = cache.links[slot * 4 + 3]) {
                        // Entry values step by 4, so entry/4 is the value index.
                        slot = entry / 4;
                        // Each name is inserted at the top, so the menu lists names in reverse
                        // walk order and the top one ends up selected.
                        this.whisperMenu.insert(0, (String) cache.values[slot], null);
                        this.whisperMenu.setSelectedIndex(0, false);
                    }

                    this.whisperMenu.setSelectedIndex(0, true);
                    break;
                }

                this.input.onKey(1, this.whisperField);
                this.whispering = false;
                break;
            }

            case 10: {
                if (Evaluator.isSlotRef(args[1])) {
                    // A slot reference is resolved to a string in the current script's vm; any
                    // other value is used as a number literal.
                    this.inputField.setText(ScriptManager.getCurrent().vm.getString(args[1]));
                } else {
                    this.inputField.setText(String.valueOf(args[1]));
                }

                break;
            }

            case 11: {
                // After sending, the text and items are cleared, and the array keeps its current
                // length.
                this.sendMessage();
                this.inputField.setText("");
                this.items = new ChatItem[this.items.length];
                this.itemCount = 0;
                break;
            }

            case 12: {
                // Works as backspace. A trailing ']' removes text back to the last '['; otherwise
                // one character is removed. For example, "hi[f12]" becomes "hi", "ab]" with no '['
                // becomes "ab", and "abc" becomes "ab". Empty text is left alone. Removing an
                // [i:N] token frees that slot for findFreeSlot.
                String text = this.inputField.getText();
                int length = text.length();
                if (length > 0) {
                    String trimmed = null;
                    if (text.charAt(length - 1) == ']') {
                        int bracket = text.lastIndexOf(91);
                        if (bracket != -1) {
                            trimmed = text.substring(0, bracket);
                        } else {
                            trimmed = text.substring(0, length - 1);
                        }
                    } else {
                        trimmed = text.substring(0, length - 1);
                    }

                    this.inputField.setText(trimmed);
                }
                break;
            }

            case 13: {
                // Shifts two values down so onMessage reads them as mode and channel: {13, 0, 5}
                // acts as onMessage(2, {0, 5, ...}).
                args[0] = args[1];
                args[1] = args[2];
                this.onMessage(2, args);
                break;
            }
        }

        // Reached after every command code, including unknown ones, so the variable tracks the
        // current text with a [sentence] prefix.
        ScriptRunner.variables.setValue(7, 20, 0, 57, TextRun.encode("[sentence]" + this.inputField.getText()));
    }

    /**
     * Restores the constructor's defaults: only channel index 0 is selected and the mode is 0.
     */
    public void clearSelection() {
        int i;
        for (i = 0; i < ChatScreen.channelNames.length; ++i) {
            this.channelMenu.setSelectedIndex(i, false);
        }

        this.channelMenu.setSelectedIndex(0, true);
        this.mode = 0;
    }

    /**
     * Precondition: ChatHandler has already set editText. Unlike onCommand, this stores the
     * encoded text without the [sentence] prefix, then detach closes the screen.
     */
    public void submit() {
        this.inputField.setText(this.editText.getText().toString());
        ScriptRunner.variables.setValue(7, 20, 0, 57, TextRun.encode(this.inputField.getText()));
        this.detach();
    }

    public void initInput() {
        this.input.onText("\u8f93\u5165");
        this.input.onMessageObject(this);
        this.input.onCommand(this.doneButton);
        this.input.onShow();
        this.input.onKey(0, this.inputField);
    }

    public void sendMessage() {
        // Packet 1041 holds, in order: the channel byte; the focused unit's attribute 41 as an
        // int, 74 as a byte and 42 as a string; for channel 8 only, the target id and name; an
        // item count byte with one record per item; and finally the encoded text.
        ChunkedByteStream packet = GameMain.sceneHandler.newPacket(1041);
        String encoded = TextRun.encode(this.inputField.getText());
        byte channel = 3;
        switch (this.mode) {
            case 0: {
                channel = ChatScreen.channelTypes[this.channelMenu.getSelectedIndex()];
                break;
            }
            case 1: {
                channel = 8;
                break;
            }
            case 2: {
                channel = 15;
                break;
            }
        }

        packet.writeByte(channel);
        packet.writeInt(WorldState.focus.getAttr(41));
        packet.writeByte(WorldState.focus.getAttr(74));
        packet.writeString(WorldState.focus.getStringAttr(42));
        if (channel == 8) {
            if (this.whispering) {
                this.targetName = this.whisperMenu.get(this.whisperMenu.getSelectedIndex());
            } else {
                this.targetName = this.whisperField.getText();
            }

            this.targetId = -1;
            IntHashMap2 cache = ChannelManager.getInstance().nameCache;
            // Target id stays -1 unless the name is cached; the cache is keyed by id, so the
            // name is looked up among its values.
            for (int slot = 0; slot < cache.values.length; ++slot) {
                // There is no break, so if a name is cached under several ids, the last matching
                // slot's id wins.
                if (this.targetName.equals(cache.values[slot])) {
                    this.targetId = cache.hashes[slot];
                }
            }

            packet.writeInt(this.targetId);
            packet.writeString(this.targetName);
        }

        // count up to the last filled item slot
        int index = this.items.length;
        // itemCount becomes one past the last non-null slot, so gaps are sent as records. Example:
        // {A, null, C} gives 3 with a zeroed middle record. If every slot is empty, itemCount
        // keeps its previous value.
        while (index > 0) {
            index--;
            if (this.items[index] != null) {
                this.itemCount = index + 1;
                break;
            }
        }

        packet.writeByte(this.itemCount);
        int i;
        for (i = 0; i < this.itemCount; ++i) {
            if (this.items[i] == null) {
                packet.writeByte(0);
                packet.writeInt(0);
                packet.writeString("");
                packet.writeString("");
                packet.writeInt(0);
            } else {
                packet.writeByte(this.items[i].kind);
                packet.writeInt(this.items[i].id);
                packet.writeString(this.items[i].name);
                packet.writeString(this.items[i].alias);
                packet.writeInt(this.items[i].size);
            }
        }

        packet.writeString(encoded);
        GameMain.sceneHandler.sendPacket(packet);
    }

    /**
     * Returns the lowest of slots 0 to 2 whose [i:N] token is absent from the text, or -1 when all
     * three appear. Example: "x[i:0]y[i:2]" gives 1. Only the text is checked, never the items
     * array, and only the first three slots even if the array was enlarged.
     */
    public int findFreeSlot() {
        String text = this.inputField.getText();
        int slot;
        for (slot = 0; slot < 3; ++slot) {
            if (text.indexOf("[i:" + slot + "]") == -1) {
                return slot;
            }
        }

        slot = -1;
        return slot;
    }

    /**
     * Makes the same choice as sendMessage: the selected menu entry while whispering, otherwise
     * the typed field.
     */
    public String currentTarget() {
        return !this.whispering ? this.whisperField.getText() : this.whisperMenu.get(this
                .whisperMenu.getSelectedIndex());
    }
}

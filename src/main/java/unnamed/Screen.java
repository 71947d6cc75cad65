/*
 * Base for script-driven screens. open gets the singleton for id 0 (chat) or 1 (input) and shows
 * it. It then makes the current script its controller, sets Script.screen to it and sets script
 * state 1; detach clears Script.screen and sets state 0. create returns null for any other id, so
 * open requires 0 or 1.
 */
package unnamed;

public abstract class Screen implements Message2 {
    public static Screen current;
    public static ListItem dialog;
    public Script controller;
    TitledScreen input;
    Descriptor confirmButton;
    Descriptor backButton;

    static {
        Screen.dialog = new ListItem("\u63d0\u793a", "", null, ItemType.ONE);
    }

    /**
     * Every construction registers this screen's confirm and back commands, and the screen itself
     * as message object, on the one shared static dialog.
     */
    public Screen() {
        this.input = new TitledScreen("");
        this.confirmButton = new Descriptor("\u786e\u5b9a", 4, 0);
        this.backButton = new Descriptor("\u8fd4\u56de", 2, 0);
        Screen.dialog.setSelection(-2);
        Screen.dialog.onCommand(this.confirmButton);
        Screen.dialog.onCommand(this.backButton);
        Screen.dialog.onMessageObject(this);
    }

    public static void open(int id) {
        Screen.current = create(id);
        Screen.current.onShow();
        Screen.current.attach(ScriptManager.getCurrent());
        Script.setState((byte) 1);
    }

    private static Screen create(int id) {
        Screen screen = null;
        switch (id) {
            case 0:
                screen = ChatScreen.getInstance();
                break;
            case 1:
                screen = InputScreen.getInstance();
                break;
        }

        return screen;
    }

    public abstract void onShow();

    public abstract void onMessage(int arg1, int[] arg2);

    public void attach(Script controller) {
        this.controller = controller;
        Script.screen = this;
    }

    public abstract void onCommand(int[] arg1);

    public void detach() {
        Script.screen = null;
        Script.setState((byte) 0);
    }
}

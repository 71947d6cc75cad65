/*
 * Singleton scene that drives startup networking and resource updating as a state machine, stepped
 * by update and drawn by render. reset starts with a network check in state 9, which moves to
 * state 8 when a network is up. State 1 connects with a frame-based timeout. States 3 to 6 each
 * wait for ResourceManager to report quiescent before moving to the next, and state 6 ends by
 * requesting IntroScreen. Network problems are reported through the handler, whose dialogs call
 * back into this screen via retryListener and exitListener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.midlet.MIDlet;

import main.ScriptRunner;
import main.GameMain;
import main.PlatformManager;

public class ResourceLoadScreen implements Scene {

    /**
     * Version lines drawn above the status text in most states; setVersionText replaces both.
     */
    String clientVersionText = "客户端资源版本获取中...";

    String serverVersionText = "服务器资源版本获取中...";

    public int state;

    /**
     * Frame count after which a pending connect in state 1 counts as timed out.
     */
    private int timeoutTime;

    /**
     * True while a connect started in state 1 is pending; reset also checks it to decide whether
     * to rerun the network check.
     */
    private boolean waiting;

    private static ResourceLoadScreen instance;

    DialogInterface.OnClickListener retryListener = new RetryDialogListener(this);

    DialogInterface.OnClickListener exitListener = new ExitDialogListener(this);

    /**
     * Bound to the main looper, so messages sent from setState show their dialogs on the UI thread
     * whichever thread calls it.
     */
    private Handler handler = new ConnectionErrorHandler(this, Looper.getMainLooper());

    public static ResourceLoadScreen getInstance() {
        if (instance == null) {
            instance = new ResourceLoadScreen();
        }
        return instance;
    }

    private ResourceLoadScreen() {
    }

    private void drawVersionText(Graphics g, int y) {
        y -= 2;
        Painter.drawTextBoxed(g, serverVersionText, 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 33);
        y -= BitmapFont.lineHeight;
        Painter.drawTextBoxed(g, clientVersionText, 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 33);
    }

    public void setState(int newState) {
        switch (newState) {
            case 2:
                GameMain.sceneHandler.sendVersion();
                break;
            case 3:
                ResourceManager.clearSetting();
                break;
            case 4:
                // States 4 and 5 reload a resource only when the version in
                // ResourceManager.primaryIndex for the file is newer than the one already loaded;
                // otherwise nothing is queued, and update moves on once the manager is quiescent.
                int uiVersion = ResourceManager.primaryIndex.getValue("newFightUI.umm");
                if (uiVersion > DataBundle.loadedVersion) {
                    GameConfig.stateExtra.getResource().reload();
                }
                break;
            case 5:
                int utVersion = ResourceManager.primaryIndex.getValue("newFightUT.utm");
                if (utVersion > ScreenArchive.currentId) {
                    GameConfig.stateSub.getResource().reload();
                }
                break;
            case 6:
                GameMain.getInstance().loadResources();
                // Requests data table s<code>.s for each entry of GameConfig.keyCodes; for
                // example, code 5 gives s5.s.
                for (int i = 0; i < GameConfig.keyCodes.length; ++i) {
                    ResourceManager.getDataTable("s" + GameConfig.keyCodes[i] + ".s");
                }
                break;
            case 9:
                ConnectivityManager connectivityManager = (ConnectivityManager) MIDlet.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Network types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE; a
                // connection that is either connected or still connecting is enough.
                boolean wifi = connectivityManager.getNetworkInfo(1) != null && connectivityManager.getNetworkInfo(1).isConnectedOrConnecting();
                boolean net = connectivityManager.getNetworkInfo(0) != null && connectivityManager.getNetworkInfo(0).isConnectedOrConnecting();
                if (!wifi && !net) {
                    // With no network the state still becomes 9, and the handler shows the retry
                    // dialog, whose positive button calls setState(9) again.
                    handler.sendEmptyMessage(-100000);
                    break;
                }
                setState(8);
                PlatformManager.getInstance().initialize();
                // Returns so that state stays 8, as set by the nested call, instead of being
                // overwritten with 9.
                return;
        }
        state = newState;
    }

    @Override
    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // Status text sits one eighth of the screen height above the bottom edge.
        int y = ScreenSize.screenHeight - ScreenSize.screenHeight / 8;
        switch (state) {
            case 3:
                drawVersionText(g, y - 30);
                Painter.drawTextBoxed(g, "更新资源。。", 0, ScreenSize.halfWidth, y - 30, ScreenSize.screenWidth, 0, 17);
                g.setColor(16776960);
                g.drawRect(ScreenSize.halfWidth - 80, y, 159, 5);
                // The bar is 160 px wide and getSetting() is scaled as a percentage; for example,
                // 50 gives 50 * 160 / 100 = 80 px filled.
                g.fillRect(ScreenSize.halfWidth - 80, y, ResourceManager.getSetting() * 160 / 100, 6);
                break;
            case 2:
                drawVersionText(g, y);
                Painter.drawTextBoxed(g, "检查资源版本更新...", 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 17);
                break;
            case 1:
                Painter.drawTextBoxed(g, "正在连接网络。。", 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 17);
                break;
            case -1:
            case 6:
                drawVersionText(g, y);
                Painter.drawTextBoxed(g, "加载资源。。", 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 17);
                break;
            case 4:
                drawVersionText(g, y);
                Painter.drawTextBoxed(g, "加载umm", 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 17);
                break;
            case 5:
                drawVersionText(g, y);
                Painter.drawTextBoxed(g, "加载utm", 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 17);
                break;
            case 8:
                Painter.drawTextBoxed(g, "检查是否有更新包。。。", 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 17);
                break;
            case 0:
                Painter.drawTextBoxed(g, "选择服务器", 0, ScreenSize.halfWidth, y, ScreenSize.screenWidth, 0, 17);
                // The three labels at the bottom-left, bottom-right and bottom-centre match the
                // touch areas that update checks in state 0.
                Painter.drawTextBoxed(g, "内网", -1, 0, ScreenSize.screenHeight, ScreenSize.screenWidth, 0, 36);
                Painter.drawTextBoxed(g, "备用", -1, ScreenSize.screenWidth, ScreenSize.screenHeight, ScreenSize.screenWidth, 0, 40);
                Painter.drawTextBoxed(g, "登录", -1, ScreenSize.halfWidth, ScreenSize.screenHeight, ScreenSize.screenWidth, 0, 33);
                break;
        }
        y += BitmapFont.lineHeight;
    }

    public void setVersionText(String clientText, String serverText) {
        clientVersionText = clientText;
        serverVersionText = serverText;
    }

    public boolean hasServerText() {
        return ScriptRunner.variables.getString(1, 17, 0, 41).length() > 0;
    }

    @Override
    public void update() {
        switch (state) {
            case -1:
                // State -1 waits for pending loads to finish before it starts the connection.
                if (ResourceManager.getInstance().isQuiescent()) {
                    setState(1);
                }
                break;
            case 1:
                if (!waiting) {
                    GameMain.sceneHandler.connect(PacketHandler.serverUrl, 0);
                    waiting = true;
                    // The timeout is 75 frames after the connect call; once it passes, waiting is
                    // cleared so the next update in state 1 connects again.
                    timeoutTime = GameMain.frameCount + 75;
                } else if (GameMain.frameCount > timeoutTime) {
                    waiting = false;
                    GameMain.getInstance().showMessage("网络异常连接失败，正在重新连接。");
                }
                break;
            case 7:
                GameMain.getInstance().showMessage("正在下载更新包。。");
                break;
            case 3:
                // Copies the manager's progress into the setting that render draws as the bar,
                // then trims the caches once loading settles and moves to state 4.
                ResourceManager.setPercentage(ResourceManager.getInstance().getProgress());
                if (ResourceManager.getInstance().isQuiescent()) {
                    ResourceManager.getInstance().trimCaches();
                    setState(4);
                }
                break;
            case 4:
                if (ResourceManager.getInstance().isQuiescent()) {
                    setState(5);
                }
                break;
            case 5:
                if (ResourceManager.getInstance().isQuiescent()) {
                    setState(6);
                }
                break;
            case 6:
                if (ResourceManager.getInstance().isQuiescent()) {
                    GameMain.getInstance().requestScene(IntroScreen.getInstance());
                }
                break;
            case 0:
                // Each choice can come from a key flag, cleared when read, or from a 60x30 touch
                // area along the bottom edge; the first match sets PacketHandler.serverUrl and
                // starts connecting.
                if (GameMain.clearFlag(131072) || GameMain.consumeReleaseHit(0, ScreenSize.screenHeight - 30, 60, 30)) {
                    PacketHandler.serverUrl = "socket://192.168.4.203:6504";
                    setState(1);
                } else if (GameMain.clearFlag(262144) || GameMain.consumeReleaseHit(ScreenSize.screenWidth - 60, ScreenSize.screenHeight - 30, 60, 30)) {
                    PacketHandler.serverUrl = "socket://192.168.0.33:6504";
                    setState(1);
                } else if (GameMain.clearFlag(65536) || GameMain.consumeReleaseHit(ScreenSize.halfWidth - 30, ScreenSize.screenHeight - 30, 60, 30)) {
                    PacketHandler.serverUrl = "socket://203.0.113.10:6503";
                    setState(1);
                }
                break;
        }
    }

    @Override
    public void reset() {
        // A reset while a connect is pending only cancels the wait, so the next update in state 1
        // connects again; otherwise reset starts over with the network check.
        timeoutTime = 0;
        if (waiting) {
            waiting = false;
        } else {
            setState(9);
        }
    }

    @Override
    public void cleanup() {
    }
}

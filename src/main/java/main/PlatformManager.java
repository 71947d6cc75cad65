/*
 * Lazily created singleton through which the game drives the platform SDK and reports SDK results
 * to the game server. Login, payment, update check and account manager requests are posted as
 * message codes to a PlatformHandler on the main looper. handler stays null until createHandler
 * runs, so initialize must come before any request. Server traffic is built and sent as packets
 * through GameMain.sceneHandler.
 */
package main;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import unnamed.ChunkedByteStream;
import unnamed.GameConfig;
import unnamed.WorldState;

public class PlatformManager
{
    private static PlatformManager instance;
    private Handler handler;

    /**
     * Creates the instance on the first call; no locking is done.
     */
    public static PlatformManager getInstance()
    {
        if(instance == null)
            instance = new PlatformManager();
        return instance;
    }

    private String buildQuery()
    {
        // Joins focus attribute 76, the server port mod 10000, string attribute 42 and attribute
        // 41 with commas; for example, port 12345 contributes 2345.
        return new StringBuffer().append(WorldState.focus.getAttr(76)).append(',').append(GameConfig.serverPort % 10000).append(',').append(WorldState.focus.getStringAttr(42)).append(',').append(WorldState.focus.getAttr(41)).toString();
    }

    public void sendOrderResult(int i, String s)
    {
        ChunkedByteStream p = GameMain.sceneHandler.newPacket(1091);
        p.writeInt(0);
        p.writeInt(i);
        GameMain.sceneHandler.sendPacketDelayed(p, 20000);
    }

    public void sendOrderWithQuery(int i, String orderKey, String s1)
    {
        String query = "1," + buildQuery();
        sendOrderResult(i, query);
    }

    public void sendAccountRequest(String userName, String sessionId)
    {
        // Packet 1074 carries the full server port, then the SDK user name, then the session id,
        // in that order.
        ChunkedByteStream p = GameMain.sceneHandler.newPacket(1074).writeInt(GameConfig.serverPort).writeString(userName).writeString(sessionId);
        GameMain.sceneHandler.sendPacketDelayed(p, 30000);
    }

    /**
     * createHandler posts setup code -1 before the update check posts 0, so SDK setup is queued
     * first.
     */
    public void initialize()
    {
        createHandler();
        requestUpdateCheck();
    }

    public void requestPay(int i, String s1)
    {
        // arg1 and obj carry the amount and the order id that PlatformHandler reads for code 2.
        Message message = new Message();
        message.what = 2;
        message.arg1 = i;
        message.obj = s1;
        handler.sendMessage(message);
    }

    public void login()
    {
        requestLogin();
    }

    public void onInitDone()
    {
    }

    public void onLoginDone()
    {
    }

    public boolean isLoginReady()
    {
        return false;
    }

    public void onPayDone()
    {
    }

    public void createHandler()
    {
        handler = new PlatformHandler(this, Looper.getMainLooper());
        handler.sendEmptyMessage(-1);
    }

    public void requestLogin()
    {
        handler.sendEmptyMessage(1);
    }

    public void requestUpdateCheck()
    {
        handler.sendEmptyMessage(0);
    }

    public void requestAccountManager()
    {
        handler.sendEmptyMessage(3);
    }

    public void openAccountManager()
    {
        requestAccountManager();
    }

    public void onExit()
    {
    }

    public boolean isPayReady()
    {
        return false;
    }

    private PlatformManager()
    {
    }
}

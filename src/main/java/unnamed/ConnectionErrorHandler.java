/*
 * Android Handler that turns two message codes into dialogs on the looper it was built with.
 * ResourceLoadScreen passes the main looper, so the dialogs are created on the UI thread. Code
 * -200000 asks whether to go on without WLAN and hands both buttons to exitListener. Code -100000
 * says the network is not connected and hands both buttons to retryListener. Each listener then
 * picks its action from which button was pressed.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import javax.microedition.midlet.MIDlet;

class ConnectionErrorHandler extends Handler {

    final ResourceLoadScreen owner;

    ConnectionErrorHandler(ResourceLoadScreen owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -200000:
                new AlertDialog.Builder(MIDlet.activity).setMessage("推荐使用WLAN下载游戏资源，检测到您当前WLAN还未打开或连接，是否继续？").setPositiveButton("继续", this.owner.exitListener).setNegativeButton("退出", this.owner.exitListener).create().show();
                break;
            case -100000:
                new AlertDialog.Builder(MIDlet.activity).setMessage("请检查网络是否正确连接").setPositiveButton("重试", this.owner.retryListener).setNegativeButton("退出", this.owner.retryListener).create().show();
                break;
        }
        super.handleMessage(msg);
    }
}

/*
 * Receives the SDK's app-update check result and decides whether the game may go on loading.
 * callback casts the result to Integer, and handleVersionResult acts only when code is 0.
 */
package main;


import com.bridetra.platform.DkProCallbackListener;

import unnamed.ResourceLoadScreen;

class VersionUpdateListener
    implements DkProCallbackListener.OnAppVersionUpdateListener
{
    final PlatformHandler handler;

    public void handleVersionResult(int code, Integer updateType)
    {
        if(code == 0)
        {
            // For types 0, 3 and 8, and for unknown types after a failure message, the load screen
            // is advanced by setting its state to -1. Type 4 shows a dialog that exits on confirm,
            // and type 9 destroys the app; both return without advancing the load screen.
            switch(updateType.intValue())
            {
            case 0:
            case 3:
            case 8:
                break;

            case 4:
                (new android.app.AlertDialog.Builder(Midlet.activity)).setMessage("\u9700\u8981\u4E0B\u8F7D\u5E76\u5B89\u88C5\u6700\u65B0\u7684\u6E38\u620F\u5305\u624D\u80FD\u5F00\u59CB\u6E38\u620F!").setPositiveButton("\u786E\u8BA4", new UpdateDialogListener(this)).create().show();
                return;

            case 9:
                Midlet.activity.destroyApp(true);
                return;

            default:
                GameMain.getInstance().showMessage("\u65B0\u7248\u672C\u68C0\u6D4B\u5931\u8D25!");
                break;
            }
            ResourceLoadScreen.getInstance().setState(-1);
        }
    }

    @Override
    public void callback(int code, Object result)
    {
        handleVersionResult(code, (Integer)result);
    }

    VersionUpdateListener(PlatformHandler platformHandler)
    {
        handler = platformHandler;
    }
}

/*
 * Hosts the game as a MIDlet activity. startApp builds the GameMain view once, installs it and
 * starts its loop thread. Pause, resume, stop and the back key are passed on to PlatformManager,
 * GameMain's state or Script's state.
 */
package main;

import android.app.ActivityManager;
import android.view.KeyEvent;

import java.util.Iterator;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import unnamed.Script;
import unnamed.ScreenManager;

public final class Midlet extends MIDlet {

	private GameMain m_game;
	/**
	 * Cleared by onStop when the app left the foreground; the next onResume then reports a
	 * finished login once.
	 */
	private boolean m_b_resume = true;

	/**
	 * Does work only on the first call; later calls keep the existing game and thread.
	 */
	@Override
	public void startApp() {
		if (m_game == null) {
			GameMain.screenManager = screenManager;
			m_game = GameMain.getInstance();
			ScreenManager.getInstance(this).setView(m_game);
			m_game.requestFocus();
			(new Thread(m_game)).start();
		}
	}
	
	@Override
	public void destroyApp(boolean unconditional) {
		PlatformManager.getInstance().onPayDone();
		android.os.Process.killProcess(android.os.Process.myPid());
		m_game = null;
		ScreenManager.getInstance(this).setView(null);
		notifyDestroyed();
	}
	
	@Override
	public void pauseApp() {
		notifyPaused();
		if (!PlatformManager.getInstance().isLoginReady() && m_game != null && m_game.isFocused()) {
			m_game.setState(3);
		}
	}
	
	/**
	 * True only if a running process named after this package has foreground importance; a null
	 * process list gives false.
	 */
	public boolean isAppForeground() {
		ActivityManager activitymanager = (ActivityManager) getApplicationContext().getSystemService("activity");  
        String packageName = getApplicationContext().getPackageName();  
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activitymanager.getRunningAppProcesses();
        if (appProcesses == null)  
            return false;  
        final Iterator<ActivityManager.RunningAppProcessInfo> i = appProcesses.iterator();
        ActivityManager.RunningAppProcessInfo appProcess;  
        do {  
            if (!i.hasNext())  
                return false;  
            appProcess = i.next(); 
        } while (!appProcess.processName.equals(packageName) || appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);  
        return true;
	}
	
	@Override
	public boolean onKeyDown(int i, KeyEvent keyevent) {
		boolean flag = false;
		if(i == KeyEvent.KEYCODE_BACK){
			Script.setState((byte) 0);
			flag = true;
		}else{
			flag = super.onKeyDown(i, keyevent);	
		}
		return flag;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!m_b_resume) {
			PlatformManager.getInstance().onLoginDone();
			m_b_resume = true;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (!isAppForeground()) {
			m_b_resume = false;
		}
	}
	
}

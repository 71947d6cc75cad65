package com.bridetra.platform.util;

import android.app.Activity;
import android.content.Intent;

import com.bridetra.platform.ui.ActivityStackManager;

import java.math.BigDecimal;

/**
 * Number parsing, the game coin of the current pay request (name, and how many of it one kubi
 * buys) and the way back from the charge screens to the game.
 */
public class PlatformUtil {
    private static String gameCoinName = "";
    private static long exchangeRatio;

    /** Set by DkPlatform.dkUniPayForCoin. */
    public static void setGameCoin(String name, long ratio) {
        gameCoinName = name;
        exchangeRatio = ratio;
    }

    public static String getGameCoinName() {
        return gameCoinName;
    }

    public static long getExchangeRatio() {
        return exchangeRatio;
    }

    /** The game coins of the least exchange, 0.01 kubi. */
    public static String getLeastExchangeAmount() {
        return BigDecimal.valueOf(exchangeRatio).movePointLeft(2).stripTrailingZeros().toPlainString();
    }

    /** The whole part of a decimal number; 0 for text that is not one. */
    public static long toLong(String s) {
        return (long) toDouble(s);
    }

    /** 0 for text that is not a number. */
    public static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Closes the platform screens and brings the game activity back to the front. */
    public static void returnToGame(Activity current, Activity gameActivity) {
        if (gameActivity != null) {
            Intent intent = new Intent(current, gameActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            current.startActivity(intent);
        }
        ActivityStackManager.getInstance().finishAll();
    }
}

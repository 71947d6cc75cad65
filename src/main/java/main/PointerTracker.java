/*
 * Tracks one touch pointer through press, move and release events and exposes a per-frame copy to
 * hit tests. The event methods update the live coordinates. snapshot copies those into the saved
 * fields, and the hit, delta and saved getters read only the saved values, so snapshot must run
 * between event delivery and the frame's checks. A coordinate of -1 means no value. A release
 * after a drag whose anchor was hit in the same frame is dropped.
 */
package main;

import unnamed.Geometry;

public class PointerTracker
{
    /**
     * Frame number of the last successful consumeAnchorHit; setRelease compares it with
     * GameMain.frameCount.
     */
    private int lastHitStamp;
    public boolean enabled;
    private int pressX;
    private int pressY;
    private int lastX;
    private int lastY;
    private int moveX;
    private int moveY;
    private int releaseX;
    private int releaseY;
    private int anchorX;
    private int anchorY;
    private int savedAnchorX;
    private int savedAnchorY;
    private int savedMoveX;
    private int savedMoveY;
    private int savedPressX;
    private int savedPressY;
    private int savedReleaseX;
    private int savedReleaseY;
    private boolean dragged;
    public int displayX;
    public int displayY;
    public boolean touched;
    public int slot;

    public int getSavedPressX()
    {
        return savedPressX;
    }

    /**
     * Starts a gesture by giving anchor, press and last the press point, so the first takeDeltaX
     * or takeDeltaY measures from it. Any live release is cleared.
     */
    public void setPress(int x, int y)
    {
        int i = x;
        anchorX = i;
        pressX = i;
        lastX = i;
        int j = y;
        anchorY = j;
        pressY = j;
        lastY = j;
        releaseX = -1;
        releaseY = -1;
        dragged = false;
        displayX = x;
        displayY = y;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    public boolean isPressHit(int x, int y, int w, int h)
    {
        return enabled && Geometry.isInRect(savedPressX, savedPressY, x, y, w, h);
    }

    public int getSavedPressY()
    {
        return savedPressY;
    }

    /**
     * The distance is Manhattan: from an anchor at (100, 100), a move to (112, 109) gives 12 + 9 =
     * 21 and marks a drag, while (110, 110) gives 20 and does not. Once set, dragged stays true
     * until release or reset.
     */
    public void setMove(int x, int y)
    {
        // Movement beyond 20 pixels from the anchor counts as a drag.
        if(!dragged && Math.abs(x - anchorX) + Math.abs(y - anchorY) > 20)
            dragged = true;
        moveX = x;
        moveY = y;
        displayX = x;
        displayY = y;
    }

    /**
     * Works like isReleaseHit, but a hit also resets every live and saved coordinate, so no later
     * check sees the same release.
     */
    public boolean consumeReleaseHit(int x, int y, int w, int h)
    {
        if(enabled && savedReleaseX != -1 && savedReleaseY != -1 && Geometry.isInRect(savedReleaseX, savedReleaseY, x, y, w, h))
        {
            reset();
            return true;
        } else
        {
            return false;
        }
    }

    public int getSavedReleaseX()
    {
        return savedReleaseX;
    }

    public void setRelease(int x, int y)
    {
        // A drag already handled in this frame does not produce a release.
        if(dragged && lastHitStamp == GameMain.frameCount)
        {
            releaseX = -1;
            releaseY = -1;
        } else
        {
            releaseX = x;
            releaseY = y;
            GameMain.getInstance().startCursor(x, y);
        }
        // Clearing press, anchor and move ends the gesture, so isPressed turns false. Only
        // releaseX and releaseY remain for the next snapshot, and a kept release also starts the
        // game cursor at that point.
        pressX = -1;
        pressY = -1;
        anchorX = -1;
        anchorY = -1;
        moveX = -1;
        moveY = -1;
        dragged = false;
        displayX = -1;
        displayY = -1;
    }

    public boolean isReleaseHit(int x, int y, int w, int h)
    {
        return enabled && savedReleaseX != -1 && savedReleaseY != -1 && Geometry.isInRect(savedReleaseX, savedReleaseY, x, y, w, h);
    }

    public int getSavedReleaseY()
    {
        return savedReleaseY;
    }

    /**
     * Succeeds only when the snapshot holds a move and the gesture's anchor lies in the rectangle.
     * A hit stamps the current frame, so a drag released in that same frame produces no release.
     */
    public boolean consumeAnchorHit(int x, int y, int w, int h)
    {
        boolean hit = enabled && Geometry.isInRect(savedAnchorX, savedAnchorY, x, y, w, h) && savedMoveX != -1 && savedMoveY != -1;
        if(hit)
            lastHitStamp = GameMain.frameCount;
        return hit;
    }

    public int getSavedMoveX()
    {
        return savedMoveX;
    }

    public int getSavedMoveY()
    {
        return savedMoveY;
    }

    public void snapshot()
    {
        savedPressX = pressX;
        savedPressY = pressY;
        savedReleaseX = releaseX;
        savedReleaseY = releaseY;
        savedMoveX = moveX;
        savedMoveY = moveY;
        savedAnchorX = anchorX;
        savedAnchorY = anchorY;
    }

    public boolean hasRelease()
    {
        return enabled && savedReleaseX != -1 && savedReleaseY != -1;
    }

    /**
     * Returns the movement since the previous call and advances lastX; for example, last 100 and
     * saved move 130 give 30, and an immediate second call gives 0.
     */
    public int takeDeltaX()
    {
        int delta = savedMoveX - lastX;
        lastX = savedMoveX;
        return delta;
    }

    public int takeDeltaY()
    {
        int delta = savedMoveY - lastY;
        lastY = savedMoveY;
        return delta;
    }

    /**
     * Reads the live press fields, so it reflects events that have not been snapshotted yet.
     */
    public final boolean isPressed()
    {
        if(enabled && pressX >= 0)
            return true;
        return enabled && pressY >= 0;
    }

    /**
     * Unlike setRelease, this also clears the saved values and the last positions; enabled,
     * touched and slot are left unchanged.
     */
    public void reset()
    {
        pressX = -1;
        pressY = -1;
        lastX = -1;
        lastY = -1;
        moveX = -1;
        moveY = -1;
        savedMoveX = -1;
        savedMoveY = -1;
        releaseX = -1;
        releaseY = -1;
        savedReleaseX = -1;
        savedReleaseY = -1;
        savedPressX = -1;
        savedPressY = -1;
        anchorX = -1;
        anchorY = -1;
        savedAnchorX = -1;
        savedAnchorY = -1;
        displayX = -1;
        displayY = -1;
        dragged = false;
    }

    public PointerTracker(int s)
    {
        enabled = true;
        pressX = -1;
        pressY = -1;
        lastX = -1;
        lastY = -1;
        moveX = -1;
        moveY = -1;
        releaseX = -1;
        releaseY = -1;
        anchorX = -1;
        anchorY = -1;
        savedAnchorX = -1;
        savedAnchorY = -1;
        savedMoveX = -1;
        savedMoveY = -1;
        savedPressX = -1;
        savedPressY = -1;
        savedReleaseX = -1;
        savedReleaseY = -1;
        dragged = false;
        displayX = -1;
        displayY = -1;
        touched = false;
        slot = s;
    }
}

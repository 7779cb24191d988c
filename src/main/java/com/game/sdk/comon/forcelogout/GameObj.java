package com.game.sdk.comon.forcelogout;

/**
 * The value stored at ForceLogout/&lt;appKey&gt;; the database fills it by field name.
 */
public class GameObj {
    private boolean isForce;

    public boolean getIsForce() {
        return isForce;
    }
}

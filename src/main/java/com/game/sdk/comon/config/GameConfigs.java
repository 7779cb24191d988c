package com.game.sdk.comon.config;

/**
 * The game's login state, set by the game's login and read by ForceLogout.
 */
public class GameConfigs {
    private static GameConfigs instance;
    private boolean login;
    private String appKey;

    public static GameConfigs getInstance() {
        if (instance == null) {
            instance = new GameConfigs();
        }
        return instance;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}

package com.gtmatkanew.android;

/** Holds the app key that every request to the server carries. */
public class AppKeyHolderClass {

    public String getAppKey() {
        return "fastresult";
    }
}

/*
 * getInstance creates the single holder on its first call, under the class lock, and returns that
 * same object afterwards; the id is read and replaced only through the getter and setter.
 */
package com.lorvilia.mobikul.helper;

/**
 * Holds the store session id for the whole process. It starts empty: the first request is then
 * answered as expired, which logs in and repeats it.
 */
public class ApplicationSingleton {

    private static ApplicationSingleton mInstance;
    private String mSessionId = "";

    public static synchronized ApplicationSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationSingleton();
        }
        return mInstance;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }
}

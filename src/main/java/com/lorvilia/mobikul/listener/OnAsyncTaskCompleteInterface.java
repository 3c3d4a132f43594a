package com.lorvilia.mobikul.listener;

/*
OnAsyncTaskCompleteInterface.class
This interface is used to get response from asynchronous tasks.
*/
public interface OnAsyncTaskCompleteInterface {
    /**
     * methodName tells the receiver which task produced the result string.
     */
    void onTaskCompleted(String backResult, String methodName);
}

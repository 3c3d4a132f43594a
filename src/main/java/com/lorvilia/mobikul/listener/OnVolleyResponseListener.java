package com.lorvilia.mobikul.listener;

/*
OnVolleyResponseListener.class
This class is used to get all responces from volley to the corresponding activity or fragment.
*/
public interface OnVolleyResponseListener {
    /**
     * methodName lets one listener tell apart responses from several requests.
     */
    void onResponse(String response, String methodName);
}

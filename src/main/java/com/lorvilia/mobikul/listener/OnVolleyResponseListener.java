package com.lorvilia.mobikul.listener;

/*
OnVolleyResponseListener.class
This class is used to get all responces from volley to the corresponding activity or fragment.
*/
public interface OnVolleyResponseListener {
    /**
     * type lets one listener tell apart responses from several requests.
     */
    void onResponse(String type, String result);
}

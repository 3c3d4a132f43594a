package com.lorvilia.mobikul.model;

/**
 * This model holds the name, id and code of a store.
 */
public class StoreData {

    private String mStoreName, mStoreId, mStoreCode;

    public String getStoreId() {
        return mStoreId;
    }

    public String getStoreName() {
        return mStoreName;
    }

    public String getStoreCode() {
        return mStoreCode;
    }

    /**
     * The arguments are name, id, then code; all three are kept as strings and nothing is checked.
     */
    public StoreData(String storeName, String storeId, String storeCode) {
        this.mStoreName = storeName;
        this.mStoreId = storeId;
        this.mStoreCode = storeCode;
    }

}

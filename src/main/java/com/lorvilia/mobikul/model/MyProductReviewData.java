/*
 * Holds one review entry: seven public string fields, each copied unchanged from the constructor
 * argument of the same name.
 */
package com.lorvilia.mobikul.model;

/*
Class - MyProductReviewData
This Class Contains Data On Reviews In Customer Dashboard.
 */

public class MyProductReviewData {

    /**
     * productId, productType and productImage stay strings; the class never parses them.
     */
    public String key, productName, date, description, productId, productType, productImage;

    public MyProductReviewData(String key, String productName, String date, String description, String productId, String productType, String productImage) {
        this.key = key;
        this.productName = productName;
        this.date = date;
        this.description = description;
        this.productId = productId;
        this.productType = productType;
        this.productImage = productImage;
    }

}

/*
 * A plain holder. Most display values are public fields set through the constructor, while
 * productId, typeId, sellerString and linksPurchasedSeparately have accessors. Every value is kept
 * as a string, prices included, both formatted and unformatted.
 */
package com.lorvilia.mobikul.model;

/**
 * A product as the home screen and the product lists show it.
 */
public class Product {

    public String productName;
    public String img_url;
    public String productPrice;
    public String productDescription;
    public String rating;
    public String firstLabel;
    public String secondLabel;
    public String thirdLabel;
    public String formatedMinPrice;
    public String formatedMaxPrice;
    public String priceView;
    public String formatedSpecialPrice;
    public String range;
    public String nonFormatedSpecialPrice;
    public String hasOptions;
    public String requiredOptions;
    public String linksPurchasedSeparately;
    /**
     * Set only by the constructor and never changed afterwards.
     */
    private final String productId;
    /**
     * Not set by the constructor, so it stays null until setTypeId is called;
     * linksPurchasedSeparately is likewise null until its setter runs.
     */
    private String typeId;
    /**
     * Starts empty rather than null, so getSellerString can be used without a null check unless
     * null is set.
     */
    private String sellerString = "";

    public Product(String productName, String img_url, String productPrice, String productDescription, String rating,
                   String firstLabel, String secondLabel, String thirdLabel, String formatedMinPrice, String formatedMaxPrice,
                   String priceView, String formatedSpecialPrice, String range, String nonFormatedSpecialPrice,
                   String productId, String hasOptions, String requiredOptions) {
        // All arguments are strings, so nothing checks their order: productId is the fifteenth
        // argument, between nonFormatedSpecialPrice and hasOptions.
        this.productName = productName;
        this.img_url = img_url;
        this.productPrice = productPrice;
        this.productDescription = productDescription;
        this.rating = rating;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.formatedMinPrice = formatedMinPrice;
        this.formatedMaxPrice = formatedMaxPrice;
        this.priceView = priceView;
        this.formatedSpecialPrice = formatedSpecialPrice;
        this.range = range;
        this.nonFormatedSpecialPrice = nonFormatedSpecialPrice;
        this.productId = productId;
        this.hasOptions = hasOptions;
        this.requiredOptions = requiredOptions;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setLinksPurchasedSeparately(String linksPurchasedSeparately) {
        this.linksPurchasedSeparately = linksPurchasedSeparately;
    }

    public String getSellerString() {
        return sellerString;
    }

    public void setSellerString(String sellerString) {
        this.sellerString = sellerString;
    }
}

/*
 * Holds one downloadable-product row as eight public strings set once by the constructor; the
 * incId argument fills incrementId.
 */
package com.lorvilia.mobikul.model;

/*
Class - DownloadableProductInfo
This Class Contains Data On Downloadable Products In Customer Dashboard
 */
public class DownloadableProductInfo {
    /**
     * Counts and flags such as remainingDownloads and isOrderExist stay strings; nothing here
     * parses them.
     */
    public String incrementId, date, proName, status, remainingDownloads, canReorder, hash, isOrderExist;

    public DownloadableProductInfo(String incId, String date, String proName, String status, String remainingDownloads, String canReorder, String hash, String isOrderExist) {
        this.incrementId = incId;
        this.date = date;
        this.proName = proName;
        this.status = status;
        this.remainingDownloads = remainingDownloads;
        this.canReorder = canReorder;
        this.hash = hash;
        this.isOrderExist = isOrderExist;
    }
}

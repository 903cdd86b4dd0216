/*
 * Holds one package entry for display: an id, a title, a logo, three price strings (price, peak
 * and off-peak), speed and quota, together with a check flag. All values are plain Strings stored
 * as given, and the class is not Parcelable.
 */
package com.veldeno.model;

public class PackagesDetail {
    private String id;
    private String title;
    private String logo;
    /**
     * Kept separate from price_peak and price_off_peak; nothing here computes one from another.
     */
    private String price;
    private String price_off_peak;
    private String price_peak;
    private String speed;
    private String quota;
    /**
     * Starts false; isCheck() and setCheck() are the only ways to read or change it, which gives
     * each item its own checked state.
     */
    private boolean isCheck;

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_off_peak() {
        return price_off_peak;
    }

    public String getPrice_peak() {
        return price_peak;
    }

    public String getQuota() {
        return quota;
    }

    public String getSpeed() {
        return speed;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPrice_off_peak(String price_off_peak) {
        this.price_off_peak = price_off_peak;
    }

    public void setPrice_peak(String price_peak) {
        this.price_peak = price_peak;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Describes one package offer as a set of String values: prices (regular, off-peak, and per SMS,
 * MMS and call), speed, quotas for data, SMS, minutes, MMS and GPRS, an id and a packageType
 * string. An ItemType tag sits alongside them. Nothing is parsed or validated here, so a caller
 * that needs numbers must convert the strings itself. The class implements neither Parcelable nor
 * Serializable.
 */
package com.veldeno.model;

public class Packages {

    /**
     * Only two values exist; adding a third means every switch over ItemType may need a new case.
     */
    public enum ItemType {
        ONE_ITEM, TWO_ITEM
    }

    /**
     * Null until setType is called, so a switch on getType() for an untagged instance throws a
     * NullPointerException.
     */
    private ItemType type;
    private String id;

    /**
     * Like every other field here, this is stored exactly as it was passed to its setter, with no
     * trimming or checks.
     */
    private String packages;

    private String price;

    private String price_off_peak;

    private String speed;

    private String quota;

    private String sms_quota;

    private String minutes_quota;

    private String mms_quota;

    private String gprs_quota;

    private String sms_price;

    private String mms_price;

    private String calls_price;

    private String packageType;

    public String getCalls_price() {
        return calls_price;
    }

    public String getGprs_quota() {
        return gprs_quota;
    }

    public String getId() {
        return id;
    }

    public String getMinutes_quota() {
        return minutes_quota;
    }

    public String getMms_price() {
        return mms_price;
    }

    public String getMms_quota() {
        return mms_quota;
    }

    public String getPackageType() {
        return packageType;
    }

    public String getPackages() {
        return packages;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_off_peak() {
        return price_off_peak;
    }

    public String getQuota() {
        return quota;
    }

    public String getSms_price() {
        return sms_price;
    }

    public String getSms_quota() {
        return sms_quota;
    }

    public String getSpeed() {
        return speed;
    }

    public ItemType getType() {
        return type;
    }

    public void setCalls_price(String calls_price) {
        this.calls_price = calls_price;
    }

    public void setGprs_quota(String gprs_quota) {
        this.gprs_quota = gprs_quota;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMinutes_quota(String minutes_quota) {
        this.minutes_quota = minutes_quota;
    }

    public void setMms_price(String mms_price) {
        this.mms_price = mms_price;
    }

    public void setMms_quota(String mms_quota) {
        this.mms_quota = mms_quota;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setPackages(String packages) {
        this.packages = packages;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPrice_off_peak(String price_off_peak) {
        this.price_off_peak = price_off_peak;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public void setSms_price(String sms_price) {
        this.sms_price = sms_price;
    }

    public void setSms_quota(String sms_quota) {
        this.sms_quota = sms_quota;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setType(ItemType type) {
        this.type = type;
    }
}

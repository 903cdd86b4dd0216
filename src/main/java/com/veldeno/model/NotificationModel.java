/*
 * A plain holder for a notification text, a date, a label and a convertDate string; it is neither
 * Parcelable nor Serializable.
 */
package com.veldeno.model;

public class NotificationModel {

    /**
     * These fields have package access, so other classes in com.veldeno.model can read or write
     * them without the accessors.
     */
    String notification;
    String date;
    String label;
    String convertDate;

    public NotificationModel() {
    }

    public String getConvertDate() {
        return convertDate;
    }

    public String getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public String getNotification() {
        return notification;
    }

    public void setConvertDate(String convertDate) {
        this.convertDate = convertDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    /**
     * Leaves label and convertDate null.
     */
    public NotificationModel(String notification, String date) {
        this.notification = notification;
        this.date = date;
    }
}

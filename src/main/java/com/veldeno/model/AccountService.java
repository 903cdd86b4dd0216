/*
 * Carries one service record as a Parcelable: credentials, package and quota details, balances,
 * peak and off-peak times, and enable/reason flags, almost all kept as strings. Values arrive
 * through the setters after the no-argument constructor, or through CREATOR, which calls the
 * Parcel constructor to rebuild a copy from what writeToParcel wrote. getIdentityParams and
 * isUnlimited compute values from fields: the first builds a key/value map from the password, pin,
 * username and service_type, and the second tests packageQuota. writeToParcel and the Parcel
 * constructor share one fixed field order, so any added field must go into both at the same
 * position.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

public class AccountService implements Parcelable {

    /**
     * Flags, amounts, prices and dates are kept as strings exactly as set. Nothing here parses
     * them, so callers compare or convert the text themselves.
     */
    private String id, username, service_type, status, packageName, servicePassword, service_pin, peakPrice,
            offPeakPrice, packageType;
    private String isLike;
    private String isServiceEnable;
    private String packageId;
    private String packageMinutesQuota;
    private String packageSmsQuota;
    private String packageMmsQuota;
    private String packageGprsQuota;
    private String freeGprsQuotaAmount;
    private String freeGprsQuotaValidDate;
    private String minutesAmount;
    private String minutesValidDate;
    private String mmsAmount;
    private String mmsValidDate;
    private String smsAmount;
    private String smsValidDate;
    private String smsAccountId;
    private String packageStatus;
    private String reOrderEnable;
    private String reOrderReason;
    private String changePacEnable;
    private String changePacReason;
    private String buyExtraReason;
    private String buyExtraEnable;
    private String isLost;
    private String credit_amount;
    private String creditValidDate;
    private String quotaAmount;
    private String quotaValidDate;
private String package_max_speed;
    private String packageQuota,friendlyName;
    /**
     * order is the only primitive field, so it defaults to 0, and it is written to the parcel
     * first, before every string.
     */
    private int order;

    private String peakStartTime, peakEndTime;
    private String offPeakStartTime, offPeakEndTime;
    /**
     * Defaults to "true" only for objects built with the no-argument constructor. The Parcel
     * constructor overwrites it with whatever was written, null included, because field
     * initializers run before the constructor body.
     */
    private String isAssociate = "true";
    private String monthlyAutoRecharge;

    /**
     * The two balanceOffPeak fields are the last strings written to and read from the parcel.
     */
    private String balanceOffPeakAmount;
    private String balanceOffPeakValidData;

    /**
     * Boxed so that it can be null as well as true or false. writeToParcel encodes all three
     * states in one byte. The default false holds only until a setter or the Parcel constructor
     * replaces it.
     */
    private Boolean offPeakPkgEnabled = false;
    /**
     * Null means no quota is set. The parcel stores a presence byte before the double so that null
     * survives the round trip.
     */
    private Double offPeakPkgQuotaGB;
    private String offPeakPkgStartTime;
    private String offPeakPkgEndTime;

    public String getBalanceOffPeakAmount() {
        return balanceOffPeakAmount;
    }

    public void setBalanceOffPeakAmount(String balanceOffPeakAmount) {
        this.balanceOffPeakAmount = balanceOffPeakAmount;
    }

    public String getBalanceOffPeakValidData() {
        return balanceOffPeakValidData;
    }

    public void setBalanceOffPeakValidData(String balanceOffPeakValidData) {
        this.balanceOffPeakValidData = balanceOffPeakValidData;
    }
    /**
     * Defaults to "false" until set. Like isAssociate, a parceled copy takes the written value
     * instead of this default.
     */
    private String isValidLogin = "false";

    public AccountService() {
    }

    public String getBuyExtraEnable() {
        return buyExtraEnable;
    }

    public String getBuyExtraReason() {
        return buyExtraReason;
    }

    public String getChangePacEnable() {
        return changePacEnable;
    }

    public String getChangePacReason() {
        return changePacReason;
    }

    public String getCreditValidDate() {
        return creditValidDate;
    }

    public String getCredit_amount() {
        return credit_amount;
    }

    public String getFreeGprsQuotaAmount() {
        return freeGprsQuotaAmount;
    }

    public String getFreeGprsQuotaValidDate() {
        return freeGprsQuotaValidDate;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds a new map on each call from the stored credentials, with key names chosen by
     * service_type. Example: service_type "10", username "0501", pin "1234", password "" gives
     * {lte_pin=1234, number=0501}. service_type "3" with password "pw" gives {password=pw,
     * pin=1234, username=0501}. service_type must be set before the call, because equals is called
     * on it. A null pin or username is still put into the map, as a null value.
     */
    public HashMap<String, String> getIdentityParams() {
        HashMap<String, String> identity = new HashMap<>();
        // An empty or null password leaves out the password key entirely, while a pin key and an
        // identity key are added every time.
        if (!TextUtils.isEmpty(servicePassword)) {
            identity.put("password", servicePassword);
        }

        // Only type "10" sends the pin under lte_pin. Every other type, "9" included, sends it
        // under pin.
        if (service_type.equals("10")) {
            identity.put("lte_pin", service_pin);
        } else {
            identity.put("pin", service_pin);
        }

        // Types "9" and "10" identify by number and all others by username. Type "9" therefore
        // ends up with the keys pin and number.
        if (service_type.equals("9") || service_type.equals("10")) {
            identity.put("number", username);
        } else {
            identity.put("username", username);
        }
        return identity;
    }

    public String getIsLike() {
        return isLike;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getIsLost() {
        return isLost;
    }

    public String getIsServiceEnable() {
        return isServiceEnable;
    }

    public String getMinutesAmount() {
        return minutesAmount;
    }

    public String getMinutesValidDate() {
        return minutesValidDate;
    }

    public String getMmsAmount() {
        return mmsAmount;
    }

    public String getMmsValidDate() {
        return mmsValidDate;
    }

    public String getOffPeakPrice() {
        return offPeakPrice;
    }

    public int getOrder() {
        return order;
    }

    public String getPackageGprsQuota() {
        return packageGprsQuota;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageType() {
        return packageType;
    }

    public String getPackage_max_speed() {
        return package_max_speed;
    }

    public String getPackageMinutesQuota() {
        return packageMinutesQuota;
    }

    public String getPackageMmsQuota() {
        return packageMmsQuota;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageQuota() {
        return packageQuota;
    }

    /**
     * Returns true only when packageQuota is exactly the string "-1". Values such as "0", "" or
     * "-1.0" give false. packageQuota must be set first, because equals is called on it.
     */
    public Boolean isUnlimited(){
        return packageQuota.equals("-1")?true:false;
    }
    public String getPackageSmsQuota() {
        return packageSmsQuota;
    }

    public String getPackageStatus() {
        return packageStatus;
    }

    public String getPeakPrice() {
        return peakPrice;
    }

    public String getIsValidLogin() {
        return isValidLogin;
    }

    public String getQuotaAmount() {
        return quotaAmount;
    }

    public String getQuotaValidDate() {
        return quotaValidDate;
    }

    public String getReOrderEnable() {
        return reOrderEnable;
    }

    public String getReOrderReason() {
        return reOrderReason;
    }

    public String getServicePassword() {
        return servicePassword;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getService_pin() {
        return service_pin;
    }

    public String getService_type() {
        return service_type;
    }

    public String getSmsAccountId() {
        return smsAccountId;
    }

    public String getSmsAmount() {
        return smsAmount;
    }

    public String getSmsValidDate() {
        return smsValidDate;
    }

    public String getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public void setBuyExtraEnable(String buyExtraEnable) {
        this.buyExtraEnable = buyExtraEnable;
    }

    public void setBuyExtraReason(String buyExtraReason) {
        this.buyExtraReason = buyExtraReason;
    }

    public void setChangePacEnable(String changePacEnable) {
        this.changePacEnable = changePacEnable;
    }

    public void setChangePacReason(String changePacReason) {
        this.changePacReason = changePacReason;
    }

    public void setCreditValidDate(String creditValidDate) {
        this.creditValidDate = creditValidDate;
    }

    public void setCredit_amount(String credit_amount) {
        this.credit_amount = credit_amount;
    }

    public void setFreeGprsQuotaAmount(String freeGprsQuotaAmount) {
        this.freeGprsQuotaAmount = freeGprsQuotaAmount;
    }

    public void setFreeGprsQuotaValidDate(String freeGprsQuotaValidDate) {
        this.freeGprsQuotaValidDate = freeGprsQuotaValidDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsLost(String isLost) {
        this.isLost = isLost;
    }

    public void setIsServiceEnable(String isServiceEnable) {
        this.isServiceEnable = isServiceEnable;
    }

    public void setMinutesAmount(String minutesAmount) {
        this.minutesAmount = minutesAmount;
    }

    public void setMinutesValidDate(String minutesValidDate) {
        this.minutesValidDate = minutesValidDate;
    }

    public void setMmsAmount(String mmsAmount) {
        this.mmsAmount = mmsAmount;
    }

    public void setMmsValidDate(String mmsValidDate) {
        this.mmsValidDate = mmsValidDate;
    }

    public void setOffPeakPrice(String offPeakPrice) {
        this.offPeakPrice = offPeakPrice;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPackageGprsQuota(String packageGprsQuota) {
        this.packageGprsQuota = packageGprsQuota;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setPackage_max_speed(String package_max_speed) {
        this.package_max_speed = package_max_speed;
    }

    public void setPackageMinutesQuota(String packageMinutesQuota) {
        this.packageMinutesQuota = packageMinutesQuota;
    }

    public void setPackageMmsQuota(String packageMmsQuota) {
        this.packageMmsQuota = packageMmsQuota;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Setting "-1" here makes isUnlimited return true.
     */
    public void setPackageQuota(String packageQuota) {
        this.packageQuota = packageQuota;
    }

    public void setPackageSmsQuota(String packageSmsQuota) {
        this.packageSmsQuota = packageSmsQuota;
    }

    public void setPackageStatus(String packageStatus) {
        this.packageStatus = packageStatus;
    }

    public void setPeakPrice(String peakPrice) {
        this.peakPrice = peakPrice;
    }

    /**
     * Replaces the "false" default. The value is a string, so callers compare text rather than a
     * boolean.
     */
    public void setIsValidLogin(String isValidLogin) {
        this.isValidLogin = isValidLogin;
    }

    public void setQuotaAmount(String quotaAmount) {
        this.quotaAmount = quotaAmount;
    }

    public void setQuotaValidDate(String quotaValidDate) {
        this.quotaValidDate = quotaValidDate;
    }

    public void setReOrderEnable(String reOrderEnable) {
        this.reOrderEnable = reOrderEnable;
    }

    public void setReOrderReason(String reOrderReason) {
        this.reOrderReason = reOrderReason;
    }

    /**
     * A null or empty password makes getIdentityParams leave out the password key.
     */
    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
    }

    public void setService_pin(String service_pin) {
        this.service_pin = service_pin;
    }

    /**
     * The values "9" and "10" change which pin and identity keys getIdentityParams emits.
     */
    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public void setSmsAccountId(String smsAccountId) {
        this.smsAccountId = smsAccountId;
    }

    public void setSmsAmount(String smsAmount) {
        this.smsAmount = smsAmount;
    }

    public void setSmsValidDate(String smsValidDate) {
        this.smsValidDate = smsValidDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Prints only id, username, service_type, status, packageName, servicePassword and
     * service_pin. Two objects that differ in any other field print the same.
     */
    @Override
    public String toString() {
        return "AccountService{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", service_type='" + service_type + '\'' +
                ", status='" + status + '\'' +
                ", packageName='" + packageName + '\'' +
                ", servicePassword='" + servicePassword + '\'' +
                ", service_pin='" + service_pin + '\'' +
                '}';
    }

    public String getPeakStartTime() {
        return peakStartTime;
    }

    public void setPeakStartTime(String peakStartTime) {
        this.peakStartTime = peakStartTime;
    }

    public String getPeakEndTime() {
        return peakEndTime;
    }

    public void setPeakEndTime(String peakEndTime) {
        this.peakEndTime = peakEndTime;
    }

    public String getOffPeakStartTime() {
        return offPeakStartTime;
    }

    public void setOffPeakStartTime(String offPeakStartTime) {
        this.offPeakStartTime = offPeakStartTime;
    }

    public String getOffPeakEndTime() {
        return offPeakEndTime;
    }

    public void setOffPeakEndTime(String offPeakEndTime) {
        this.offPeakEndTime = offPeakEndTime;
    }

    public String getIsAssociate() {
        return isAssociate;
    }

    /**
     * Replaces the "true" default given at construction.
     */
    public void setIsAssociate(String isAssociate) {
        this.isAssociate = isAssociate;
    }

    public String getMonthlyAutoRecharge() {
        return monthlyAutoRecharge;
    }

    public void setMonthlyAutoRecharge(String monthlyAutoRecharge) {
        this.monthlyAutoRecharge = monthlyAutoRecharge;
    }

    public Boolean getOffPeakPkgEnabled() {
        return offPeakPkgEnabled;
    }

    /**
     * Accepts null, which writeToParcel stores as byte 0 and the Parcel constructor turns back
     * into null.
     */
    public void setOffPeakPkgEnabled(Boolean offPeakPkgEnabled) {
        this.offPeakPkgEnabled = offPeakPkgEnabled;
    }

    public Double getOffPeakPkgQuotaGB() {
        return offPeakPkgQuotaGB;
    }

    /**
     * Accepts null, which is kept through parceling by the presence byte written ahead of the
     * double.
     */
    public void setOffPeakPkgQuotaGB(Double offPeakPkgQuotaGB) {
        this.offPeakPkgQuotaGB = offPeakPkgQuotaGB;
    }

    public String getOffPeakPkgStartTime() {
        return offPeakPkgStartTime;
    }

    public void setOffPeakPkgStartTime(String offPeakPkgStartTime) {
        this.offPeakPkgStartTime = offPeakPkgStartTime;
    }

    public String getOffPeakPkgEndTime() {
        return offPeakPkgEndTime;
    }

    public void setOffPeakPkgEndTime(String offPeakPkgEndTime) {
        this.offPeakPkgEndTime = offPeakPkgEndTime;
    }

    /**
     * Returns 0 because only an int, strings, bytes and a double are written, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes order first, then the strings, then the two encoded boxed values, then four more
     * strings. The Parcel constructor depends on this exact sequence. Reordering or inserting a
     * write without the matching read shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.order);
        dest.writeString(this.id);
        dest.writeString(this.username);
        dest.writeString(this.service_type);
        dest.writeString(this.status);
        dest.writeString(this.isLost);
        dest.writeString(this.credit_amount);
        dest.writeString(this.creditValidDate);
        dest.writeString(this.quotaAmount);
        dest.writeString(this.quotaValidDate);
        dest.writeString(this.packageName);
        dest.writeString(this.packageType);
        dest.writeString(this.package_max_speed);
        dest.writeString(this.packageQuota);
        dest.writeString(this.friendlyName);
        dest.writeString(this.servicePassword);
        dest.writeString(this.service_pin);
        dest.writeString(this.peakPrice);
        dest.writeString(this.offPeakPrice);
        dest.writeString(this.isLike);
        dest.writeString(this.isServiceEnable);
        dest.writeString(this.packageId);
        dest.writeString(this.packageMinutesQuota);
        dest.writeString(this.packageSmsQuota);
        dest.writeString(this.packageMmsQuota);
        dest.writeString(this.packageGprsQuota);
        dest.writeString(this.freeGprsQuotaAmount);
        dest.writeString(this.freeGprsQuotaValidDate);
        dest.writeString(this.minutesAmount);
        dest.writeString(this.minutesValidDate);
        dest.writeString(this.mmsAmount);
        dest.writeString(this.mmsValidDate);
        dest.writeString(this.smsAmount);
        dest.writeString(this.smsValidDate);
        dest.writeString(this.smsAccountId);
        dest.writeString(this.packageStatus);
        dest.writeString(this.reOrderEnable);
        dest.writeString(this.reOrderReason);
        dest.writeString(this.changePacEnable);
        dest.writeString(this.changePacReason);
        dest.writeString(this.buyExtraReason);
        dest.writeString(this.buyExtraEnable);
        dest.writeString(this.isValidLogin);
        dest.writeString(this.peakStartTime);
        dest.writeString(this.peakEndTime);
        dest.writeString(this.offPeakStartTime);
        dest.writeString(this.offPeakEndTime);
        dest.writeString(this.isAssociate);
        dest.writeString(this.monthlyAutoRecharge);
        // 0 = null, 1 = true, 2 = false
        dest.writeByte(offPeakPkgEnabled == null ? 0 : offPeakPkgEnabled ? (byte) 1 : (byte) 2);
        // A presence byte of 0 or 1 comes before the double, since writeDouble cannot carry null.
        if (offPeakPkgQuotaGB == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(offPeakPkgQuotaGB);
        }
        // The off-peak package times and the off-peak balance are written after the boxed values,
        // so they must also be read after them.
        dest.writeString(this.offPeakPkgStartTime);
        dest.writeString(this.offPeakPkgEndTime);
        dest.writeString(this.balanceOffPeakAmount);
        dest.writeString(this.balanceOffPeakValidData);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. A Parcel keeps no field names, so
     * position alone links each written value to its field.
     */
    protected AccountService(Parcel in) {
        this.order = in.readInt();
        this.id = in.readString();
        this.username = in.readString();
        this.service_type = in.readString();
        this.status = in.readString();
        this.isLost = in.readString();
        this.credit_amount = in.readString();
        this.creditValidDate = in.readString();
        this.quotaAmount = in.readString();
        this.quotaValidDate = in.readString();
        this.packageName = in.readString();
        this.packageType = in.readString();
        this.package_max_speed = in.readString();
        this.packageQuota = in.readString();
        this.friendlyName = in.readString();
        this.servicePassword = in.readString();
        this.service_pin = in.readString();
        this.peakPrice = in.readString();
        this.offPeakPrice = in.readString();
        this.isLike = in.readString();
        this.isServiceEnable = in.readString();
        this.packageId = in.readString();
        this.packageMinutesQuota = in.readString();
        this.packageSmsQuota = in.readString();
        this.packageMmsQuota = in.readString();
        this.packageGprsQuota = in.readString();
        this.freeGprsQuotaAmount = in.readString();
        this.freeGprsQuotaValidDate = in.readString();
        this.minutesAmount = in.readString();
        this.minutesValidDate = in.readString();
        this.mmsAmount = in.readString();
        this.mmsValidDate = in.readString();
        this.smsAmount = in.readString();
        this.smsValidDate = in.readString();
        this.smsAccountId = in.readString();
        this.packageStatus = in.readString();
        this.reOrderEnable = in.readString();
        this.reOrderReason = in.readString();
        this.changePacEnable = in.readString();
        this.changePacReason = in.readString();
        this.buyExtraReason = in.readString();
        this.buyExtraEnable = in.readString();
        this.isValidLogin = in.readString();
        this.peakStartTime = in.readString();
        this.peakEndTime = in.readString();
        this.offPeakStartTime = in.readString();
        this.offPeakEndTime = in.readString();
        this.isAssociate = in.readString();
        this.monthlyAutoRecharge = in.readString();
        byte tmpOffPeakPkgEnabled = in.readByte();
        // Byte 0 gives null, 1 gives true, and any other byte, normally 2, gives false.
        this.offPeakPkgEnabled = tmpOffPeakPkgEnabled == 0 ? null : tmpOffPeakPkgEnabled == 1;
        // This presence byte decides whether a double follows. Reading a double without checking
        // it would consume the bytes of the next string.
        if (in.readByte() == 0) {
            this.offPeakPkgQuotaGB = null;
        } else {
            this.offPeakPkgQuotaGB = in.readDouble();
        }
        this.offPeakPkgStartTime = in.readString();
        this.offPeakPkgEndTime = in.readString();
        this.balanceOffPeakAmount = in.readString();
        this.balanceOffPeakValidData = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild objects and typed arrays from a Parcel. createFromParcel
     * only delegates to the Parcel constructor.
     */
    public static final Creator<AccountService> CREATOR = new Creator<AccountService>() {
        @Override
        public AccountService createFromParcel(Parcel source) {
            return new AccountService(source);
        }

        @Override
        public AccountService[] newArray(int size) {
            return new AccountService[size];
        }
    };
}

/*
 * Models a server response for Gson: status, code, result and message map to JSON keys of the same
 * names, and a nested Error object maps the error key. The fields carry Expose, so a Gson instance
 * set to exclude unannotated fields still fills them. Both classes are Serializable with fixed
 * serialVersionUID values, so Java serialization stays compatible across builds as long as the
 * fields themselves stay compatible.
 */
package com.veldeno.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class ResponseBase implements Serializable {
    /**
     * Starts at 0, so an instance whose status is never set reports 0 rather than null.
     */
    @Expose
    @SerializedName("status")
    private Integer status = 0;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("result")
    private String result;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * Refers to the nested ResponseBase.Error, which shadows java.lang.Error inside this file.
     */
    @Expose
    @SerializedName("error")
    private Error error;
    /**
     * Changing this value makes previously serialized ResponseBase objects fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = -7800429009453323581L;

    public String getCode() {
        return this.code;
    }

    public Error getError() {
        return this.error;
    }

    public String getMessage() {
        return this.message;
    }

    public String getResult() {
        return this.result;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ResponseBase{status=" + this.status + ", code='" + this.code + '\'' + ", result='" + this.result + '\'' + ", result='" + this.message + '\'' + ", error=" + this.error + '}';
    }

    public static class Error implements Serializable {
        private static final long serialVersionUID = 2900404871445520976L;
        /**
         * Unlike the outer status, this one has no initializer, so it stays null when the key is
         * absent from the JSON.
         */
        @Expose
        @SerializedName("status")
        private Integer status;
        @Expose
        @SerializedName("code")
        private String code;

        @Expose
        @SerializedName("message")
        private String message;
        /**
         * Has no Expose or SerializedName annotation, unlike the other fields. It is set through
         * setRawPayload. JSONObject is not Serializable, so Java serialization leaves it out.
         */
        private transient JSONObject rawPayload;

        public String getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Returns null unless setRawPayload was called, and is always null on an Error restored
         * through Java deserialization because the field is transient.
         */
        public JSONObject getRawPayload() {
            return this.rawPayload;
        }

        public Integer getStatus() {
            return this.status;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setRawPayload(JSONObject rawPayload) {
            this.rawPayload = rawPayload;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "Error{status=" + this.status + ", code='" + this.code + '\'' + ", result='" + this.message + '\'' + '}';
        }
    }
}

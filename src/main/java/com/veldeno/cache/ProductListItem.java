package com.veldeno.cache;

/**
 * A cached products reply: the row id and the reply's JSON text.
 */
public class ProductListItem {
    private String id;
    private String response;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}

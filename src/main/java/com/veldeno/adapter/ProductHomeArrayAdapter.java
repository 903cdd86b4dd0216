package com.veldeno.adapter;

import android.widget.ArrayAdapter;

import com.veldeno.model.ProductHomeModel;

public class ProductHomeArrayAdapter extends ArrayAdapter<ProductHomeModel> {
    /**
     * Only subclasses and this package can construct it. The constructor passes a null context and
     * resource 0 to ArrayAdapter.
     */
    protected ProductHomeArrayAdapter() {
        super(null, 0);
    }
}

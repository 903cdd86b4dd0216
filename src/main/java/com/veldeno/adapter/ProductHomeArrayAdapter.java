package com.veldeno.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldeno.model.ProductHomeModel;

public class ProductHomeArrayAdapter extends ArrayAdapter<ProductHomeModel> {
    /**
     * Only subclasses and this package can construct it. The constructor passes the given context
     * and resource 0 to ArrayAdapter.
     */
    protected ProductHomeArrayAdapter(Context context) {
        super(context, 0);
    }
}

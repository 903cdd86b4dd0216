package com.veldeno.listener;

import com.veldeno.model.ResponseBase;

/**
 * Reply of an ApiRequestTask (null when there was none) with the request code. Callers invoke
 * onApiResponse; implementers override whichever name they use.
 */
public interface ResponseListener {
    default void onApiResponse(ResponseBase r, int code) { onResponse(r, code); }

    default void onResponse(ResponseBase r, int code) { onResult(r, code); }

    default void onResult(ResponseBase r, int code) { onTaskCompleted(r, code); }

    default void onTaskCompleted(ResponseBase r, int code) { }
}

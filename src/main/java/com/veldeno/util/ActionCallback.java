/*
 * Callback interface with two no-argument methods, one for accepting and one for rejecting.
 */
package com.veldeno.util;

public interface ActionCallback

{
    void onAccept();
    void onReject();
}

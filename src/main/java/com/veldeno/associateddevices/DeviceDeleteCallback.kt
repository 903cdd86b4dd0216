/*
 * Lets a device row ask its host to delete the device with this id.
 */
package com.veldeno.associateddevices

interface DeviceDeleteCallback {
    fun deleteDevice(deviceId: Int)
}

/*
 * Requests fullscreen mode when the device is rotated.
 */
package com.selsatia.golive.fragment;

public interface GoToFullscreenControl {
    void gotoFullscreenByDeviceRotation();
}

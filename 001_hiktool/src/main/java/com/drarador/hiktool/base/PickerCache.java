/*
 * Process-wide static maps of DeviceInfoVO, one per device category; DeviceTask reads the values
 * of all four each time it syncs device status.
 */
package com.drarador.hiktool.base;

import com.drarador.hiktool.picker.pojo.DeviceInfoVO;

import java.util.HashMap;
import java.util.Map;

public class PickerCache {
    public static Map<String, DeviceInfoVO> faceDeviceCache = new HashMap<>();
    public static Map<String, DeviceInfoVO> vehicleDeviceCache = new HashMap<>();
    public static Map<String, DeviceInfoVO> cameraDeviceCache = new HashMap<>();
    public static Map<String, DeviceInfoVO> perimeterDeviceCache = new HashMap<>();
    public static PickerConfig configJson = new PickerConfig();

}

/*
 * Converts device details reported by the pilot app into a PilotDevice entity through its builder.
 * A null input returns null.
 */
package com.dortavik.prime.tracking.pilot.common.converter.app;

import com.dortavik.prime.tracking.pilot.common.dto.PilotDeviceDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;

public final class PilotDeviceConverter {
    
    public static PilotDevice convert(PilotDeviceDTO deviceInfoDTO) {
        
        if (null == deviceInfoDTO) {
            return null;
        }
        
        // Integer.parseInt throws NumberFormatException when the build number is null, non-numeric
        // or outside the int range. For example, "412" becomes 412, but "4.1" throws.
        PilotDevice pilotDevice = PilotDevice.builder()
                .appBuildNumber(Integer.parseInt(deviceInfoDTO.getAppBuildNumber()))
                .appVersion(deviceInfoDTO.getAppVersionString())
                .brand(deviceInfoDTO.getBrand())
                .carrier(deviceInfoDTO.getCarrier())
                .city(deviceInfoDTO.getCity())
                .manufacturer(deviceInfoDTO.getManufacturer())
                .model(deviceInfoDTO.getModel())
                .osVersion(deviceInfoDTO.getOsVersion())
                .screenDPI(deviceInfoDTO.getScreenDPI())
                .screenWidth(deviceInfoDTO.getScreenWidth())
                .screenHeight(deviceInfoDTO.getScreenHeight())
                .distinctID(deviceInfoDTO.getDistinctID())
                .fcmKey(deviceInfoDTO.getFcmKey())
                .imei1(deviceInfoDTO.getImei1())
                .imei2(deviceInfoDTO.getImei2())
                .gms(deviceInfoDTO.getGms())
                .build();
        
        pilotDevice.setAppVersion(deviceInfoDTO.getAppVersionString());
        
        return pilotDevice;
    }
}

/*
 * Runs once at application startup to load device.json and push the devices it lists through
 * registration and device initialization. Each of the four categories is read from a top-level key
 * named after its CategoryType constant. Non-empty lists go into a map for
 * PickerService.deviceAdd, which mutates the same DeviceInfoVO objects. Those same lists, now
 * carrying serials and categories, are then passed to HikDeviceService.initializeDevice.
 */
package com.drarador.hiktool.picker;

import com.alibaba.fastjson.JSONObject;
import com.drarador.hiktool.base.BeanUtils;
import com.drarador.hiktool.base.CategoryType;
import com.drarador.hiktool.picker.pojo.DeviceInfoVO;
import com.drarador.hiktool.sdk.HikDeviceService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ServiceStarted implements ApplicationRunner {

    private final static Logger log = LoggerFactory.getLogger(ServiceStarted.class);

    PickerService pickerService = (PickerService) BeanUtils.getBean("pickerService");

    @Override
    public void run(ApplicationArguments args) {
        // The relative name resolves against the process working directory. If the file is absent,
        // nothing is registered and only an info line is logged.
        final File file = new File("device.json");
        JSONObject json = null;
        if (file.exists()) {
            String content = null;
            try {
                content = FileUtils.readFileToString(file, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            json = JSONObject.parseObject(content);
            Map<String, List<DeviceInfoVO>> map = new HashMap<>();
            // A missing key or an empty array logs a warning and leaves that category out of the
            // map. The list is still replaced by an empty one, so initializeDevice never receives
            // null for any category.
            List<DeviceInfoVO> faceArr = JSONObject.parseArray(json.getString(CategoryType.face.name()), DeviceInfoVO.class);
            if (faceArr == null || faceArr.size() == 0) {
                log.warn("人脸抓拍设备未配置！");
                faceArr = new ArrayList<>();
            } else {
                map.put(CategoryType.face.name(), faceArr);
            }
            List<DeviceInfoVO> vehicleArr = JSONObject.parseArray(json.getString(CategoryType.vehicle.name()), DeviceInfoVO.class);
            if (vehicleArr == null || vehicleArr.size() == 0) {
                log.warn("车辆抓拍设备未配置！");
                vehicleArr = new ArrayList<>();
            } else {
                map.put(CategoryType.vehicle.name(), vehicleArr);
            }
            List<DeviceInfoVO> cameraArr = JSONObject.parseArray(json.getString(CategoryType.camera.name()), DeviceInfoVO.class);
            if (cameraArr == null || cameraArr.size() == 0) {
                log.warn("视频监控设备未配置！");
                cameraArr = new ArrayList<>();
            } else {
                map.put(CategoryType.camera.name(), cameraArr);
            }
            List<DeviceInfoVO> perimeterArr = JSONObject.parseArray(json.getString(CategoryType.perimeter.name()), DeviceInfoVO.class);
            if (perimeterArr == null || perimeterArr.size() == 0) {
                log.warn("周界防护设备未配置！");
                perimeterArr = new ArrayList<>();
            } else {
                map.put(CategoryType.perimeter.name(), perimeterArr);
            }

            // Registration must come first, because deviceAdd sets serial, region and category on
            // the objects initializeDevice receives.
            pickerService.deviceAdd(map);

            // 初始化
            HikDeviceService.initializeDevice(faceArr, vehicleArr, cameraArr, perimeterArr);
        } else {
            log.info("设备配置文件未找到");
        }

    }

}

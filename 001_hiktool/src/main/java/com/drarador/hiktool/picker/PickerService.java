/*
 * Registers configured devices with a remote device-management platform and forwards face-capture,
 * vehicle-access and perimeter-alarm events to it. deviceAdd fills in each device's serial,
 * region, category, status and coordinates, starts a stream for cameras, posts a registration, and
 * then stores the device in a per-category PickerCache map keyed by IP. The upload methods look up
 * the sending device in those maps by the event's "ip" field, so deviceAdd must have run for a
 * device before its events are uploaded. Every post goes through httpUtils.httpSend with a
 * timestamp from the shared df format. Send failures are logged and never rethrown.
 */
package com.drarador.hiktool.picker;

import com.alibaba.fastjson.JSONObject;
import com.drarador.hiktool.base.CategoryType;
import com.drarador.hiktool.base.HttpUtils;
import com.drarador.hiktool.base.PickerCache;
import com.drarador.hiktool.base.PickerConfig;
import com.drarador.hiktool.picker.pojo.DeviceInfoVO;
import com.drarador.hiktool.picker.pojo.PerimeterVO;
import com.drarador.hiktool.picker.pojo.PersonCaptureVO;
import com.drarador.hiktool.picker.pojo.VehicleAccessVO;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The bean name "pickerService" is the key ServiceStarted uses to fetch this instance through
 * BeanUtils.
 */
@Service("pickerService")
public class PickerService {

    private final static Logger log = LoggerFactory.getLogger(PickerService.class);

    @Autowired
    PickerConfig pickerConfig;
    @Autowired
    EasyDarwinService easyDarwinService;
    @Autowired
    HttpUtils httpUtils;

    /**
     * Timestamp format with milliseconds and a zone offset such as +08:00 or Z. It is used both
     * for the time argument of httpSend and for time fields inside the request bodies.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /**
     * 注册设备并放入本地缓存
     *
     * @param map 按类型分组的设备
     */
    public void deviceAdd(Map<String, List<DeviceInfoVO>> map) {
        // Map keys are category names, compared below against CategoryType constant names to
        // choose camera streaming and the target cache.
        map.forEach((category, list) -> {
            list.forEach(device -> {
                device.setSerial(pickerConfig.getKey() + "-" + pickerConfig.getRegion() + "_" + category + device.getIp().split("\\.")[3]);
                // A device without a configured name is named by its serial.
                if (device.getName() == null) {
                    device.setName(device.getSerial());
                }
                device.setRegion(pickerConfig.getRegion());
                device.setCategory(category);
                device.setStatus(1);
                if (StringUtils.hasText(device.getLnglat())) {
                    // A "lng,lat" string such as "120.1,30.2" becomes the list [120.1, 30.2]. A
                    // non-numeric part throws here, outside the try below.
                    device.setCenter(Arrays.stream(device.getLnglat().split(",")).map(Double::valueOf).collect(Collectors.toList()));
                }

                try {

                    // The camera stream is started before registration and inside the same try, so
                    // a streaming failure also skips the registration post.
                    if (category.equals(CategoryType.camera.name())) {
                        easyDarwinService.streamStart(device);
                    }

                    log.info("类型" + category + "设备注册中：" + device);
                    HttpResponse response = httpUtils.httpSend(pickerConfig.getDeviceRegister(), "device", "device_add", device.getSerial(), df.format(new Date()), JSONObject.toJSONString(device));
                    log.info("类型" + category + "设备注册结果：" + EntityUtils.toString(response.getEntity(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }

                // Caching runs after the try whatever its outcome, so a device is cached even when
                // registration failed. A second device with the same IP replaces the first.
                if (category.equals(CategoryType.face.name())) {
                    PickerCache.faceDeviceCache.put(device.getIp(), device);
                }
                if (category.equals(CategoryType.vehicle.name())) {
                    PickerCache.vehicleDeviceCache.put(device.getIp(), device);
                }
                if (category.equals(CategoryType.camera.name())) {
                    PickerCache.cameraDeviceCache.put(device.getIp(), device);
                }
                if (category.equals(CategoryType.perimeter.name())) {
                    PickerCache.perimeterDeviceCache.put(device.getIp(), device);
                }

            });
        });
    }

    /**
     * 上传抓拍人脸数据
     *
     * @param dataJson 抓拍数据
     * @param fileBackground  背景图片
     * @param fileFace  人脸图片（可选）
     */
    public void uploadPersonCapture(JSONObject dataJson,String fileBackground,String fileFace) {
        // The event's "ip" must equal the IP key used when deviceAdd cached the face device.
        DeviceInfoVO deviceInfoVO = PickerCache.faceDeviceCache.get(dataJson.getString("ip"));

        String timeCovert = df.format(dataJson.getDate("time"));
        String backgroundUrl = httpUtils.getPhotoUrl(fileBackground);
        PersonCaptureVO vo = new PersonCaptureVO();
        vo.setDeviceSerial(deviceInfoVO.getSerial());
        vo.setDeviceName(deviceInfoVO.getName());
        vo.setCapturedAt(timeCovert);
        vo.setImage(backgroundUrl);
        // 没有人脸图时用背景图代替
        vo.setFace(fileFace==null?backgroundUrl:httpUtils.getPhotoUrl(fileFace));
        vo.setDistrict(pickerConfig.getRegion());
        // The ID type is always "11" and similarity is 0.0, because a raw capture carries no match
        // result.
        vo.setTargetIdType("11");
        vo.setSimilarity(0.0);
        // Only sex values 1 and 2 are copied, so any other value leaves targetGender unset.
        if (dataJson.getInteger("sex") == 1 || dataJson.getInteger("sex") == 2) {
            vo.setTargetGender(dataJson.getInteger("sex"));
        }

        try {
            log.info("人脸抓拍上传到设备管理平台的数据：" + vo);
            HttpResponse response = httpUtils.httpSend(pickerConfig.getPersonCapture(), "data", "person_capture", vo.getDeviceSerial(), timeCovert, JSONObject.toJSONString(vo));
            log.info("人脸抓拍上传结果：" + EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }

    /**
     * 上传车辆卡口数据
     *
     * @param fileBackground 背景图片
     */
    public void uploadVehicleAccess(JSONObject dataJson, String fileBackground) {
        DeviceInfoVO deviceInfoVO = PickerCache.vehicleDeviceCache.get(dataJson.getString("ip"));

        // Vehicle events carry their timestamp in "time"; perimeter alarms use "alarmTime"
        // instead.
        String timeCovert = df.format(dataJson.getDate("time"));
        String backgroundUrl = httpUtils.getPhotoUrl(fileBackground);

        VehicleAccessVO vo = new VehicleAccessVO();
        vo.setDeviceSerial(deviceInfoVO.getSerial());
        vo.setDeviceName(deviceInfoVO.getName());
        // 设备名称含“入口”为入（1），否则为出（2）
        vo.setDirection(deviceInfoVO.getName().contains("入口")?1:2);
        vo.setRecordAt(timeCovert);
        vo.setImage(backgroundUrl);
        vo.setDistrict(pickerConfig.getRegion());
        // The plate number comes straight from the event's "plateNo" field.
        vo.setPlateNum(dataJson.getString("plateNo"));
        try {
            log.info("车辆抓拍上传到设备管理平台的数据：" + vo);
            HttpResponse response = httpUtils.httpSend(pickerConfig.getVehicleAccess(), "data", "vehicle_access", vo.getDeviceSerial(), timeCovert, JSONObject.toJSONString(vo));
            log.info("车辆抓拍上传结果：" + EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }

    /**
     * 上传周界防护报警数据
     *
     * @param dataJson 报警数据
     */
    public void uploadPerimeterAlarm(JSONObject dataJson) {
        DeviceInfoVO deviceInfoVO = PickerCache.perimeterDeviceCache.get(dataJson.getString("ip"));

        String timeCovert = df.format(dataJson.getDate("alarmTime"));

        PerimeterVO vo = new PerimeterVO();
        // A fresh random UUID is made per call, so a resent alarm gets a new id.
        vo.setUuid(UUID.randomUUID().toString());
        vo.setCategory(1);
        vo.setDeviceSerial(deviceInfoVO.getSerial());
        vo.setDeviceName(deviceInfoVO.getName());
        vo.setName(dataJson.getString("sCIDDescribe"));
        // Location and content are both built from the defence-zone number. For example, zone 3
        // with description X gives location "防区3" and content "防区3X".
        vo.setLocation("防区" + dataJson.getString("wDefenceNo"));
        vo.setContent("防区" + dataJson.getString("wDefenceNo") + dataJson.getString("sCIDDescribe"));
        vo.setAlertAt(timeCovert);

        try {
            log.info("周界报警上传到设备管理平台的数据：" + vo);
            HttpResponse response = httpUtils.httpSend(pickerConfig.getAlertTrigger(), "data", "alert_trigger", vo.getDeviceSerial(), timeCovert, JSONObject.toJSONString(vo));
            log.info("周界报警上传结果：" + EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }


}

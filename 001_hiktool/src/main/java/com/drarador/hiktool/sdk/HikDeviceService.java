/*
 * Starts the HCNetSDK and connects the configured devices. initializeDevice initializes the SDK
 * and stops if that fails, then sets the connection timing, creates today's picture folder and
 * registers one FMSGCallBackV31 for alarm messages before any device logs in. It then logs in to
 * every face, vehicle, camera and perimeter device and stores each login handle on its
 * DeviceInfoVO. Face, vehicle and perimeter devices are also armed so that their alarms reach the
 * callback; cameras are only logged in. The PickerCache entry for each IP receives the handle once
 * the device is ready.
 */
package com.drarador.hiktool.sdk;

import com.drarador.hiktool.base.PickerCache;
import com.drarador.hiktool.picker.pojo.DeviceInfoVO;
import com.sun.jna.Pointer;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikDeviceService {
    private static final Logger log = LoggerFactory.getLogger(HikDeviceService.class);

    /**
     * SDK实例
     */
    static HCNetSDK hCNetSDK = HCNetSDK.INSTANCE;
    /**
     * 报警监听回调函数实现
     */
    static FMSGCallBackV31 fMSGCallBack_V31;

    /**
     * The four lists are handled in the order face, vehicle, camera, perimeter, one device at a
     * time. A failed login or arming is logged and the loop moves on to the next device. Every IP
     * in a list needs a matching entry in the corresponding PickerCache map.
     */
    public static void initializeDevice(List<DeviceInfoVO> faceArr, List<DeviceInfoVO> vehicleArr,
                                        List<DeviceInfoVO> cameraArr, List<DeviceInfoVO> perimeterArr) {
        /**
         * <p>初始化 SDK 。</p>
         */
        boolean init = hCNetSDK.NET_DVR_Init();
        // Without an initialized SDK no device can be logged in or armed, so setup stops here.
        if (init) {
            log.info("初始化SDK成功!");
        } else {
            log.error("初始化SDK失败! 错误信息:" + hCNetSDK.NET_DVR_GetLastError());
            return;
        }
        /**
         * <p>设置连接时间与重连时间</p>
         * NET_DVR_SetConnectTime  设置连接超时时间和尝试连接次数
         * NET_DVR_SetReconnect    设定网络异常后重连接功能
         */
        hCNetSDK.NET_DVR_SetConnectTime(2000, 1);
        // Both connection settings are made once here, before any of the logins below.
        hCNetSDK.NET_DVR_SetReconnect(10000, true);
        //若图片路径不存在则创建
        File file = new File("D:/caijiqi/hiktool/images/" + LocalDate.now() + "/");
        // Only today's folder is created here. The callback creates the folder for the date of
        // each capture.
        if (!file.exists()) {
            file.mkdirs();
        }
        /**
         * 定义HCNetSDK回调函数实例
         */
        fMSGCallBack_V31 = new FMSGCallBackV31();
        // No user data is registered, so the pUser given to the callback is null; FMSGCallBackV31
        // does not read it.
        Pointer pUser = null;
        /**
         * 设置回调函数</br>
         * NET_DVR_SetDVRMessageCallBack_V31   报警信息处理
         */
        if (!hCNetSDK.NET_DVR_SetDVRMessageCallBack_V31(fMSGCallBack_V31, pUser)) {
            // A failed registration only logs a warning. Devices are still logged in and armed,
            // but no handler from this code receives their alarms.
            log.warn("设置回调函数失败!");
        } else {
            log.info("设置回调函数成功！");
        }
        // A return inside these lambdas ends only the current device's steps, so one bad device
        // does not stop the others.
        faceArr.forEach(face -> {
            HCNetSDK.NET_DVR_DEVICEINFO_V30 net_dvr_deviceinfo_v30 = new HCNetSDK.NET_DVR_DEVICEINFO_V30();
            // The port is an unsigned 16-bit WORD, so ports above 32767 are passed as their
            // short bit pattern. A non-numeric port still throws.
            int lUserID = hCNetSDK.NET_DVR_Login_V30(face.getIp(), (short) Integer.parseInt(face.getPort()),
                    face.getUsername(), face.getPassword(), net_dvr_deviceinfo_v30);
            if (lUserID < 0) {
                log.warn("人脸抓拍设备登录失败 ip=" + face.getIp() + "错误信息:" + hCNetSDK.NET_DVR_GetLastError());
                return;
            } else {
                log.info("人脸抓拍设备登录成功：ip=" + face.getIp());
                // The handle is set on the list's DeviceInfoVO right after login, even if arming
                // then fails.
                face.setLUserID(lUserID);
            }
            /*
             * 建立布防参数
             */
            HCNetSDK.NET_DVR_SETUPALARM_PARAM struAlarmParam = new HCNetSDK.NET_DVR_SETUPALARM_PARAM();
            // dwSize tells the SDK how large the structure is. write() then copies the fields into
            // native memory so that the SDK reads the values set here.
            struAlarmParam.dwSize = struAlarmParam.size();
            struAlarmParam.byLevel = 1;
            struAlarmParam.byAlarmInfoType = 0x01;
            struAlarmParam.byDeployType = 1;
            struAlarmParam.write();
            /**
             * 建立报警布防
             * NET_DVR_SetupAlarmChan_V41   建立报警上传通道，获取报警等信息
             */
            int lAlarmHandle = hCNetSDK.NET_DVR_SetupAlarmChan_V41(lUserID, struAlarmParam);
            // On failure the login stays open and the cache entry is not updated.
            if (lAlarmHandle == -1) {
                log.warn("人脸抓拍布防失败!");
                return;
            } else {
                log.info("人脸抓拍布防成功：ip=" + face.getIp());
                // The cache entry gets the handle only after arming succeeds, so a face device
                // with a handle in PickerCache is both logged in and armed.
                PickerCache.faceDeviceCache.get(face.getIp()).setLUserID(lUserID);

            }
        });
        // Vehicle devices follow the same login-then-arm steps as face devices and record the
        // handle in vehicleDeviceCache.
        vehicleArr.forEach(vehicle -> {
            HCNetSDK.NET_DVR_DEVICEINFO_V30 net_dvr_deviceinfo_v30 = new HCNetSDK.NET_DVR_DEVICEINFO_V30();
            int lUserID = hCNetSDK.NET_DVR_Login_V30(vehicle.getIp(), (short) Integer.parseInt(vehicle.getPort()),
                    vehicle.getUsername(), vehicle.getPassword(), net_dvr_deviceinfo_v30);
            if (lUserID < 0) {
                log.warn("车辆抓拍设备登录失败 ip=" + vehicle.getIp() + "错误信息:" + hCNetSDK.NET_DVR_GetLastError());
                return;
            } else {
                log.info("车辆抓拍设备登录成功：ip=" + vehicle.getIp());
                vehicle.setLUserID(lUserID);
            }
            /*
             * 建立布防参数
             */
            HCNetSDK.NET_DVR_SETUPALARM_PARAM struAlarmParam = new HCNetSDK.NET_DVR_SETUPALARM_PARAM();
            struAlarmParam.dwSize = struAlarmParam.size();
            struAlarmParam.byLevel = 1;
            struAlarmParam.byAlarmInfoType = 0x01;
            struAlarmParam.byDeployType = 1;
            struAlarmParam.write();
            /**
             * 建立报警布防
             * NET_DVR_SetupAlarmChan_V41   建立报警上传通道，获取报警等信息
             */
            int lAlarmHandle = hCNetSDK.NET_DVR_SetupAlarmChan_V41(lUserID, struAlarmParam);
            if (lAlarmHandle == -1) {
                log.warn("车辆抓拍布防失败!");
                return;
            } else {
                log.info("车辆抓拍布防成功：ip=" + vehicle.getIp());
                PickerCache.vehicleDeviceCache.get(vehicle.getIp()).setLUserID(lUserID);
            }
        });
        // Cameras are logged in but not armed, so they send no alarms to the callback, and their
        // cache entry is updated straight after login.
        cameraArr.forEach(camera -> {
            HCNetSDK.NET_DVR_DEVICEINFO_V30 net_dvr_deviceinfo_v30 = new HCNetSDK.NET_DVR_DEVICEINFO_V30();
            int lUserID = hCNetSDK.NET_DVR_Login_V30(camera.getIp(), (short) Integer.parseInt(camera.getPort()),
                    camera.getUsername(), camera.getPassword(), net_dvr_deviceinfo_v30);
            if (lUserID < 0) {
                log.warn("视频监控设备登录失败 ip=" + camera.getIp() + "错误信息:" + hCNetSDK.NET_DVR_GetLastError());
                return;
            } else {
                log.info("视频监控设备登录成功：ip=" + camera.getIp());
                camera.setLUserID(lUserID);
                PickerCache.cameraDeviceCache.get(camera.getIp()).setLUserID(lUserID);
            }
        });
        // Perimeter devices follow the same login-then-arm steps and record the handle in
        // perimeterDeviceCache.
        perimeterArr.forEach(perimeter -> {
            HCNetSDK.NET_DVR_DEVICEINFO_V30 net_dvr_deviceinfo_v30 = new HCNetSDK.NET_DVR_DEVICEINFO_V30();
            int lUserID = hCNetSDK.NET_DVR_Login_V30(perimeter.getIp(), (short) Integer.parseInt(perimeter.getPort()),
                    perimeter.getUsername(), perimeter.getPassword(), net_dvr_deviceinfo_v30);
            if (lUserID < 0) {
                log.warn("周界防护设备登录失败 ip=" + perimeter.getIp() + "错误信息:" + hCNetSDK.NET_DVR_GetLastError());
                return;
            } else {
                log.info("周界防护设备登录成功：ip=" + perimeter.getIp());
                perimeter.setLUserID(lUserID);
            }
            /*
             * 建立布防参数
             */
            HCNetSDK.NET_DVR_SETUPALARM_PARAM struAlarmParam = new HCNetSDK.NET_DVR_SETUPALARM_PARAM();
            struAlarmParam.dwSize = struAlarmParam.size();
            struAlarmParam.byLevel = 1;
            struAlarmParam.byAlarmInfoType = 0x01;
            struAlarmParam.byDeployType = 1;
            struAlarmParam.write();
            /**
             * 建立报警布防
             * NET_DVR_SetupAlarmChan_V41   建立报警上传通道，获取报警等信息
             */
            int lAlarmHandle = hCNetSDK.NET_DVR_SetupAlarmChan_V41(lUserID, struAlarmParam);
            if (lAlarmHandle == -1) {
                log.warn("周界防护布防失败!");
                return;
            } else {
                log.info("周界防护布防成功：ip=" + perimeter.getIp());
                PickerCache.perimeterDeviceCache.get(perimeter.getIp()).setLUserID(lUserID);
            }
        });
    }
}

/*
 * Runs three scheduled maintenance jobs. Every 30 minutes it gathers the devices from all four
 * PickerCache maps, reads each one's work state through the HCNetSDK using its LUserID, maps it to
 * a status and reports it through HttpUtils to the configured device-status api. Daily just after
 * midnight it creates today's image folder and removes the folder from two weeks back. Every 10
 * minutes it prunes recorded video files older than ten minutes under the transcoder's video
 * folder.
 */
package com.drarador.hiktool.picker;

import com.alibaba.fastjson.JSONObject;
import com.drarador.hiktool.base.HttpUtils;
import com.drarador.hiktool.base.PickerCache;
import com.drarador.hiktool.base.PickerConfig;
import com.drarador.hiktool.picker.pojo.DeviceInfoVO;
import com.drarador.hiktool.sdk.HCNetSDK;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DeviceTask {

    private static final Logger log = LoggerFactory.getLogger(DeviceTask.class);

    static HCNetSDK hCNetSDK = HCNetSDK.INSTANCE;

    /**
     * Formats sentAt with milliseconds and a colon-separated zone offset; the same string is sent
     * as a header and also signed.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    @Autowired
    PickerConfig pickerConfig;

    @Autowired
    HttpUtils httpUtils;


    /**
     * Fires at second 0 of minutes 0 and 30 of every hour.
     */
    @Scheduled(cron = "0 0/30 * * * ?")
    public void syncDeviceStatus() {
        //开始同步设备状态
        log.info("开始同步设备状态！");
        // The four caches are merged as they stand, so a device is queried once for each map entry
        // that holds it.
        List<DeviceInfoVO> list = new ArrayList<>();
        list.addAll(PickerCache.faceDeviceCache.values());
        list.addAll(PickerCache.vehicleDeviceCache.values());
        list.addAll(PickerCache.cameraDeviceCache.values());
        list.addAll(PickerCache.perimeterDeviceCache.values());
        // One struct is reused for every device, so each read overwrites the previous values. A
        // device whose query fails reports nothing, rather than the values left from another one.
        HCNetSDK.NET_DVR_WORKSTATE_V30 netDvrWorkstateV30 = new HCNetSDK.NET_DVR_WORKSTATE_V30();
        list.forEach(device -> {
            if (!hCNetSDK.NET_DVR_GetDVRWorkState_V30(device.getLUserID(), netDvrWorkstateV30)) {
                log.warn("设备" + device.getSerial() + "状态查询失败，错误信息:" + hCNetSDK.NET_DVR_GetLastError());
                return;
            }
            JSONObject data = new JSONObject();
            // SDK states 0 and 1 both report status 1, the second with a CPU-load message; any
            // other value reports 3 with a hardware-fault message.
            if (netDvrWorkstateV30.dwDeviceStatic == 0) {
                data.put("status", 1);
            } else if (netDvrWorkstateV30.dwDeviceStatic == 1) {
                data.put("status", 1);
                data.put("message", "CPU占用率太高,超过85%");
            } else {
                data.put("status", 3);
                data.put("message", "硬件故障");
            }
            try {
                HttpResponse response = httpUtils.httpSend(pickerConfig.getDeviceStatus(), "device", "device_status", device.getSerial(), df.format(new Date()), data.toJSONString());
                log.info("设备" + device.getSerial() + "状态数据上报：" + data + " 上报结果：" + EntityUtils.toString(response.getEntity(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                log.error(e.getMessage());
            }
        });
    }

    /**
     * 创建当天的图片目录，删除2周前的图片目录
     *
     * @throws IOException
     */
    @Scheduled(cron = "5 0 0 * * ? ")
    public void clearImages() throws IOException {
        // Runs daily at 00:00:05; LocalDate prints as yyyy-MM-dd, which names each folder.
        LocalDate day = LocalDate.now();
        File file = new File("D:/caijiqi/hiktool/images/" + day + "/");
        // mkdir makes only the last folder and returns false, without throwing, if it exists or
        // the images folder is missing.
        file.mkdir();
        // Only the folder exactly 14 days back is removed, so a run on the 15th of a month deletes
        // the 1st's folder and leaves any older ones.
        File oldFile = new File("D:/caijiqi/hiktool/images/" + day.plusWeeks(-2L) + "/");
        if (oldFile.exists()) {
            FileUtils.deleteDirectory(oldFile);
        }

    }


    /**
     * 删除十分钟前的视频文件及空目录
     */
    @Scheduled(cron = "0 0/10 * * * ?")
    public void DeleteFileDate() {
        log.info("开始删除10分钟前视频文件！");
        // The cutoff is now minus 600000 ms, i.e. 10 × 60 × 1000.
        Date date = new Date(System.currentTimeMillis() - 10*60*1000);
        File video = new File("D:/caijiqi/easydarwin/video/");
        // Expects the layout video/<device>/<day>/<files>. Empty device and day folders are
        // removed. Files are deleted only if last modified before the cutoff. A folder emptied in
        // this run is removed on a later run. A missing video folder, and plain files where
        // folders are expected, are passed over.
        File[] deviceArr = video.listFiles();
        if (deviceArr == null) {
            return;
        }
        for (int i = 0; i < deviceArr.length; i++) {
            File device = deviceArr[i];
            File[] dayArr = device.listFiles();
            if (dayArr == null) {
                continue;
            }
            if (dayArr.length == 0) {
                device.delete();
            } else {
                for (int j = 0; j < dayArr.length; j++) {
                    File day = dayArr[j];
                    File[] fileArr = day.listFiles();
                    if (fileArr == null) {
                        continue;
                    }
                    if (fileArr.length == 0) {
                        day.delete();
                    } else {
                        log.info("目录：" + day.getPath() + " 开始清理!");
                        for (int k = 0; k < fileArr.length; k++) {
                            File file = fileArr[k];
                            // before is strict, so a file modified exactly at the cutoff survives;
                            // delete results are ignored, and a file still in use is tried again
                            // on the next run.
                            if (new Date(file.lastModified()).before(date)) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
    }
}

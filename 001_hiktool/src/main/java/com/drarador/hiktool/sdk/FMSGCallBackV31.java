/*
 * Receives alarm messages that the HCNetSDK pushes through FMSGCallBack_V31 and turns them into
 * uploads. invoke copies the native alarm buffer into the JNA structure that matches lCommand. It
 * writes any pictures to a per-day folder, fills a JSON object and hands it to PickerService: face
 * captures go to uploadPersonCapture, perimeter alarms to uploadPerimeterAlarm and plate results
 * to uploadVehicleAccess. COMM_ALARM_V30 and all other commands are only logged. Picture names
 * start with the serial that PickerCache holds for the sending IP, so face and vehicle devices
 * must be cached before their alarms arrive.
 */
package com.drarador.hiktool.sdk;

import com.alibaba.fastjson.JSONObject;
import com.drarador.hiktool.base.BeanUtils;
import com.drarador.hiktool.base.PickerCache;
import com.drarador.hiktool.picker.PickerService;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定义报警信息处理回调，回调类型为 FMSGCallBack_V31，实现该回调接口可接收实时上传的报警信息。
 */
public class FMSGCallBackV31 implements HCNetSDK.FMSGCallBack_V31 {
    private static final Logger log = LoggerFactory.getLogger(FMSGCallBackV31.class);
    /**
     * Looked up by name through BeanUtils when the callback object is built, so the registry must
     * already hold a pickerService bean at that point.
     */
    PickerService pickerService = (PickerService) BeanUtils.getBean("pickerService");

    /**
     * 定义如下：
     * boolean (*FMSGCallBack_V31)(
     *      LONG lCommand,
     *      NET_DVR_ALARMER *pAlarmer,
     *      char *pAlarmInfo,
     *      DWORD dwBufLen,
     *      void* pUser);
     * @param: lCommand 设备的报警或者异常消息类型。
     * @param: pAlarmer 相关报警设备信息。
     * @param: pAlarmInfo 报警信息的缓存。
     * @param: dwBufLen 报警信息缓存大小。
     * @param: pUser 用户数据。
     */
    @Override
    public boolean invoke(int lCommand, HCNetSDK.NET_DVR_ALARMER pAlarmer, Pointer pAlarmInfo, int dwBufLen, Pointer pUser) {
        // Both formatters are created on each call because SimpleDateFormat keeps mutable state
        // and is not thread-safe. This one only feeds the log line; the other makes the 14-digit
        // timestamp without separators that goes into picture file names.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        LocalDate day = LocalDate.now();
        // The first capture of a day creates that day's folder.
        new File("D:/caijiqi/hiktool/images/" + day).mkdirs();
        // sDeviceIP is a fixed-size byte array padded with NULs. Splitting at the first NUL with
        // limit 2 keeps the text before it: the bytes "abc\0\0" give ["abc", "\0"]. This IP is the
        // key for the PickerCache lookups below.
        String[] ipArr = new String(pAlarmer.sDeviceIP).split("\0", 2);
        String ip = ipArr[0];
        // Taken once, so the background and face files of one capture carry the same timestamp and
        // can be matched; the JSON time fields use a fresh Date instead.
        Date time = new Date();
        log.info("抓拍设备ip：" + ip + "抓拍时间：" + dateFormat.format(time));
        File fileBackground = null;
        JSONObject dataJson = new JSONObject();
        switch (lCommand) {
            //0x1112 人脸抓拍结果(对应设备消息DVR_FACESNAP_RESULT)
            case HCNetSDK.COMM_FACESNAP_RESULT:
                //人脸抓拍结果信息
                HCNetSDK.NET_VCA_FACESNAP_RESULT netVcaFacesnapResult = new HCNetSDK.NET_VCA_FACESNAP_RESULT();
                // Every branch uses the same copy pattern. write() backs the structure with native
                // memory, the first size() bytes of pAlarmInfo are copied over it, and read()
                // fills the Java fields from that memory. Without read() the fields would keep
                // their Java defaults.
                netVcaFacesnapResult.write();
                Pointer pointerFace = netVcaFacesnapResult.getPointer();
                pointerFace.write(0, pAlarmInfo.getByteArray(0,
                        netVcaFacesnapResult.size()), 0, netVcaFacesnapResult.size());
                netVcaFacesnapResult.read();
                //抓拍图片
                fileBackground = new File("D:/caijiqi/hiktool/images/" + day + "/" +
                        PickerCache.faceDeviceCache.get(ip).getSerial() + "_background_" +
                        format.format(time) + ".jpg");
                // Both a positive length and a non-null buffer are required; otherwise no
                // background file is written, although its path is still passed to the upload
                // below.
                if (netVcaFacesnapResult.dwBackgroundPicLen > 0 && netVcaFacesnapResult.pBuffer2 != null) {
                    try (FileOutputStream os = new FileOutputStream(fileBackground)) {
                        // The picture lies in native memory that the SDK owns, so it is copied
                        // into a heap array of exactly dwBackgroundPicLen bytes before the write.
                        ByteBuffer byteBuffer = netVcaFacesnapResult.pBuffer2.getByteBuffer(0,
                                netVcaFacesnapResult.dwBackgroundPicLen);
                        byte[] bytes = new byte[netVcaFacesnapResult.dwBackgroundPicLen];
                        byteBuffer.rewind();
                        byteBuffer.get(bytes);
                        os.write(bytes);
                        log.info("人脸抓拍图片保存成功！" + fileBackground.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //人脸图片
                File fileFace = new File("D:/caijiqi/hiktool/images/" + day + "/" +
                        PickerCache.faceDeviceCache.get(ip).getSerial() + "_face_" +
                        format.format(time) + ".jpg");
                // This is the same check as for the background picture, and the same condition
                // decides below whether the face path or null is uploaded.
                if (netVcaFacesnapResult.dwFacePicLen > 0 && netVcaFacesnapResult.pBuffer1 != null) {
                    try (FileOutputStream os = new FileOutputStream(fileFace)) {
                        ByteBuffer byteBuffer = netVcaFacesnapResult.pBuffer1.getByteBuffer(0,
                                netVcaFacesnapResult.dwFacePicLen);
                        byte[] bytes = new byte[netVcaFacesnapResult.dwFacePicLen];
                        byteBuffer.rewind();
                        byteBuffer.get(bytes);
                        os.write(bytes);
                        log.info("人脸抓拍图片保存成功！" + fileFace.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                dataJson.put("ip", ip);
                dataJson.put("sex", netVcaFacesnapResult.struFeature.bySex);
                dataJson.put("time", new Date());
                dataJson.put("faceId", netVcaFacesnapResult.dwFacePicID);
                dataJson.put("similarity", netVcaFacesnapResult.dwFaceScore);
                // Without a face picture no face path is passed, so the background URL stands in.
                pickerService.uploadPersonCapture(dataJson, fileBackground.getPath(),
                        netVcaFacesnapResult.dwFacePicLen > 0 && netVcaFacesnapResult.pBuffer1 != null ? fileFace.getPath() : null);
                break;
            //周界防护报警
            case 4391:
                //周界防护报警信息
                HCNetSDK.NET_DVR_CID_ALARM struCIDAlarmInfo = new HCNetSDK.NET_DVR_CID_ALARM();
                struCIDAlarmInfo.write();
                Pointer perimeter = struCIDAlarmInfo.getPointer();
                perimeter.write(0, pAlarmInfo.getByteArray(0, struCIDAlarmInfo.size()),
                        0, struCIDAlarmInfo.size());
                struCIDAlarmInfo.read();
                // getStrTime turns each device time structure into a Date, or into null when the
                // text it builds does not parse.
                Date struTriggerTime = getStrTime(struCIDAlarmInfo.struTriggerTime);
                Date struUploadTime = getStrTime(struCIDAlarmInfo.struUploadTime);
                // Unlike sCIDDescribe, this field is decoded with the platform default charset and
                // is not trimmed.
                String sCIDCode = new String(struCIDAlarmInfo.sCIDCode);
                String sCIDDescribe = byteArrToString(struCIDAlarmInfo.sCIDDescribe);
                int bySubSysNo = struCIDAlarmInfo.bySubSysNo;
                int wDefenceNo = struCIDAlarmInfo.wDefenceNo;

                dataJson.put("alarmTime", struTriggerTime);
                dataJson.put("uploadTime", struUploadTime);
                dataJson.put("sCIDCode", sCIDCode);
                dataJson.put("sCIDDescribe", sCIDDescribe);
                dataJson.put("bySubSysNo", bySubSysNo);
                dataJson.put("wDefenceNo", wDefenceNo);
                dataJson.put("ip", ip);
                pickerService.uploadPerimeterAlarm(dataJson);
                break;
            case HCNetSDK.COMM_ITS_PLATE_RESULT:
                HCNetSDK.NET_ITS_PLATE_RESULT netItsPlateResult = new HCNetSDK.NET_ITS_PLATE_RESULT();
                netItsPlateResult.write();
                Pointer pointerCar = netItsPlateResult.getPointer();
                pointerCar.write(0, pAlarmInfo.getByteArray(0,
                        netItsPlateResult.size()), 0, netItsPlateResult.size());
                netItsPlateResult.read();
                // The serial comes from vehicleDeviceCache, so the sending IP must be registered
                // as a vehicle device.
                fileBackground = new File("D:/caijiqi/hiktool/images/" + day + "/" +
                        PickerCache.vehicleDeviceCache.get(ip).getSerial() + "_background_" +
                        format.format(time) + ".jpg");
                // Every picture entry is checked. Only non-empty entries with byType 1 are
                // written, all to the same file, so when several match, the bytes of the last one
                // remain.
                for (HCNetSDK.NET_ITS_PICTURE_INFO netItsPictureInfo : netItsPlateResult.struPicInfo) {
                    if (netItsPictureInfo.dwDataLen != 0 && netItsPictureInfo.byType==1) {
                        try (FileOutputStream os = new FileOutputStream(fileBackground)) {
                            ByteBuffer byteBuffer = netItsPictureInfo.pBuffer.getByteBuffer(0,
                                    netItsPictureInfo.dwDataLen);
                            byte[] bytes = new byte[netItsPictureInfo.dwDataLen];
                            byteBuffer.rewind();
                            byteBuffer.get(bytes);
                            os.write(bytes);
                            log.info("车辆抓拍图片保存成功！");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Decoding as GBK lets plate text with Chinese characters through, and trim()
                // drops the NUL padding of the fixed-size field.
                String plateNo = byteArrToString(netItsPlateResult.struPlateInfo.sLicense);
                dataJson.put("ip", ip);
                dataJson.put("time", new Date());
                dataJson.put("plateNo", plateNo);
                pickerService.uploadVehicleAccess(dataJson, fileBackground.getPath());
                break;
            // 报警布防信息
            case HCNetSDK.COMM_ALARM_V30:
                // Messages from armed alarm channels are decoded only to log their dwAlarmType;
                // nothing is uploaded.
                HCNetSDK.NET_DVR_ALARMINFO_V30 netDvrAlarminfoV30 = new HCNetSDK.NET_DVR_ALARMINFO_V30();
                netDvrAlarminfoV30.write();
                Pointer pointerAlarm = netDvrAlarminfoV30.getPointer();
                pointerAlarm.write(0, pAlarmInfo.getByteArray(0, netDvrAlarminfoV30.size()),
                        0, netDvrAlarminfoV30.size());
                netDvrAlarminfoV30.read();
                log.info("报警类型：" + netDvrAlarminfoV30.dwAlarmType);
                break;
            default:
                //其他报警
                log.info("其他报警类型！");
                break;
        }
        // true is returned for every command, handled or not, and also after a failed picture
        // write.
        return true;
    }

    /**
     * Decodes a fixed-size SDK text field as GBK. trim() removes leading and trailing characters
     * up to U+0020, which covers NUL padding, so a field of only NULs gives an empty string.
     * Returns null only if the JVM does not support GBK.
     */
    public String byteArrToString(byte[] bytes) {
        try {
            return new String(bytes, "GBK").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds "year-month-day hour:minute:second" from the numeric fields without zero padding, so
     * minute 5 and second 0 give ":5:0". The lenient default parser still accepts single digits. A
     * ParseException is printed and yields null.
     */
    public Date getStrTime(HCNetSDK.NET_DVR_TIME_EX netDvrTimeEx) {
        StringBuffer sb = new StringBuffer();
        sb.append(netDvrTimeEx.wYear)
                .append("-")
                .append(netDvrTimeEx.byMonth)
                .append("-")
                .append(netDvrTimeEx.byDay)
                .append(" ")
                .append(netDvrTimeEx.byHour)
                .append(":")
                .append(netDvrTimeEx.byMinute)
                .append(":")
                .append(netDvrTimeEx.bySecond);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sb.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads dwBufSize bytes from the memory behind buf; the caller must make sure that many bytes
     * can be read there.
     */
    public byte[] Ref2Byte(ByteByReference buf, int dwBufSize) {
        return buf.getPointer().getByteArray(0, dwBufSize);
    }

    /**
     * byte数组转Base64字符串
     */
    public static String byte2Base64StringFun(byte[] b) {
        return Base64.encodeBase64String(b);
    }
}

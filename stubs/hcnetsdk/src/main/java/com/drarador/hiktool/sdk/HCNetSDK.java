/*
 * Declares the constants, structures, alarm callback and calls that the calling code uses, in the
 * shape of the vendor's JNA binding for the native device SDK.
 */
package com.drarador.hiktool.sdk;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * STAND-IN for the device vendor's HCNetSDK binding (a JNA interface over the native SDK), which
 * cannot be had here. It holds only what hiktool uses, written from hiktool's own calls. INSTANCE is
 * HCNetSDKStandIn, a plain device stand-in in Java; the real binding jar replaces this module.
 */
public interface HCNetSDK extends Library {

    /**
     * Here INSTANCE is a plain Java object; the vendor binding instead loads the native SDK
     * library through JNA, so nothing here reaches a device.
     */
    HCNetSDK INSTANCE = new HCNetSDKStandIn();

    int COMM_FACESNAP_RESULT = 0x1112; // 人脸抓拍结果
    int COMM_ITS_PLATE_RESULT = 0x3050; // 车牌识别结果
    int COMM_ALARM_V30 = 0x4000; // 报警信息 V30

    /**
     * These structures list only some of the native fields, so their size and field offsets do not
     * match the native layouts.
     */
    @Structure.FieldOrder({"sDeviceIP"})
    class NET_DVR_ALARMER extends Structure {
        public byte[] sDeviceIP = new byte[128];
    }

    @Structure.FieldOrder({"bySex", "byAgeGroup"})
    class NET_VCA_HUMAN_FEATURE extends Structure {
        public byte bySex; // 1 男 2 女
        public byte byAgeGroup;
    }

    @Structure.FieldOrder({"dwSize", "dwFacePicID", "dwFaceScore", "struFeature", "dwFacePicLen",
            "dwBackgroundPicLen", "pBuffer1", "pBuffer2"})
    class NET_VCA_FACESNAP_RESULT extends Structure {
        public int dwSize;
        public int dwFacePicID;
        public int dwFaceScore;
        public NET_VCA_HUMAN_FEATURE struFeature = new NET_VCA_HUMAN_FEATURE();
        public int dwFacePicLen;
        public int dwBackgroundPicLen;
        public Pointer pBuffer1; // 人脸图
        public Pointer pBuffer2; // 背景图
    }

    @Structure.FieldOrder({"wYear", "byMonth", "byDay", "byHour", "byMinute", "bySecond", "byRes"})
    class NET_DVR_TIME_EX extends Structure {
        public short wYear;
        public byte byMonth;
        public byte byDay;
        public byte byHour;
        public byte byMinute;
        public byte bySecond;
        public byte byRes;
    }

    @Structure.FieldOrder({"dwSize", "sCIDCode", "sCIDDescribe", "struTriggerTime", "struUploadTime",
            "bySubSysNo", "wDefenceNo"})
    class NET_DVR_CID_ALARM extends Structure {
        public int dwSize;
        public byte[] sCIDCode = new byte[8];
        public byte[] sCIDDescribe = new byte[64];
        public NET_DVR_TIME_EX struTriggerTime = new NET_DVR_TIME_EX();
        public NET_DVR_TIME_EX struUploadTime = new NET_DVR_TIME_EX();
        public byte bySubSysNo;
        public short wDefenceNo;
    }

    @Structure.FieldOrder({"sLicense"})
    class NET_DVR_PLATE_INFO extends Structure {
        public byte[] sLicense = new byte[16];
    }

    @Structure.FieldOrder({"dwDataLen", "byType", "pBuffer"})
    class NET_ITS_PICTURE_INFO extends Structure {
        public int dwDataLen;
        public byte byType; // 1 场景图
        public Pointer pBuffer;
    }

    @Structure.FieldOrder({"dwSize", "struPlateInfo", "dwPicNum", "struPicInfo"})
    class NET_ITS_PLATE_RESULT extends Structure {
        public int dwSize;
        public NET_DVR_PLATE_INFO struPlateInfo = new NET_DVR_PLATE_INFO();
        public int dwPicNum;
        public NET_ITS_PICTURE_INFO[] struPicInfo = new NET_ITS_PICTURE_INFO[6];
    }

    @Structure.FieldOrder({"dwAlarmType"})
    class NET_DVR_ALARMINFO_V30 extends Structure {
        public int dwAlarmType;
    }

    @Structure.FieldOrder({"sSerialNumber"})
    class NET_DVR_DEVICEINFO_V30 extends Structure {
        public byte[] sSerialNumber = new byte[48];
    }

    @Structure.FieldOrder({"dwSize", "byLevel", "byAlarmInfoType", "byDeployType"})
    class NET_DVR_SETUPALARM_PARAM extends Structure {
        public int dwSize;
        public byte byLevel;
        public byte byAlarmInfoType;
        public byte byDeployType;
    }

    @Structure.FieldOrder({"dwDeviceStatic"})
    class NET_DVR_WORKSTATE_V30 extends Structure {
        public int dwDeviceStatic; // 0 正常 1 CPU 占用率太高 2 硬件错误
    }

    interface FMSGCallBack_V31 extends Callback {
        boolean invoke(int lCommand, NET_DVR_ALARMER pAlarmer, Pointer pAlarmInfo, int dwBufLen, Pointer pUser);
    }

    boolean NET_DVR_Init();

    boolean NET_DVR_SetConnectTime(int dwWaitTime, int dwTryTimes);

    boolean NET_DVR_SetReconnect(int dwInterval, boolean bEnableRecon);

    boolean NET_DVR_SetDVRMessageCallBack_V31(FMSGCallBack_V31 fMessageCallBack, Pointer pUser);

    int NET_DVR_Login_V30(String sDVRIP, short wDVRPort, String sUserName, String sPassword, NET_DVR_DEVICEINFO_V30 lpDeviceInfo);

    int NET_DVR_GetLastError();

    int NET_DVR_SetupAlarmChan_V41(int lUserID, NET_DVR_SETUPALARM_PARAM lpSetupParam);

    boolean NET_DVR_GetDVRWorkState_V30(int lUserID, NET_DVR_WORKSTATE_V30 lpWorkState);
}

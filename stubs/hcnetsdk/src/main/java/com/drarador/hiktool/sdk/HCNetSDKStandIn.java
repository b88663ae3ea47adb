/*
 * Imitates the device SDK in memory. Logins map ids to IPs, and arming records the IP. The first
 * callback registration starts a daemon thread that turns each file in a folder into an alarm or a
 * work state and then deletes it.
 */
package com.drarador.hiktool.sdk;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the capture devices behind the vendor SDK. Logins and arming are kept in memory.
 * Alarms are pushed by hand: every file "*.alarm" dropped into the folder named by the system
 * property hcnetsdk.alarms (default "alarms" in the working folder) is one alarm, given as
 * properties (ip, command = face | plate | perimeter | v30 | a number, and the fields of that
 * alarm); a file "*.state" (ip, state) sets the work state a device reports. See the README.
 */
public class HCNetSDKStandIn implements HCNetSDK {
    private static final Logger log = LoggerFactory.getLogger(HCNetSDKStandIn.class);
    static final int NET_DVR_PASSWORD_ERROR = 1;
    static final int NET_DVR_USER_NOT_LOGGED_IN = 47;

    private final Map<Integer, String> users = new ConcurrentHashMap<>();
    private final Map<String, Integer> armed = new ConcurrentHashMap<>();
    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private volatile int lastError;
    private volatile FMSGCallBack_V31 callback;
    private Thread poller;

    /**
     * Init, connect time and reconnect ignore their arguments and just return true, whereas the
     * native SDK sets up the library and its connection timing here.
     */
    @Override
    public boolean NET_DVR_Init() {
        return true;
    }

    @Override
    public boolean NET_DVR_SetConnectTime(int dwWaitTime, int dwTryTimes) {
        return true;
    }

    @Override
    public boolean NET_DVR_SetReconnect(int dwInterval, boolean bEnableRecon) {
        return true;
    }

    @Override
    public synchronized boolean NET_DVR_SetDVRMessageCallBack_V31(FMSGCallBack_V31 fMessageCallBack, Pointer pUser) {
        callback = fMessageCallBack;
        if (poller == null) {
            poller = new Thread(this::poll, "hcnetsdk-alarms");
            poller.setDaemon(true);
            poller.start();
        }
        return true;
    }

    @Override
    public int NET_DVR_Login_V30(String sDVRIP, short wDVRPort, String sUserName, String sPassword, NET_DVR_DEVICEINFO_V30 lpDeviceInfo) {
        if (sPassword == null || sPassword.isEmpty()) {
            lastError = NET_DVR_PASSWORD_ERROR;
            return -1;
        }
        int id = nextId.getAndIncrement();
        users.put(id, sDVRIP);
        byte[] serial = ("STANDIN-" + sDVRIP).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, lpDeviceInfo.sSerialNumber, 0, Math.min(serial.length, lpDeviceInfo.sSerialNumber.length));
        lpDeviceInfo.write();
        return id;
    }

    @Override
    public int NET_DVR_GetLastError() {
        return lastError;
    }

    @Override
    public int NET_DVR_SetupAlarmChan_V41(int lUserID, NET_DVR_SETUPALARM_PARAM lpSetupParam) {
        String ip = users.get(lUserID);
        if (ip == null) {
            lastError = NET_DVR_USER_NOT_LOGGED_IN;
            return -1;
        }
        armed.put(ip, lUserID);
        return lUserID;
    }

    @Override
    public boolean NET_DVR_GetDVRWorkState_V30(int lUserID, NET_DVR_WORKSTATE_V30 lpWorkState) {
        String ip = users.get(lUserID);
        if (ip == null) {
            lastError = NET_DVR_USER_NOT_LOGGED_IN;
            return false;
        }
        lpWorkState.dwDeviceStatic = states.getOrDefault(ip, 0);
        lpWorkState.write();
        return true;
    }

    private void poll() {
        File folder = new File(System.getProperty("hcnetsdk.alarms", "alarms"));
        folder.mkdirs();
        log.info("设备模拟：报警文件目录 {}", folder.getAbsolutePath());
        while (true) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".alarm") || name.endsWith(".state"));
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    try {
                        Properties p = new Properties();
                        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
                            p.load(r);
                        }
                        if (f.getName().endsWith(".state")) {
                            states.put(p.getProperty("ip"), Integer.parseInt(p.getProperty("state").trim()));
                        } else {
                            push(p);
                        }
                    } catch (Exception e) {
                        log.error("设备模拟：报警文件 {} 无法处理: {}", f.getName(), e.toString());
                    }
                    f.delete();
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void push(Properties p) throws IOException, ParseException {
        String ip = p.getProperty("ip");
        if (!armed.containsKey(ip) || callback == null) {
            log.warn("设备模拟：设备 {} 未布防，报警丢弃", ip);
            return;
        }
        String command = p.getProperty("command", "").trim();
        Structure info;
        int lCommand;
        switch (command) {
            case "face": {
                lCommand = COMM_FACESNAP_RESULT;
                NET_VCA_FACESNAP_RESULT r = new NET_VCA_FACESNAP_RESULT();
                r.struFeature.bySex = Byte.parseByte(p.getProperty("sex", "0"));
                r.dwFacePicID = Integer.parseInt(p.getProperty("faceId", "0"));
                r.dwFaceScore = Integer.parseInt(p.getProperty("score", "0"));
                r.pBuffer2 = picture(p.getProperty("background"));
                r.dwBackgroundPicLen = length(r.pBuffer2);
                r.pBuffer1 = picture(p.getProperty("face"));
                r.dwFacePicLen = length(r.pBuffer1);
                info = r;
                break;
            }
            case "plate": {
                lCommand = COMM_ITS_PLATE_RESULT;
                NET_ITS_PLATE_RESULT r = new NET_ITS_PLATE_RESULT();
                text(p.getProperty("plate", ""), Charset.forName("GBK"), r.struPlateInfo.sLicense);
                r.dwPicNum = 1;
                r.struPicInfo[0] = new NET_ITS_PICTURE_INFO();
                r.struPicInfo[0].byType = 1;
                r.struPicInfo[0].pBuffer = picture(p.getProperty("picture"));
                r.struPicInfo[0].dwDataLen = length(r.struPicInfo[0].pBuffer);
                info = r;
                break;
            }
            case "perimeter":
            case "4391": {
                lCommand = 4391;
                NET_DVR_CID_ALARM r = new NET_DVR_CID_ALARM();
                text(p.getProperty("code", ""), StandardCharsets.US_ASCII, r.sCIDCode);
                text(p.getProperty("describe", ""), Charset.forName("GBK"), r.sCIDDescribe);
                r.bySubSysNo = Byte.parseByte(p.getProperty("subsystem", "0"));
                r.wDefenceNo = Short.parseShort(p.getProperty("zone", "0"));
                time(p.getProperty("trigger"), r.struTriggerTime);
                time(p.getProperty("upload", p.getProperty("trigger")), r.struUploadTime);
                info = r;
                break;
            }
            case "v30": {
                lCommand = COMM_ALARM_V30;
                NET_DVR_ALARMINFO_V30 r = new NET_DVR_ALARMINFO_V30();
                r.dwAlarmType = Integer.parseInt(p.getProperty("alarmType", "0"));
                info = r;
                break;
            }
            default:
                lCommand = Integer.decode(command);
                info = null;
        }
        Pointer pAlarmInfo;
        int len;
        if (info != null) {
            info.write();
            pAlarmInfo = info.getPointer();
            len = info.size();
        } else {
            Memory empty = new Memory(64);
            empty.clear();
            pAlarmInfo = empty;
            len = (int) empty.size();
        }
        NET_DVR_ALARMER alarmer = new NET_DVR_ALARMER();
        text(ip, StandardCharsets.US_ASCII, alarmer.sDeviceIP);
        alarmer.write();
        log.info("设备模拟：设备 {} 上报报警 {}", ip, lCommand);
        callback.invoke(lCommand, alarmer, pAlarmInfo, len, null);
    }

    private static Memory picture(String path) throws IOException {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(new File(path.trim()).toPath());
        if (bytes.length == 0) {
            return null; // an empty file is no picture (and native memory has no zero size)
        }
        Memory m = new Memory(bytes.length);
        m.write(0, bytes, 0, bytes.length);
        return m;
    }

    private static int length(Pointer p) {
        return p == null ? 0 : (int) ((Memory) p).size();
    }

    private static void text(String s, Charset cs, byte[] field) {
        byte[] b = s.getBytes(cs);
        System.arraycopy(b, 0, field, 0, Math.min(b.length, field.length - 1));
    }

    private static void time(String text, NET_DVR_TIME_EX t) throws ParseException {
        Calendar c = Calendar.getInstance();
        if (text != null) {
            c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim()));
        }
        t.wYear = (short) c.get(Calendar.YEAR);
        t.byMonth = (byte) (c.get(Calendar.MONTH) + 1);
        t.byDay = (byte) c.get(Calendar.DAY_OF_MONTH);
        t.byHour = (byte) c.get(Calendar.HOUR_OF_DAY);
        t.byMinute = (byte) c.get(Calendar.MINUTE);
        t.bySecond = (byte) c.get(Calendar.SECOND);
    }
}

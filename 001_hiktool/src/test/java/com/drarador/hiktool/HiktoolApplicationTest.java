/*
 * Runs the whole service against a local HTTP server that records each signed POST in a queue and
 * checks the one stream-registration GET, then drives the service by writing alarm and state files
 * into its folder. The tests depend on their @Order: startup's six registrations must be read
 * first, and later tests reuse the logins, caches and folders that earlier ones leave behind.
 * next() is the only way the tests read reports, and it also checks each report's signature,
 * timestamp and sender. Tests without @Order run after the ordered ones, and they call the
 * scheduled cleanup methods directly.
 */
package com.drarador.hiktool;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.drarador.hiktool.base.PickerCache;
import com.drarador.hiktool.picker.DeviceTask;
import com.drarador.hiktool.picker.ServiceStarted;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts hiktool from target/run (its working folder in the tests) with a device.json, this test
 * as the device platform and EasyDarwin, and the HCNetSDK stand-in's alarm folder.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
class HiktoolApplicationTest {
    /**
     * Holds every recorded POST in arrival order; next() takes reports from it, and test 5 clears
     * it so leftovers don't reach later tests.
     */
    static final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /** The scheduler may sync the status at any half hour; those reports count only when asked for. */
    static volatile boolean statusWanted;
    /**
     * One server plays both roles: POSTs are platform reports and GETs are stream registrations,
     * because platformAddress points both properties at it.
     */
    static final HttpServer platform;
    /**
     * ISO local date such as yyyy-MM-dd. The folder name keeps the dashes, while url() strips them
     * to eight digits.
     */
    static final String DAY = LocalDate.now().toString();
    /**
     * On a system without drive letters, "D:" is a plain folder in the working directory, which is
     * why the static block deletes new File("D:").
     */
    static final File IMAGES = new File("D:/caijiqi/hiktool/images/" + DAY);

    static {
        // Runs before Spring starts, because platformAddress needs the server's port and the
        // service reads device.json at startup.
        try {
            // Removes what an earlier run left, so folder-creation checks and record counts start
            // from nothing.
            FileUtils.deleteQuietly(new File("D:"));
            FileUtils.deleteQuietly(new File("public"));
            FileUtils.deleteQuietly(new File("alarms"));
            // Six devices in four categories. The second face device has an empty password and
            // stays logged out, the second vehicle has no name, and the camera password holds a
            // space, an ampersand and a hash to test URL encoding.
            write("device.json", "{\"face\":[{\"ip\":\"127.0.0.11\",\"port\":\"8000\",\"username\":\"admin\",\"password\":\"pw\",\"name\":\"东门人脸\",\"lnglat\":\"120.15,30.28\"},"
                    + "{\"ip\":\"127.0.0.12\",\"port\":\"8000\",\"username\":\"admin\",\"password\":\"\"}],"
                    + "\"vehicle\":[{\"ip\":\"127.0.0.21\",\"port\":\"8000\",\"username\":\"admin\",\"password\":\"pw\",\"name\":\"东门入口\"},"
                    + "{\"ip\":\"127.0.0.22\",\"port\":\"8000\",\"username\":\"admin\",\"password\":\"pw\"}],"
                    + "\"camera\":[{\"ip\":\"127.0.0.31\",\"port\":\"8000\",\"username\":\"admin\",\"password\":\"p w&1#\"}],"
                    + "\"perimeter\":[{\"ip\":\"127.0.0.41\",\"port\":\"8000\",\"username\":\"admin\",\"password\":\"pw\"}]}");
            // Port 0 lets the system pick a free port, and backlog 0 means the default.
            platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A POST becomes a record. Any other method passes only if its query decodes to
            // exactly the expected url and customPath pair, and otherwise gets 400.
            platform.createContext("/", ex -> {
                int status = 200;
                if (ex.getRequestMethod().equals("POST")) {
                    String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
                    // The signature is recomputed as HMAC-SHA1 hex over "path|sentAt||body", using
                    // the sentAt header, and is compared with the sign header below.
                    String sign = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, "hiktool-secret")
                            .hmacHex(ex.getRequestURI().getPath() + "|" + ex.getRequestHeaders().getFirst("sentAt") + "||" + body);
                    JSONObject record = JSONObject.parseObject(body);
                    record.put("path", ex.getRequestURI().getPath());
                    record.put("sentAt", ex.getRequestHeaders().getFirst("sentAt"));
                    record.put("signOk", sign.equals(ex.getRequestHeaders().getFirst("sign")));
                    // The client's source port identifies its TCP connection; test 1 uses it to
                    // see that one connection is reused.
                    record.put("port", ex.getRemoteAddress().getPort());
                    // Every path except device_status is always kept.
                    if (statusWanted || !record.getString("path").endsWith("device_status")) {
                        received.add(record);
                    }
                } else if (!URLEncodedUtils.parse(ex.getRequestURI(), StandardCharsets.UTF_8).toString()
                        .equals("[url=rtsp://admin:p w&1#@127.0.0.31:554/Streaming/Channels/101, customPath=hiktool-330100_camera31]")) {
                    status = 400;
                }
                // Length 2 matches the two bytes of "{}".
                ex.sendResponseHeaders(status, 2);
                ex.getResponseBody().write("{}".getBytes());
                ex.close();
            });
            platform.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registered before the context starts. outsideEasyDarwin is never contacted; it only forms
     * the start of the hls URL checked in test 1.
     */
    @DynamicPropertySource
    static void platformAddress(DynamicPropertyRegistry registry) {
        String address = "http://127.0.0.1:" + platform.getAddress().getPort();
        registry.add("host", () -> address);
        registry.add("insideEasyDarwin", () -> address);
        registry.add("outsideEasyDarwin", () -> "http://video.example");
    }

    @Autowired
    DeviceTask deviceTask;
    @Autowired
    ServiceStarted serviceStarted;

    /**
     * Goes through the absolute file because a bare name like "device.json" has a null parent.
     * Existing files are overwritten.
     */
    static void write(String path, String text) throws IOException {
        File f = new File(path);
        f.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Drops an alarm into the stand-in's folder and waits for the record it makes. */
    static JSONObject alarm(String name, String text) throws Exception {
        // The .alarm extension is what the alarm folder watcher is given. The test then waits for
        // the single report it produces.
        write("alarms/" + name + ".alarm", text);
        return next();
    }

    /**
     * Waits up to 10 s per report. A timeout gives null and fails the test, so a missing report
     * never hangs the test.
     */
    static JSONObject next() throws InterruptedException {
        JSONObject record = received.poll(10, TimeUnit.SECONDS);
        assertThat(record).isNotNull();
        assertThat(record.getBoolean("signOk")).isTrue();
        // Accepts only yyyy-MM-ddTHH:mm:ss.SSS followed by Z or an offset like +08:00; seconds
        // without millis fail.
        assertThat(record.getString("sentAt")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}(Z|[+-]\\d\\d:\\d\\d)");
        assertThat(record.getString("sender")).isEqualTo("hiktool");
        return record;
    }

    /**
     * The name depends only on the picture bytes, for example "/file/" + 8 date digits + "/" + 32
     * hex chars + ".jpg", so identical pictures get identical URLs.
     */
    static String url(String text) {
        return "/file/" + DAY.replace("-", "") + "/" + DigestUtils.md5Hex(text) + ".jpg";
    }

    /**
     * Must run first: the six device_add reports are the first POSTs, because status reports are
     * filtered out until test 5.
     */
    @Test
    @Order(1)
    void startRegistersLogsInAndArmsEveryDevice() throws Exception {
        Map<String, JSONObject> added = new HashMap<>();
        Set<Integer> connections = new HashSet<>();
        // Exactly six, one per device in device.json; a report from any other path fails the path
        // check.
        for (int i = 0; i < 6; i++) {
            JSONObject r = next();
            assertThat(r.getString("path")).isEqualTo("/api/device/device_add");
            added.put(r.getString("device"), r.getJSONObject("data"));
            connections.add(r.getInteger("port"));
        }
        assertThat(connections).hasSize(1); // one pooled client, its connection reused
        assertThat(added).containsOnlyKeys("hiktool-330100_face11", "hiktool-330100_face12", "hiktool-330100_vehicle21",
                "hiktool-330100_vehicle22", "hiktool-330100_camera31", "hiktool-330100_perimeter41");
        JSONObject face = added.get("hiktool-330100_face11");
        assertThat(face.getString("name")).isEqualTo("东门人脸");
        assertThat(face.getJSONArray("center").toJavaList(Double.class)).containsExactly(120.15, 30.28);
        assertThat(face.getString("region")).isEqualTo("330100");
        assertThat(face.getString("category")).isEqualTo("face");
        assertThat(face.getInteger("status")).isEqualTo(1);
        // The second vehicle has no name in device.json, so it is registered under its device key.
        assertThat(added.get("hiktool-330100_vehicle22").getString("name")).isEqualTo("hiktool-330100_vehicle22");
        assertThat(added.get("hiktool-330100_camera31").getString("hls"))
                .isEqualTo("http://video.example/record/hiktool-330100_camera31/" + DAY.replace("-", "") + "/out.m3u8");

        // A handle of 0 or more means the login succeeded. The empty-password face device keeps
        // the default -1.
        assertThat(PickerCache.faceDeviceCache.get("127.0.0.11").getLUserID()).isGreaterThanOrEqualTo(0);
        assertThat(PickerCache.faceDeviceCache.get("127.0.0.12").getLUserID()).isEqualTo(-1);
        assertThat(PickerCache.vehicleDeviceCache.get("127.0.0.22").getLUserID()).isGreaterThanOrEqualTo(0);
        assertThat(PickerCache.cameraDeviceCache.get("127.0.0.31").getLUserID()).isGreaterThanOrEqualTo(0);
        assertThat(PickerCache.perimeterDeviceCache.get("127.0.0.41").getLUserID()).isGreaterThanOrEqualTo(0);
        assertThat(IMAGES).isDirectory();
    }

    /**
     * Runs second, so face11 is already logged in and cached.
     */
    @Test
    @Order(2)
    void faceCaptureIsSavedUploadedAndReported() throws Exception {
        write("pics/bg.jpg", "background picture");
        write("pics/face.jpg", "face picture");
        // Deleting today's folder checks that the capture itself recreates it rather than relying
        // on startup.
        FileUtils.deleteDirectory(IMAGES); // the first capture of a day makes its folder
        // Alarm files are key=value lines: ip picks the device, command picks the alarm kind, and
        // the rest are the alarm's fields.
        JSONObject r = alarm("face", "ip=127.0.0.11\ncommand=face\nbackground=pics/bg.jpg\nface=pics/face.jpg\nsex=2\nfaceId=7\nscore=90\n");
        assertThat(r.getString("path")).isEqualTo("/api/data/person_capture");
        assertThat(r.getString("device")).isEqualTo("hiktool-330100_face11");
        JSONObject data = r.getJSONObject("data");
        assertThat(data.getString("image")).isEqualTo(url("background picture"));
        assertThat(data.getString("face")).isEqualTo(url("face picture"));
        assertThat(data.getString("deviceName")).isEqualTo("东门人脸");
        assertThat(data.getInteger("targetGender")).isEqualTo(2);
        assertThat(data.getString("capturedAt")).isEqualTo(r.getString("sentAt"));
        // substring(5) drops "/file", which leaves public/<date digits>/<md5>.jpg, the local copy
        // behind the URL.
        assertThat(new File("public" + url("face picture").substring(5))).hasContent("face picture");
        assertThat(IMAGES.list()).anyMatch(n -> n.startsWith("hiktool-330100_face11_face_"));
        // /proc/self/fd lists this JVM's open descriptors as links, and canonical paths resolve
        // them to files. This check works only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertThat(fd.getCanonicalPath()).doesNotContain(IMAGES.getPath()); // uploaded pictures are closed
        }

        // Without a face picture the background is used for both images, and sex=0 leaves
        // targetGender out of the data.
        data = alarm("face2", "ip=127.0.0.11\ncommand=face\nbackground=pics/bg.jpg\nsex=0\n").getJSONObject("data");
        assertThat(data.getString("face")).isEqualTo(url("background picture"));
        assertThat(data.containsKey("targetGender")).isFalse();
    }

    @Test
    @Order(3)
    void plateReadIsReportedWithItsDirection() throws Exception {
        write("pics/car.jpg", "car picture");
        JSONObject r = alarm("plate", "ip=127.0.0.21\ncommand=plate\nplate=浙A12345\npicture=pics/car.jpg\n");
        assertThat(r.getString("path")).isEqualTo("/api/data/vehicle_access");
        JSONObject data = r.getJSONObject("data");
        assertThat(data.getString("plateNum")).isEqualTo("浙A12345");
        // vehicle21 is expected to report direction 1 and vehicle22 direction 2, in the VO's terms
        // entry and exit.
        assertThat(data.getInteger("direction")).isEqualTo(1);
        assertThat(data.getString("image")).isEqualTo(url("car picture"));
        assertThat(alarm("plate2", "ip=127.0.0.22\ncommand=plate\nplate=沪B1\npicture=pics/car.jpg\n")
                .getJSONObject("data").getInteger("direction")).isEqualTo(2);
    }

    @Test
    @Order(4)
    void perimeterAlarmIsReportedAndOtherAlarmsOnlyLogged() throws Exception {
        // Written without waiting. The empty queue checked at the end shows they sent nothing
        // before the perimeter report.
        write("alarms/a1.alarm", "ip=127.0.0.41\ncommand=v30\nalarmType=3\n");
        write("alarms/a2.alarm", "ip=127.0.0.41\ncommand=0x2000\n");
        // zone=3 becomes location "防区3", content is location plus describe, and name is describe
        // alone.
        JSONObject r = alarm("a3", "ip=127.0.0.41\ncommand=perimeter\nzone=3\ndescribe=周界入侵\ncode=1130\nsubsystem=1\ntrigger=2026-12-17 10:00:00\n");
        assertThat(r.getString("path")).isEqualTo("/api/data/alert_trigger");
        JSONObject data = r.getJSONObject("data");
        assertThat(data.getString("location")).isEqualTo("防区3");
        assertThat(data.getString("content")).isEqualTo("防区3周界入侵");
        assertThat(data.getString("name")).isEqualTo("周界入侵");
        // The trigger time, which has no zone, is read in the local zone and printed with millis
        // and offset. Both alertAt and sentAt must equal it, so this report is stamped with the
        // alarm's time.
        String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-17 10:00:00"));
        assertThat(data.getString("alertAt")).isEqualTo(at);
        assertThat(r.getString("sentAt")).isEqualTo(at);
        assertThat(received).isEmpty();
    }

    @Test
    @Order(5)
    void statusSyncReportsEachCachedDevice() throws Exception {
        // State files set what the next status query returns: state 1 for face11 and state 2 for
        // vehicle21.
        write("alarms/s1.state", "ip=127.0.0.11\nstate=1\n");
        write("alarms/s2.state", "ip=127.0.0.21\nstate=2\n");
        // The service takes the state files in; waiting until the second is gone avoids syncing
        // before it is applied.
        while (new File("alarms/s2.state").exists()) {
            Thread.sleep(100);
        }
        statusWanted = true;
        deviceTask.syncDeviceStatus();
        Map<String, JSONObject> status = new HashMap<>();
        // The map is keyed by device, so an extra scheduled report overwrites an entry instead of
        // counting twice. Five is the six devices minus the logged-out face12.
        while (status.size() < 5) {
            JSONObject r = next();
            assertThat(r.getString("path")).isEqualTo("/api/device/device_status");
            status.put(r.getString("device"), r.getJSONObject("data"));
        }
        assertThat(status.get("hiktool-330100_face11")).containsEntry("status", 1).containsEntry("message", "CPU占用率太高,超过85%");
        assertThat(status.get("hiktool-330100_vehicle21")).containsEntry("status", 3).containsEntry("message", "硬件故障");
        // The camera had no state file, so its report carries status 1 and no message.
        assertThat(status.get("hiktool-330100_camera31")).containsOnlyKeys("status").containsEntry("status", 1);
        assertThat(status).doesNotContainKey("hiktool-330100_face12"); // not logged in: its query fails
        // Reset so later tests neither get nor are left with status reports.
        statusWanted = false;
        received.clear();
    }

    @Test
    @Order(6)
    void aMissingCategoryOnlyWarns(CapturedOutput out) throws Exception {
        // Rewrites device.json with only one perimeter device, so the other three categories are
        // missing.
        write("device.json", "{\"perimeter\":[{\"ip\":\"127.0.0.42\",\"port\":\"40000\",\"username\":\"admin\",\"password\":\"pw\"}]}");
        // Runs the startup routine again. The earlier devices stay cached, so only the new device
        // is expected to report.
        serviceStarted.run(null);
        assertThat(next().getString("device")).isEqualTo("hiktool-330100_perimeter42");
        assertThat(out.getOut()).contains("人脸抓拍设备未配置！", "车辆抓拍设备未配置！", "视频监控设备未配置！", "周界防护布防成功：ip=127.0.0.42");
    }

    @Test
    void imageFoldersAreRolledDaily() throws Exception {
        // A two-week-old day folder that the cleanup is expected to remove.
        File old = new File("D:/caijiqi/hiktool/images/" + LocalDate.now().minusWeeks(2) + "/old.jpg");
        write(old.getPath(), "old");
        FileUtils.deleteDirectory(IMAGES);
        deviceTask.clearImages();
        assertThat(IMAGES).isDirectory();
        assertThat(old.getParentFile()).doesNotExist();
    }

    @Test
    void oldVideoFilesAndEmptyFoldersAreRemoved() throws Exception {
        File video = new File("D:/caijiqi/easydarwin/video");
        write(video + "/dev1/day1/old.ts", "old");
        write(video + "/dev1/day1/new.ts", "new");
        // 11 × 60 × 1000 = 660000 ms, so old.ts looks 11 minutes old; new.ts keeps its current
        // time.
        new File(video, "dev1/day1/old.ts").setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);
        new File(video, "dev2").mkdirs();
        new File(video, "dev3/day1").mkdirs();
        // Plain files sit where day and device folders are expected. Nothing asserts on them, only
        // that the sweep finishes.
        write(video + "/notes.txt", "a plain file");
        write(video + "/dev1/notes.txt", "a plain file");
        deviceTask.DeleteFileDate();
        // Only the aged file goes; the folder stays because new.ts is still in it.
        assertThat(new File(video, "dev1/day1").list()).containsExactly("new.ts");
        assertThat(new File(video, "dev2")).doesNotExist();
        assertThat(new File(video, "dev3/day1")).doesNotExist();
    }
}

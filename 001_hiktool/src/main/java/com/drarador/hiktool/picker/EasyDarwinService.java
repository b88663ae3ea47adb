/*
 * Asks the EasyDarwin transcoding server on the inside network to pull a camera's RTSP stream, and
 * on success stores the outside HLS playback address on the DeviceInfoVO. streamStart changes the
 * passed object in place and returns nothing, so callers read the result from vo.
 */
package com.drarador.hiktool.picker;

import com.drarador.hiktool.base.PickerConfig;
import com.drarador.hiktool.picker.pojo.DeviceInfoVO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EasyDarwinService {
    private static final Logger log = LoggerFactory.getLogger(EasyDarwinService.class);

    @Autowired
    PickerConfig pickerConfig;


    String login() {
        String api = "/api/v1";
        return null;
    }

    void streamStart(DeviceInfoVO vo) throws UnsupportedEncodingException {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String api = "/api/v1/stream/start";
        StringBuffer sb = new StringBuffer();
        // Credentials are embedded in the RTSP URL; port 554 and channel path 101 are fixed for
        // every camera.
        sb.append("rtsp://").append(vo.getUsername()).append(":").append(vo.getPassword()).append("@").append(vo.getIp()).append(":").append(554).append("/Streaming/Channels/101");
        // Both values are URL-encoded, so a password with a space, "&" or "#" arrives whole.
        HttpGet httpGet = new HttpGet(pickerConfig.getInsideEasyDarwin() + api + "?url=" + URLEncoder.encode(sb.toString(), "UTF-8")
                + "&customPath=" + URLEncoder.encode(vo.getSerial(), "UTF-8"));
        // Closing the client releases its connection whatever the answer.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // the request URI carries the device credentials, so only the path and device are logged
            log.info("视频转码请求：" + pickerConfig.getInsideEasyDarwin() + api + " customPath=" + vo.getSerial());
            HttpResponse response = client.execute(httpGet);
            // Only status 200 sets hls; any other status, or an IOException, leaves the old value
            // on vo.
            if(response.getStatusLine().getStatusCode()==200){
                log.info("视频设备拉转推配置成功："+vo.getSerial());
                // For serial A1 this gives <outside>/record/A1/<call day as yyyyMMdd>/out.m3u8;
                // the day is fixed when the stream starts.
                vo.setHls(pickerConfig.getOutsideEasyDarwin() + "/record/" + vo.getSerial() + "/" + df.format(new Date()) + "/out.m3u8");
            }else {
                log.info("视频设备拉转推配置失败！设备ip="+vo.getIp()+"resp="+response);
            }
        } catch (IOException e) {
            // Covers failures of execute and of closing the client; only a fixed message is
            // logged.
            log.error("视频转码服务异常，请联系管理员！");
        }
    }


}

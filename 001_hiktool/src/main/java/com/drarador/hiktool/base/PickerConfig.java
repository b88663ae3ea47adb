/*
 * Binds each field at startup through @Value from the named property, and Lombok's @Data adds the
 * getters; HttpUtils, DeviceTask and EasyDarwinService read them from this injected bean.
 */
package com.drarador.hiktool.base;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 配置类
 */
@Data
@Configuration
public class PickerConfig {
    @Value("${host}")
    private String host;  //平台接口host
    @Value("${key}")
    private String key;  //分配的唯一标识
    @Value("${secret}")
    private String secret;  //签名密钥
    @Value("${person_capture}")
    private String personCapture;  //人脸/感知抓拍
    @Value("${vehicle_access}")
    private String vehicleAccess; //车辆通行
    @Value("${alert_trigger}")
    private String alertTrigger; //报警触发
    @Value("${device_register}")
    private String deviceRegister; //设备注册
    @Value("${device_status}")
    private String deviceStatus; //设备状态
    @Value("${region}")
    private String region; //所属机构
    /**
     * Base URL to which the stream-start api path is appended; outsideEasyDarwin instead prefixes
     * the published HLS address.
     */
    @Value("${insideEasyDarwin}")
    private String insideEasyDarwin; //内网转码服务器地址
    @Value("${outsideEasyDarwin}")
    private String outsideEasyDarwin; //外网转码服务地址


}

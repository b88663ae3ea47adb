/*
 * Lombok-generated bean for one device's settings and registration fields. lUserID starts at -1,
 * the value a device keeps until it logs in.
 */
package com.drarador.hiktool.picker.pojo;

import java.util.List;

import lombok.Data;

/**
 * 设备信息：device.json 中的一项，注册时补充序列号、区域、类型等
 */
@Data
public class DeviceInfoVO {
    private String ip;
    private String port;
    private String username;
    private String password;
    private String name;
    private String lnglat; // "经度,纬度"
    private String serial;
    private String region;
    private String category;
    private Integer status;
    private List<Double> center;
    private String hls; // 视频流地址
    private int lUserID = -1; // SDK 登录句柄
}

/*
 * Lombok-generated bean for one vehicle passage report. Unset fields, including direction, stay
 * null.
 */
package com.drarador.hiktool.picker.pojo;

import lombok.Data;

/**
 * 车辆通行
 */
@Data
public class VehicleAccessVO {
    private String deviceSerial;
    private String deviceName;
    private Integer direction; // 1 入 2 出
    private String recordAt; // 通行时间
    private String image; // 抓拍图片地址
    private String district;
    private String plateNum; // 车牌号
}

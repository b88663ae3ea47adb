/*
 * Lombok-generated bean for one perimeter alarm report. Every field is boxed or a string, so unset
 * ones stay null.
 */
package com.drarador.hiktool.picker.pojo;

import lombok.Data;

/**
 * 周界报警
 */
@Data
public class PerimeterVO {
    private String uuid;
    private Integer category;
    private String deviceSerial;
    private String deviceName;
    private String name; // 报警名称
    private String location; // 防区
    private String content; // 报警内容
    private String alertAt; // 报警时间
}

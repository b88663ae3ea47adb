/*
 * Request body for a face-capture upload, serialized to JSON by PickerService.uploadPersonCapture.
 * Lombok @Data generates its accessors. The @NotNull annotations mark required fields with their
 * messages, but the shown code only builds this object and never runs validation on it.
 */
package com.drarador.hiktool.picker.pojo;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 人脸抓拍
 */
@Data
public class PersonCaptureVO {

    @NotNull(message = "请填写抓拍设备序列号")
    private String deviceSerial;
    @NotNull(message = "请填写抓拍设备名称")
    private String deviceName;

    @NotNull(message = "请填写抓拍照片地址")
    private String image; // 抓拍图片地址
    @NotNull(message = "请填写截取的人脸大图地址")
    private String face; // 人脸抓拍图片地址
    @NotNull(message = "请填写抓拍时间")
    private String capturedAt; // 抓拍时间
    @NotNull(message = "请填写小区的公安编码")
    private String district;
    private Double similarity; // 人脸相似度

    private Integer warn; // 告警等级

    private Integer direction; // 方向

    private String clothColor; // 衣着颜色

    private Integer targetGender; // 人员性别
    private Integer targetAge; // 人员年龄

    private String targetName; // 人员名称
    private String targetIdType;// 证件类型
    private String targetIdCode;// 证件号码
    private String targetImage;// 证件图片地址
}

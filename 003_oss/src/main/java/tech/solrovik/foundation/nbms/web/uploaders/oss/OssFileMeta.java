/*
 * Holds the optional per-upload settings that OssUploader.upload parses with Jackson from the meta
 * JSON bytes. A category becomes the leading key segment, byDate adds a yyyyMMdd folder, and
 * useOriginalName swaps the generated ID for the caller's file name.
 */
package tech.solrovik.foundation.nbms.web.uploaders.oss;

/**
 * 阿里云存储 Java JSON 格式文件描述
 */
@SuppressWarnings("WeakerAccess")
public class OssFileMeta {

    private String category;
    private Integer ttl;
    /**
     * Defaults to false, so JSON that omits byDate gets no date folder; upload also treats an
     * explicit null as false.
     */
    private Boolean byDate = Boolean.FALSE;
    private Boolean useOriginalName = Boolean.FALSE;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getTtl() {
        return ttl;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }

    public Boolean getByDate() {
        return byDate;
    }

    public void setByDate(Boolean byDate) {
        this.byDate = byDate;
    }

    public Boolean getUseOriginalName() {
        return useOriginalName;
    }

    public void setUseOriginalName(Boolean useOriginalName) {
        this.useOriginalName = useOriginalName;
    }
}

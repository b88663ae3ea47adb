/*
 * Jackson bean for the SeaweedFS master's assignment reply. Unknown keys are skipped.
 */
package tech.solrovik.foundation.nbms.web.upload.plugin.seaweed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The master's /dir/assign reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SeaweedAssign {
    /**
     * In SeaweedFS, the file id the upload must use, sent to the volume server at url.
     */
    private String fid;
    private String url;
    private String publicUrl;
    /**
     * How many consecutive file ids the master reserved under this fid.
     */
    private Integer count;
    /**
     * In SeaweedFS, set when the master could not assign; fid is then absent.
     */
    private String error;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}

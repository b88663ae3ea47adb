package tech.solrovik.foundation.nbms.web.upload.plugin.seaweed;

/**
 * Upload meta for SeaweedFS: category is sent as the collection, ttl as the ttl (e.g. "3d").
 */
public class SeaweedFileMeta {
    private String category;
    private String ttl;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }
}

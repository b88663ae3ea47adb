/*
 * Models the JSON a SeaweedFS master returns for a volume lookup: the volume id and the servers
 * that hold it, each with an internal and a public address. Unknown JSON fields are ignored on
 * both classes, so extra keys in the reply do not break parsing.
 */
package tech.solrovik.foundation.nbms.web.upload.plugin.seaweed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The master's /dir/lookup reply: the volume servers that hold a volume.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SeaweedLookup {
    private String volumeId;
    /**
     * Stays null when the reply carries no locations key.
     */
    private List<Location> locations;

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Location {
        private String url;
        private String publicUrl;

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
    }
}

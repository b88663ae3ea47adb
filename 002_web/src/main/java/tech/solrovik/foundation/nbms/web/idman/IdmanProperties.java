/*
 * Holds the settings that Idman reads once, in its constructor. Spring Boot binds keys under the
 * nbms.id prefix through the setters. The defaults give 5 bits for the data-center id, 5 for the
 * node id and 12 for the sequence, with both dc and node set to 1.
 */
package tech.solrovik.foundation.nbms.web.idman;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nbms.id")
public class IdmanProperties
{
    // 数据中心 ID 所占位数
    private int dcBits = 5;
    // 机器 ID 所占位数
    private int nodeBits = 5;
    // 毫秒内自增位
    private int seqBits = 12;
    // 开始时间戳
    private long epoch = 1546272000000L;
    // 数据中心 ID
    private int dc = 1;
    // 机器 ID
    private int node = 1;

    public int getDcBits() {
        return dcBits;
    }

    public void setDcBits(int dcBits) {
        this.dcBits = dcBits;
    }

    public int getNodeBits() {
        return nodeBits;
    }

    public void setNodeBits(int nodeBits) {
        this.nodeBits = nodeBits;
    }

    public int getSeqBits() {
        return seqBits;
    }

    public void setSeqBits(int seqBits) {
        this.seqBits = seqBits;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public int getDc() {
        return dc;
    }

    public void setDc(int dc) {
        this.dc = dc;
    }

    public int getNode() {
        return node;
    }

    public void setNode(int node) {
        this.node = node;
    }

    /**
     * IdmanAutoConfiguration uses this constructor, so the field defaults hold unless binding
     * replaces them through the setters.
     */
    public IdmanProperties() {
    }

    /**
     * These values are not checked here; the dc, node and epoch ranges are enforced only when
     * Idman is constructed from them.
     */
    public IdmanProperties(int dcBits, int nodeBits, int seqBits, long epoch, int dc, int node) {
        this.dcBits = dcBits;
        this.nodeBits = nodeBits;
        this.seqBits = seqBits;
        this.epoch = epoch;
        this.dc = dc;
        this.node = node;
    }
}

/*
 * Generates 64-bit ids by packing the milliseconds since a configured epoch, a data-center id, a
 * worker id and a per-millisecond sequence into one long, with every bit width taken from
 * IdmanProperties. The constructor turns those widths into masks and shifts and checks the default
 * ids and the epoch. Every public getter funnels into the synchronized nextId, where lastTimestamp
 * and sequence are shared by all callers, so calls landing in the same millisecond get increasing
 * sequence numbers. getIdTimestamp reverses the timestamp part of an id.
 */
package tech.solrovik.foundation.nbms.web.idman;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Idman
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    // 机器 ID
    private final long workerId;
    // 数据中心 ID
    private final long datacenterId;
    // 起始的时间戳
    private final long idepoch;
    // 毫秒内序列(12 bits)
    private long sequence;

    // 机器id所占的位数
    private final int workerIdBits;
    // 数据标识id所占的位数
    private final int datacenterIdBits;

    // 支持的最大机器 id，结果是31
    private final int maxWorkerId;
    // 支持的最大数据表示id，结果是31
    private final int maxDatacenterId;

    // 序列在 id 中占的位数
    private final int sequenceBits;

    // 工作机器id向左偏移12位
    private final int workerIdShift;
    // 数据标识id向左偏移17位(12+5)
    private final int datacenterIdShift;
    // 时间戳向左偏移22位(12+5+5)
    private final int timestampLeftShift;
    // 序列掩码 4095
    private final int sequenceMask;
    // 上次生产时间戳
    private long lastTimestamp = -1L;

    /**
     * Widths are read first because the maxima, shifts and mask below are all derived from them.
     * With the default 5/5/12 widths the shifts are 12, 17 and 22, which leaves the upper 42 bits
     * for the timestamp offset.
     */
    public Idman(IdmanProperties prop)
    {
        this.workerIdBits = prop.getNodeBits();
        // ~(-1 << n) yields n low one-bits: -1 << 5 ends in 100000 in binary, and inverting it
        // gives 011111, which is 31.
        this.maxWorkerId = ~(-1 << this.workerIdBits);// 默认值: 31
        this.datacenterIdBits = prop.getDcBits();
        this.maxDatacenterId = ~(-1 << this.datacenterIdBits); // 默认值: 31
        this.sequenceBits = prop.getSeqBits();
        this.workerIdShift = this.sequenceBits;// 默认值: 12
        this.datacenterIdShift = this.sequenceBits + this.workerIdBits;// 默认值: 17(12+5)
        this.timestampLeftShift = this.sequenceBits + this.workerIdBits + this.datacenterIdBits; // 默认值：22(12+5+5)
        this.sequenceMask = ~(-1 << this.sequenceBits); // 默认值：4095
        this.workerId = prop.getNode();
        // An id above the maximum would spill into the neighbouring field when shifted and OR-ed
        // into the id, so it is rejected here.
        if (this.workerId < 0 || this.workerId > this.maxWorkerId) {
            throw new IllegalArgumentException("服务器 id 超过最大值: " + this.workerId + " > " + this.maxWorkerId);
        }
        this.datacenterId = prop.getDc();
        if (this.datacenterId < 0 || this.datacenterId > maxDatacenterId) {
            throw new IllegalArgumentException("数据中心 id 超过最大值: " + this.datacenterId + " > " + this.maxDatacenterId);
        }
        this.idepoch = prop.getEpoch();
        // The epoch must be in the past so that timestamp - idepoch in nextId is positive from the
        // very first id.
        if (this.idepoch >= System.currentTimeMillis()) {
            throw new IllegalArgumentException("起始时间不能是未来的某个时间点");
        }
        this.sequence = 0L;
    }

    public long getId(){return nextId(this.datacenterId, this.workerId);}

    /**
     * Same id as getId, rendered as decimal text through string concatenation.
     */
    public String getIdStr(){return "" + nextId(this.datacenterId, this.workerId);}

    /**
     * The dc and worker overrides are range-checked in nextId against the same widths, and they
     * share the one sequence and lastTimestamp with every other getter.
     */
    public long getIdWithDc(long dc){ return nextId(dc, this.workerId); }

    public long getIdWithWorker(long workerId){ return nextId(this.datacenterId, workerId); }

    public long getIdWithDcAndWorker(long dc, long workerId){ return nextId(dc, workerId); }

    /**
     * 获取下一个序列
     * @param dcId dc id
     * @param workerId work id
     * @return the id
     */
    private synchronized long nextId(long dcId, long workerId) {
        // The public getters accept any long, so overrides are validated here on every call.
        if (dcId < 0 || dcId > maxDatacenterId) {
            throw new IllegalArgumentException("数据中心 id 超过最大值: " + dcId + " > " + this.maxDatacenterId);
        }
        if (workerId < 0 || workerId > this.maxWorkerId) {
            throw new IllegalArgumentException("服务器 id 超过最大值: " + workerId + " > " + this.maxWorkerId);
        }
        long timestamp = this.timeGen();
        // Going ahead with an earlier timestamp could produce ids that were already issued, so
        // generation stops instead of waiting.
        if (timestamp < this.lastTimestamp) {
            // 如果服务器时间有问题(时钟后退) 抛出异常
            throw new IllegalStateException("id 生成失败，时钟发生回退.");
        }
        // Example: if 4095 ids were already made in this millisecond, (4095 + 1) & 4095 is 0, so
        // the call waits for the next millisecond and uses sequence 0 there. On the first call
        // lastTimestamp is -1, so the else branch resets the sequence.
        if (this.lastTimestamp == timestamp) {
            // 如果上次生成时间和当前时间相同,在同一毫秒内
            // 毫秒内序列+1
            this.sequence = (this.sequence + 1) & this.sequenceMask;
            // 毫秒内序列溢出(即 1 毫秒内生成的数超过12位)
            if (this.sequence == 0) {
                // 阻塞到下一个毫秒,获得新的时间戳
                timestamp = this.tilNextMillis(this.lastTimestamp);
            }
        } else {
            // 时间戳改变，序列重置
            this.sequence = 0L;
        }

        // 上次生成 id 的时间戳
        this.lastTimestamp = timestamp;

        // 移位并通过或运算拼到一起组成 64 位的 ID
        return ((timestamp - this.idepoch) << this.timestampLeftShift)          // 时间戳部分
                | (dcId << this.datacenterIdShift)                              // 数据中心部分
                | (workerId << this.workerIdShift)                              // 机器标识部分
                | this.sequence;                                                // 序列号部分
    }

    /**
     * Shifting right drops the sequence, worker and dc bits. With defaults, offset 1000, dc 1,
     * worker 1 and sequence 3 give (1000 << 22) | (1 << 17) | (1 << 12) | 3 = 4194439171, and
     * 4194439171 >> 22 = 1000, so the result is idepoch + 1000.
     */
    public long getIdTimestamp(long id) {
        return this.idepoch + (id >> this.timestampLeftShift);
    }

    /**
     * 阻塞到下一个毫秒，直到获得新的时间戳
     * @param lastTimestamp 上次生成 id 的时间戳
     * @return 当前时间戳
     */
    private long tilNextMillis(long lastTimestamp) {
        // Spins on the clock until it passes lastTimestamp; because nextId calls it while holding
        // the lock, other callers wait as well.
        long timestamp = this.timeGen();
        while (timestamp <= lastTimestamp) {
            timestamp = this.timeGen();
        }
        return timestamp;
    }

    /**
     * 当前时间戳（毫秒）
     * @return t
     */
    private long timeGen() { return System.currentTimeMillis(); }

    /**
     * Builds a JSON-shaped string by concatenation, with the numbers left unquoted.
     */
    @Override
    public String toString() {
        return "{"
                + "\"nodeId\":" + workerId
                + ",\"dcId\":" + datacenterId
                + ",\"epoch\":" + idepoch
                + ",\"lastTimestamp\":" + lastTimestamp
                + ",\"sequence\":" + sequence
                + "}";
    }
}

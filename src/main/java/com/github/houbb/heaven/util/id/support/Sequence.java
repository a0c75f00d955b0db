/*
 * Builds 64-bit time-ordered IDs from a millisecond timestamp, a 5-bit datacenter id, a 5-bit
 * worker id and a 12-bit per-millisecond counter. The no-argument constructor derives both ids
 * from the local MAC address and the JVM process id, while the other constructor checks ids it is
 * given. nextId is synchronized, so sequence and lastTimestamp are guarded by the instance
 * monitor, and it relies on timeGen and tilNextMillis to handle clock regressions and counter
 * overflow.
 */
package com.github.houbb.heaven.util.id.support;

import com.github.houbb.heaven.util.lang.StringUtil;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 序列雪花算法
 *
 * 1）简单说一下，在 id 中间加入 datacenterId 和 workerId 参数
 * 2）增加统一的 sequence 计数，避免重复
 */
@Deprecated
public class Sequence {

    /**
     * 机器id所占的位数
     */
    private final long workerIdBits = 5L;

    /**
     * 数据标识id所占的位数
     */
    private final long datacenterIdBits = 5L;

    /**
     * 支持的最大机器id，结果是31 (这个移位算法可以很快的计算出几位二进制数所能表示的最大十进制数)
     */
    private final long maxWorkerId = -1L ^ (-1L << workerIdBits);

    /**
     * 支持的最大数据标识id，结果是31
     */
    private final long maxDatacenterId = -1L ^ (-1L << datacenterIdBits);

    /**
     * 毫秒内序列(0~4095)
     */
    private long sequence = 0L;

    /**
     * 上次生成ID的时间截
     */
    private long lastTimestamp = -1L;

    /**
     * 数据中心
     */
    private long datacenterId;

    /**
     * 机器标识
     */
    private long workerId;

    /**
     * 构造器，用默认的数据中心id和机器id
     */
    public Sequence() {
        // The datacenter id must be computed first because the worker id is hashed from it.
        this.datacenterId = getDatacenterId(maxDatacenterId);
        this.workerId = getMaxWorkerId(datacenterId, maxWorkerId);
    }
    /**
     * 构造器（自己传入数据中心id和机器id）
     * @param workerId      工作机器ID
     * @param datacenterId  序列号
     */
    public Sequence(long workerId, long datacenterId) {
        // Each id must lie in 0 to 31 so it cannot spill into the neighbouring bit field of the
        // ID.
        if (workerId > maxWorkerId || workerId < 0) {
            throw new RuntimeException(String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
        }
        if (datacenterId > maxDatacenterId || datacenterId < 0) {
            throw new RuntimeException(String.format("datacenter Id can't be greater than %d or less than 0", maxDatacenterId));
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    /**
     * 根据数据中心id和进程id计算机器id
     */
    protected static long getMaxWorkerId(long datacenterId, long maxWorkerId) {
        // The low 16 bits of the combined string's hash are reduced modulo maxWorkerId + 1, giving
        // 0 to 31.
        StringBuilder mpid = new StringBuilder();
        mpid.append(datacenterId);
        // Only the text before '@' is appended, so an empty runtime name leaves just the
        // datacenter id to hash.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        if (StringUtil.isNotEmpty(name)) {
            // GET jvmPId
            mpid.append(name.split("@")[0]);
        }
        // datacenterId + PID 的 hashcode 获取16个低位
        return (mpid.toString().hashCode() & 0xffff) % (maxWorkerId + 1);
    }

    /**
     * <p>
     * 数据标识id部分
     * </p>
     * @param maxDatacenterId 最大数据标识id
     * @return 数据标识
     */
    protected static long getDatacenterId(long maxDatacenterId) {
        long id = 0L;
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            // If no interface owns the local address, the id is 1; an interface without a hardware
            // address leaves it 0.
            if (null == network) {
                id = 1L;
            } else {
                byte[] mac = network.getHardwareAddress();
                if (null != mac) {
                    // The last two MAC bytes form a 16-bit value, shifted right by 6 and folded
                    // into range; bytes 0x12 and 0x34 give 4660, then 72, then 72 % 32 = 8.
                    id = ((0x000000FF & (long) mac[mac.length - 1]) | (0x0000FF00 & (((long) mac[mac.length - 2]) << 8))) >> 6;
                    id = id % (maxDatacenterId + 1);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return id;
    }

    /**
     * 获得下一个ID (该方法是线程安全的)
     * @return SnowflakeId
     */
    public synchronized long nextId() {
        // Layout example: datacenterId 1, workerId 2 and sequence 1 give low 22 bits of (1 << 17)
        // | (2 << 12) | 1 = 139265, with elapsed time since the fixed epoch above them; a new
        // millisecond starts the counter at 1 or 2.
        long timestamp = timeGen();

        // 如果当前时间小于上一次ID生成的时间戳，说明系统时钟回退过
        if (timestamp < lastTimestamp) {
            // 允许的最大时钟回拨毫秒数。
            long backwardMillis = 5L;
            // Only regressions of at most 5 ms are tolerated; for an offset of 3 ms the thread
            // waits 6 ms, releasing the monitor meanwhile, then rereads the clock.
            long offset = lastTimestamp - timestamp;
            if(offset > backwardMillis){
                throw new RuntimeException(
                        String.format("Clock moved backwards.  Refusing to generate id for %d milliseconds", offset));
            }

            // 回拨不超过 5 毫秒，则等待后重新生成
            try {
                // 作为补偿，等待回拨时长的两倍
                wait(offset << 1);

                timestamp = timeGen();
                if (timestamp < lastTimestamp) {
                    throw new RuntimeException(
                            String.format("Clock moved backwards.  Refusing to generate id for %d milliseconds", offset));
                }
            } catch (Exception e) {
                // Interruption and the still-behind check are both rethrown wrapped in a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }

        // 如果是同一时间生成的，则进行毫秒内序列
        if (lastTimestamp == timestamp) {
            // 相同毫秒内，序列号自增，掩码为4095
            sequence = (sequence + 1) & 0xfffL;
            // 毫秒内序列溢出 && 阻塞到下一个毫秒,获得新的时间戳
            // 如果自增产生了进位，则获取一个新的 timeGen。
            if (sequence == 0) {
                // After the counter wraps to 0, the thread spins to a later millisecond and issues
                // sequence 0 there.
                timestamp = tilNextMillis(lastTimestamp);
            }
        }
        // 时间戳改变，毫秒内序列重置
        else {
            // 为保证 id 不重复，选择使用随机生成的方式。
            sequence = ThreadLocalRandom.current().nextLong(1, 3);
        }

        // 上次生成ID的时间截
        lastTimestamp = timestamp;

        // 移位并通过或运算拼到一起组成64位的ID：时间截(相对开始时间截)左移22位，数据标识左移17位，机器id左移12位
        return ((timestamp - 1288834974657L) << 22)
                | (datacenterId << 17)
                | (workerId << 12)
                | sequence;
    }

    /**
     * 阻塞到下一个毫秒，直到获得新的时间戳
     * @param lastTimestamp 上次生成ID的时间截
     * @return 当前时间戳
     */
    protected long tilNextMillis(long lastTimestamp) {
        // Busy-waits until the clock is strictly past lastTimestamp.
        long timestamp = timeGen();
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    /**
     * 返回以毫秒为单位的当前时间
     * @return 当前时间（毫秒）
     */
    protected long timeGen() {
        return System.currentTimeMillis();
    }

}

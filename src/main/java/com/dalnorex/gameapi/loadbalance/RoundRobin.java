/*
 * Hands out URLs from a list in turn, using one shared atomic counter so concurrent callers still
 * step through it in order.
 */
package com.dalnorex.gameapi.loadbalance;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RoundRobin {

    private final AtomicLong atomicLong = new AtomicLong(0);



    public String getReqUrl(List<String> urls) {

        int size = urls.size();
        if (size == 0) {
            return "";
        }
        // 使用AtomicLong的线程安全性，直接对原子长整形变量进行加1
        // 取绝对值避免出现负数下标
        long index = Math.abs(atomicLong.getAndIncrement());
        // With three URLs, counter values 0, 1, 2, 3 pick indexes 0, 1, 2, 0.
        return urls.get((int) (index % size));
    }

}

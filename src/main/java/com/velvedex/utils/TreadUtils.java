/*
 * Shared background pool with 4 core and up to 16 threads. Its threads are daemons named with the
 * "velvedex-pool-" prefix, so they do not keep the JVM running.
 */
package com.velvedex.utils;

import cn.hutool.core.thread.ExecutorBuilder;
import cn.hutool.core.thread.ThreadUtil;

import java.util.concurrent.ExecutorService;

/**
 * 共用线程池
 */
public class TreadUtils {
    private static final ExecutorService POOL = ExecutorBuilder.create().setCorePoolSize(4).setMaxPoolSize(16)
            .setThreadFactory(ThreadUtil.newNamedThreadFactory("velvedex-pool-", true)).build();

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}

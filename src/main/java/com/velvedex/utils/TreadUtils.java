package com.velvedex.utils;

import cn.hutool.core.thread.ThreadUtil;

import java.util.concurrent.ExecutorService;

/**
 * 共用线程池
 */
public class TreadUtils {
    private static final ExecutorService POOL = ThreadUtil.newExecutor(4, 16);

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}

package com.velvedex.core.mp.base;

import com.baomidou.mybatisplus.extension.service.IService;

/**
 * 服务基类
 */
public interface BaseService<T> extends IService<T> {
}

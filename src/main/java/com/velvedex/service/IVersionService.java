package com.velvedex.service;

import com.velvedex.core.mp.base.BaseService;
import com.velvedex.entity.Version;

/**
 * <p>
 * 服务类
 * </p>
 */
public interface IVersionService extends BaseService<Version> {

}

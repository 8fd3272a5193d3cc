package com.velvedex.service.impl;

import com.velvedex.core.mp.base.BaseServiceImpl;
import com.velvedex.entity.Version;
import com.velvedex.mapper.VersionMapper;
import com.velvedex.service.IVersionService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 版本号表 服务实现类
 * </p>
 */
@Service
public class VersionServiceImpl extends BaseServiceImpl<VersionMapper, Version> implements IVersionService {

}

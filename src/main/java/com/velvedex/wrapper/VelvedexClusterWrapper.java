/*
 * Converts a page of cluster entities into a page of cluster view objects by copying each record's
 * same-named properties into a new VelvedexClusterVO with Hutool's BeanUtil.
 */
package com.velvedex.wrapper;

import cn.hutool.core.bean.BeanUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.vo.VelvedexClusterVO;

/**
 * 集群实体转 VO
 */
public class VelvedexClusterWrapper {

    public static VelvedexClusterWrapper build() {
        return new VelvedexClusterWrapper();
    }

    public IPage<VelvedexClusterVO> pageVO(IPage<VelvedexCluster> page) {
        return page.convert(a -> BeanUtil.copyProperties(a, VelvedexClusterVO.class));
    }
}

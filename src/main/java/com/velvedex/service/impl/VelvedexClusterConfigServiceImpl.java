/*
 * Stores configuration rows (property key and value, with type, group, version, owner and cluster
 * id) and serves them to the UI through MyBatis-Plus query wrappers. Rows whose createUserId is -1
 * are the system defaults for a version. Other rows belong to the logged-in user, whose id also
 * goes into clusterCode, and may be tied to one cluster. The read methods group rows into nested
 * maps and option lists. modifyConfigList replaces a user's rows for a version and marks the
 * affected clusters unsynced, and copyDefaultConfig seeds one version's defaults from another.
 */
package com.velvedex.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.velvedex.core.boot.dto.LoginUserInfoDTO;
import com.velvedex.core.boot.jwt.model.Audience;
import com.velvedex.core.boot.utils.JwtTokenUtil;
import com.velvedex.core.mp.base.BaseServiceImpl;
import com.velvedex.dto.ClusterConfigModifyDTO;
import com.velvedex.dto.VelvedexClusterConfigDTO;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.entity.VelvedexClusterConfig;
import com.velvedex.enums.ConfigSynStateEnum;
import com.velvedex.exception.BizException;
import com.velvedex.mapper.VelvedexClusterConfigMapper;
import com.velvedex.service.IVelveDexService;
import com.velvedex.service.IVelvedexClusterConfigService;
import com.velvedex.service.IVelvedexClusterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 集群配置表 服务实现类
 * </p>
 */
@Service
public class VelvedexClusterConfigServiceImpl extends BaseServiceImpl<VelvedexClusterConfigMapper, VelvedexClusterConfig> implements IVelvedexClusterConfigService {

    private static final Logger log = LoggerFactory.getLogger(VelvedexClusterConfigServiceImpl.class);
    /**
     * Passed to JwtTokenUtil to resolve the current login user, whose id is used as both owner id
     * and clusterCode.
     */
    @Autowired
    private Audience audience;
    @Lazy
    @Autowired
    private IVelveDexService velveDexService;

    @Lazy
    @Autowired
    private IVelvedexClusterService iVelvedexClusterService;
    /**
     * A reference to this same service, taken through Spring, so copyDefaultConfig's batch save
     * goes through the bean proxy and not through this.
     */
    @Lazy
    @Autowired
    private IVelvedexClusterConfigService velvedexClusterConfigService;

    @Override
    public List<VelvedexClusterConfig> listConfigByClusterCode(String clusterCode) {
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexClusterConfig::getClusterCode, clusterCode);
        return this.list(queryWrapper);
    }

    @Override
    public Map<String, Object> getClusterConfig(String clusterCode) {
        Map<String, Object> res = new HashMap<>();
        List<VelvedexClusterConfig> clusterConfigList = this.listConfigByClusterCode(clusterCode);
        // Collectors.groupingBy throws NullPointerException on a null key, so every row needs a
        // non-null type, and later a non-null configGroup.
        Map<String, List<VelvedexClusterConfig>> typeConfigMap = clusterConfigList.stream().collect(Collectors.groupingBy(VelvedexClusterConfig::getType));
        typeConfigMap.forEach((k, v) -> {
            Map<String, List<VelvedexClusterConfig>> groupConfigMap = v.stream().collect(Collectors.groupingBy(VelvedexClusterConfig::getConfigGroup));
            Map<String, Object> data = new HashMap<>();
            List<Map> tabList = new ArrayList<>();
            groupConfigMap.forEach((kk, vv) -> {
                // The data key joins type and group: type "catalog" with group "1" gives
                // "catalog1".
                String key = k + kk;
                Map<String, Object> dataMap = this.getProValMap(vv);
                data.put(key, dataMap);
                Map tabMap = new HashMap<>();
                tabMap.put("title", "连接器" + kk);
                tabMap.put("name", kk);
                tabMap.put("configGroup", kk);
                tabList.add(tabMap);
            });
            data.put(k + "Tabs", tabList);
            // The tab index is the number of groups for this type. TabsValue is always "1".
            data.put(k + "TabIndex", groupConfigMap.size());
            data.put(k + "TabsValue", "1");
            res.put(k, data);
        });

        return res;
    }


    @Override
    public List<VelvedexClusterConfig> listSysDefaultConfig(String version) {
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        // -1 as creator marks system default rows. orderNum sets the order of the result.
        queryWrapper.eq(VelvedexClusterConfig::getCreateUserId, -1);
        queryWrapper.eq(VelvedexClusterConfig::getVersion, version);
        queryWrapper.orderByAsc(VelvedexClusterConfig::getOrderNum);

        return this.list(queryWrapper);
    }

    @Override
    public List<VelvedexClusterConfig> listClusterConfig(Integer createUserId, Integer clusterId, String version) {
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexClusterConfig::getVersion, version);
        queryWrapper.eq(VelvedexClusterConfig::getVelvedexClusterId, clusterId);
        queryWrapper.eq(VelvedexClusterConfig::getCreateUserId, createUserId);
        queryWrapper.orderByAsc(VelvedexClusterConfig::getOrderNum);

        return this.list(queryWrapper);
    }

    @Override
    public void delClusterConfig(Integer createUserId, Integer clusterId, String version) {
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexClusterConfig::getVersion, version);
        queryWrapper.eq(VelvedexClusterConfig::getVelvedexClusterId, clusterId);
        queryWrapper.eq(VelvedexClusterConfig::getCreateUserId, createUserId);

        this.remove(queryWrapper);
    }

    @Override
    public List<String> listConfigGroup(Integer createUserId, Integer clusterId, String version) {
        List<VelvedexClusterConfig> configList = this.listClusterConfig(createUserId, clusterId, version);

        // distinct keeps the first occurrence, so groups come out in orderNum order.
        List<String> res = configList.stream().map(a -> a.getConfigGroup()).distinct().collect(Collectors.toList());

        return res;
    }

    @Override
    public List<Map> listSysDefaultConfigOptions(String version) {
        List<Map> res = new ArrayList<>();
        List<VelvedexClusterConfig> configList = this.listSysDefaultConfig(version);

        // Grouped into HashMaps, so the order of labels and options is not fixed.
        Map<String, List<VelvedexClusterConfig>> configNameMap = configList.stream().collect(Collectors.groupingBy(VelvedexClusterConfig::getTypeGroupName));
        configNameMap.forEach((k, v) -> {
            Map optionData = new HashMap();
            optionData.put("label", k);
            // 折叠面板里面的数据
            List<Map> options = new ArrayList<>();
            Map<String, List<VelvedexClusterConfig>> configTypeMap = v.stream().collect(Collectors.groupingBy(VelvedexClusterConfig::getType));
            configTypeMap.forEach((kk, vv) -> {
                Map childOption = new HashMap();
                childOption.put("label", kk);
                // An option's value is the first non-blank typeName in its type group, or the type
                // key itself when none has one.
                VelvedexClusterConfig configTypeName = vv.stream().filter(a -> StringUtils.isNotBlank(a.getTypeName())).findFirst().orElse(null);
                if (configTypeName != null) {
                    childOption.put("value", configTypeName.getTypeName());
                } else {
                    childOption.put("value", kk);
                }
                options.add(childOption);
            });
            optionData.put("options", options);
            res.add(optionData);
        });

        return res;
    }

    @Override
    public void deleteClusterConfig() {
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(audience);
        // The user id is used as the clusterCode, so this removes rows where both the creator and
        // clusterCode equal that id. These are the rows that modifyConfigList writes.
        String clusterCode = loginUserInfoDTO.getId();

        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexClusterConfig::getCreateUserId, loginUserInfoDTO.getId());
        queryWrapper.eq(VelvedexClusterConfig::getClusterCode, clusterCode);

        this.remove(queryWrapper);
    }

    public Map<String, Object> getProValMap(List<VelvedexClusterConfig> clusterConfigList) {
        Map<String, List<VelvedexClusterConfig>> proValMap = clusterConfigList.stream().collect(Collectors.groupingBy(VelvedexClusterConfig::getProKeyName));
        Map<String, Object> dataMap = new HashMap<>();
        proValMap.forEach((k, v) -> {
            // When several rows share a key, only the first one's value is kept.
            VelvedexClusterConfig clusterConfig = v.get(0);
            String proVal = clusterConfig.getProValue();
            dataMap.put(k, proVal);
            // "true" or "false" in any case become Booleans, so "TRUE" gives true. Other values,
            // such as "8080", stay strings.
            if ("true".equalsIgnoreCase(proVal) || "false".equalsIgnoreCase(proVal)) {
                boolean b = Boolean.valueOf(proVal);
                dataMap.put(k, b);
            }
        });

        return dataMap;
    }

    /**
     * 修改配置文件
     *
     * @param dto
     * @return
     */
    private List<VelvedexClusterConfig> updateOrDelConfig(VelvedexClusterConfigDTO dto) {
        // 集群id 为-1 默认 不为-1 集群配置
        Integer clusterId = dto.getVelvedexClusterId();
        // 更新
        VelvedexClusterConfig obj = this.getById(dto.getId());
        // 等于-1 表示修改默认配置，更新所有相同的配置项
        List<VelvedexClusterConfig> list = new ArrayList<>();
        // Unboxing throws NullPointerException if the DTO has no cluster id. With -1, every row
        // sharing the stored row's clusterCode, key and version gets the new value, description
        // and path. Otherwise only the row with the DTO's id changes. Changes are returned, not
        // saved.
        if (clusterId == -1) {
            String clusterCode = obj.getClusterCode();
            String version = obj.getVersion();
            LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(VelvedexClusterConfig::getClusterCode, clusterCode);
            queryWrapper.eq(VelvedexClusterConfig::getProKeyName, dto.getProKeyName());
            queryWrapper.eq(VelvedexClusterConfig::getVersion, version);
            list = this.list(queryWrapper);
            list.forEach(item -> {
                item.setProValue(dto.getProValue());
                item.setDescStr(dto.getDescStr());
                item.setFilePath(dto.getFilePath());
            });
        } else {
            obj.setProValue(dto.getProValue());
            obj.setDescStr(dto.getDescStr());
            obj.setFilePath(dto.getFilePath());
            list.add(obj);
        }
        return list;
    }

    @Override
    public void modifyConfigList(ClusterConfigModifyDTO clusterConfigModifyDTO) {
        Integer clusterId = clusterConfigModifyDTO.getClusterId();
        // 获取当前登录用户信息
        LoginUserInfoDTO userInfoDTO = JwtTokenUtil.getCurrentLoginUser(audience);
        List<VelvedexClusterConfigDTO> configList = clusterConfigModifyDTO.getConfigList();
        // Needs an entry named discovery.uri in any case. Without one, get() throws
        // NoSuchElementException, and a null key name throws NullPointerException.
        VelvedexClusterConfigDTO discoveryUrl = configList.stream().filter(a -> a.getProKeyName().equalsIgnoreCase("discovery.uri")).findFirst().get();
        String proVal = discoveryUrl.getProValue();
        if (proVal.contains("127.0.0.1")) {
            throw new BizException("discovery.uri 不能为:" + proVal);
        }
        // The id is cleared so saveBatch inserts new rows. The cluster id copied from the DTO is
        // kept, and these rows are stored only in the default branch.
        List<VelvedexClusterConfig> saveList = configList.stream().map(a -> {
            VelvedexClusterConfig config = new VelvedexClusterConfig();
            BeanUtil.copyProperties(a, config);
            config.setId(null);
            config.setClusterCode(userInfoDTO.getId());
            config.setCreateUserId(Integer.valueOf(userInfoDTO.getId()));
            return config;
        }).collect(Collectors.toList());

        // 需要保存的配置
        List<VelvedexClusterConfig> allConfigList = new ArrayList<>();
        // 需要执行的集群
        List<VelvedexCluster> clusterList = new ArrayList<>();
        // Builds the filter for the rows that get replaced: all of the user's rows for this
        // version, narrowed to one cluster when an id is given.
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(VelvedexClusterConfig::getCreateUserId, userInfoDTO.getId());
        queryWrapper.eq(VelvedexClusterConfig::getVersion, clusterConfigModifyDTO.getVersion());
        if (clusterId != -1) {
            queryWrapper.eq(VelvedexClusterConfig::getVelvedexClusterId, clusterId);

            // 节点绑定集群则绑定集群进行同步
            VelvedexCluster velvedexCluster = iVelvedexClusterService.getById(clusterId);
            clusterList.add(velvedexCluster);
        } else {
            // 系统默认配置
            allConfigList.addAll(saveList);
            // In the default branch, the rows as sent are saved, plus one copy for each of the
            // user's clusters.
            clusterList = iVelvedexClusterService.listCurrentUserCluster();
        }
        // Each cluster gets its own copy carrying its id and is marked UN_SYN. Example: 3 entries,
        // 2 clusters and -1 give 3 + 6 = 9 inserted rows.
        clusterList.forEach(a -> {
            List<VelvedexClusterConfig> nodeSaveList = configList.stream().map(b -> {
                VelvedexClusterConfig config = new VelvedexClusterConfig();
                BeanUtil.copyProperties(b, config);
                config.setId(null);
                config.setCreateUserId(Integer.valueOf(userInfoDTO.getId()));
                config.setVelvedexClusterId(a.getId());
                config.setClusterCode(userInfoDTO.getId());
                return config;
            }).collect(Collectors.toList());

            allConfigList.addAll(nodeSaveList);
            a.setConfigSynState(ConfigSynStateEnum.UN_SYN.getType());
        });
        // Clusters are saved first, then the old rows are removed, then the new ones are inserted.
        // The delete runs before the insert, so the fresh rows are never matched by it.
        iVelvedexClusterService.saveOrUpdateBatch(clusterList);
        this.remove(queryWrapper);
        this.saveBatch(allConfigList);
    }

    @Override
    public List<String> listDiscoveryUri(String clusterCode, String version) {
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        // clusterCode and createUserId are both compared to the same string, which matches the
        // rows written by modifyConfigList, where both hold the user id.
        queryWrapper.eq(VelvedexClusterConfig::getClusterCode, clusterCode);
        queryWrapper.eq(VelvedexClusterConfig::getCreateUserId, clusterCode);
        queryWrapper.eq(VelvedexClusterConfig::getVersion, version);
        queryWrapper.eq(VelvedexClusterConfig::getProKeyName, "discovery.uri");
        List<VelvedexClusterConfig> configList = this.list(queryWrapper);

        List<String> discoveryUri = configList.stream().map(a -> a.getProValue()).distinct().collect(Collectors.toList());

        return discoveryUri;
    }

    @Override
    public List<String> listDiscoveryUri(Integer nodeId, String version) {
        LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
        // Filters only by cluster id, version and key, with no owner filter. Duplicate values are
        // collapsed.
        queryWrapper.eq(VelvedexClusterConfig::getVelvedexClusterId, nodeId);
        queryWrapper.eq(VelvedexClusterConfig::getVersion, version);
        queryWrapper.eq(VelvedexClusterConfig::getProKeyName, "discovery.uri");

        List<VelvedexClusterConfig> configList = this.list(queryWrapper);

        List<String> discoveryUri = configList.stream().map(a -> a.getProValue()).distinct().collect(Collectors.toList());

        return discoveryUri;
    }

    @Override
    public void copyDefaultConfig(String fromVersion, String toVersion) {
        // Throws NullPointerException when fromVersion is null.
        if (fromVersion.equals(toVersion)) {
            throw new BizException("两个版本不能一致");
        }
        QueryWrapper<VelvedexClusterConfig> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("version", toVersion);
        queryWrapper.eq("create_user_id", -1);
        //如果不存在该版本默认配置，直接把来源版本copy 一份
        if (baseMapper.selectCount(queryWrapper).intValue() == 0) {
            QueryWrapper<VelvedexClusterConfig> wrapper = new QueryWrapper<>();
            wrapper.eq("version", fromVersion);
            wrapper.eq("create_user_id", -1);
            List<VelvedexClusterConfig> velvedexClusterConfigs = baseMapper.selectList(wrapper);
            velvedexClusterConfigs.stream().forEach(i -> {
                // Clearing the id makes the rows new inserts under the target version, with
                // createTime set to the current time as a string.
                i.setId(null);
                i.setVersion(toVersion);
                i.setCreateTime(DateUtil.date().toString());
            });
            velvedexClusterConfigService.saveBatch(velvedexClusterConfigs);
        }
    }
}

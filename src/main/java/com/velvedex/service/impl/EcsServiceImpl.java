/*
 * Manages a user's hosts (Ecs rows). Hosts are imported from an uploaded spreadsheet or a form,
 * checked with LinuxShellUtils.ping, and stored with the password passed through Md5Utils.toAes;
 * they are also listed, paged, inspected and deleted together with linked cluster nodes. Host
 * metrics come from LinuxShellUtils.getOsInfo over SSH and live in Spring caches: cacheOsInfo
 * writes the latest snapshot under "ecsCache_<id>" and appends a timestamped copy to a per-host
 * history list, while getHostNetRate stores network-rate samples grouped by hour. The scheduled
 * jobs cacheAllEcsInfo and cacheNetRate refresh these caches for all hosts. getOsInfoFromCache,
 * one, selectEcsPage and getHostItem read them back. getCacheKey supplies the 13 sample timestamps
 * that both chart methods evaluate.
 */
package com.velvedex.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.ssh.JschSessionPool;
import cn.hutool.extra.ssh.JschUtil;
import cn.hutool.http.HttpUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jcraft.jsch.Session;
import com.velvedex.core.boot.config.FileConfig;
import com.velvedex.core.boot.dto.LoginUserInfoDTO;
import com.velvedex.core.boot.jwt.model.Audience;
import com.velvedex.core.boot.utils.Constant;
import com.velvedex.core.boot.utils.FileUploadUtils;
import com.velvedex.core.boot.utils.JwtTokenUtil;
import com.velvedex.core.dto.SshUserDTO;
import com.velvedex.core.mp.base.BaseServiceImpl;
import com.velvedex.core.tool.ExcelUtil;
import com.velvedex.core.tool.Md5Utils;
import com.velvedex.core.tool.utils.DateUtil;
import com.velvedex.core.vo.ExcelColumnVo;
import com.velvedex.dto.ClusterEchartDTO;
import com.velvedex.dto.EchartTimeDTO;
import com.velvedex.dto.EcsDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.entity.VelvedexClusterConfig;
import com.velvedex.enums.NodeTypeEnum;
import com.velvedex.exception.BizException;
import com.velvedex.mapper.EcsMapper;
import com.velvedex.mapper.VelvedexClusterConfigMapper;
import com.velvedex.mapper.VelvedexClusterMapper;
import com.velvedex.qo.DiskQo;
import com.velvedex.qo.EcsQO;
import com.velvedex.qo.LogFileQO;
import com.velvedex.service.IEcsService;
import com.velvedex.service.IVelvedexClusterService;
import com.velvedex.utils.LinuxShellUtils;
import com.velvedex.utils.TreadUtils;
import com.velvedex.vo.ClusterStateVO;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service whose default cache name is "ecsCache"; the methods below use no cache
 * annotations and reach every cache by name through cacheManager.
 */
@Service
@CacheConfig(cacheNames = "ecsCache")
public class EcsServiceImpl extends BaseServiceImpl<EcsMapper, Ecs> implements IEcsService {

    private static final Logger log = LoggerFactory.getLogger(EcsServiceImpl.class);

    /**
     * JWT settings handed to JwtTokenUtil.getCurrentLoginUser to resolve the caller; the per-user
     * queries below filter on that user's id taken from the result.
     */
    @Autowired
    private Audience audience;

    @Resource
    private VelvedexClusterMapper velvedexClusterMapper;

    @Resource
    private VelvedexClusterConfigMapper velvedexClusterConfigMapper;

    /**
     * Lazy injection supplies a proxy that resolves the real bean on first use, so these cluster
     * services need not be ready when this service is created; they provide node lookup, deploy
     * paths, removal and kbToGb conversion.
     */
    @Lazy
    @Autowired
    private IVelvedexClusterService velvedexClusterService;

    @Lazy
    @Autowired
    private VelvedexClusterServiceImpl velvedexClusterServiceImpl;

    @Lazy
    @Autowired
    private VelveDexServiceImpl velveDexServiceImpl;

    /**
     * Source of all caches used here: "ecsCache", the chart history cache, the net-rate cache, the
     * node log cache and "clusterCache".
     */
    @Resource
    private CacheManager cacheManager;

    /**
     * Directory where uploaded spreadsheets are saved before ExcelUtil reads them.
     */
    @Value("${velvedex.fileDir}")
    private String fileDir;

    /**
     * Imports hosts from an optional spreadsheet and an optional single form entry. It returns a
     * map from a Chinese message to the IPs concerned; an empty map means every supplied host was
     * stored. A row with a blank required field goes to invalidHosts, and an IP the user already
     * owns goes to duplicateHosts. A host whose ping throws goes to failedHosts and is not
     * inserted. The LinkedHashMap keeps the messages in failed, invalid, duplicate order.
     */
    @Override
    public Map uploadAndAdd(MultipartFile file, EcsDTO ecsDTO) throws Exception {
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(this.audience);
        Map<String, List<String>> exceptionMap = new LinkedHashMap<>();
        ArrayList<String> failedHosts = new ArrayList<>();
        ArrayList<String> invalidHosts = new ArrayList<>();
        ArrayList<String> duplicateHosts = new ArrayList<>();

        if(file!= null){
            // The upload is written under fileDir first because ExcelUtil.readExcel works on a
            // File.
            File uploadFile = FileUploadUtils.getUploadFile(file, fileDir);
            // Each entry maps a header text in the sheet to an Ecs property; a column whose header
            // is not listed here is not read.
            List<ExcelColumnVo> vos = new ArrayList<>();
            vos.add(new ExcelColumnVo("主机名",  "name"));
            vos.add(new ExcelColumnVo("账号",  "userName"));
            vos.add(new ExcelColumnVo("密码", "passWord"));
            vos.add(new ExcelColumnVo("端口", "port"));
            vos.add(new ExcelColumnVo("管理IP", "ip"));
            vos.add(new ExcelColumnVo("业务IP",  "serviceIp"));
            List<Ecs> ecss = ExcelUtil.readExcel(uploadFile, vos, Ecs.class);
            // The user's existing hosts are loaded once, and accepted rows are appended to this
            // list below, so a repeated IP within the same sheet is also treated as a duplicate.
            QueryWrapper<Ecs> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("create_user_id", loginUserInfoDTO.getId());
            List<Ecs> listEcs = baseMapper.selectList(queryWrapper);
            for (int i = 0 ; i < ecss.size(); i++) {
                // The port defaults to 22 before validation, so an empty port cell never makes a
                // row invalid.
                if(ecss.get(i).getPort() == null){
                    ecss.get(i).setPort(22);
                }
                if (StrUtil.isBlank(ecss.get(i).getName()) || StrUtil.isBlank(ecss.get(i).getUserName()) ||
                        StrUtil.isBlank(ecss.get(i).getPassWord()) || StrUtil.isBlank(ecss.get(i).getIp()) || StrUtil.isBlank(ecss.get(i).getServiceIp())) {
                    // The IP is recorded even when it is the blank field, so this list can hold
                    // null or empty entries.
                    invalidHosts.add(ecss.get(i).getIp());
                } else {
                    // Copy of i so the lambdas below capture an effectively final index.
                    int finalI = i;
                    long count = listEcs.stream().filter(item -> item.getIp().equals(ecss.get(finalI).getIp())).count();
                    if(count==0){
                        // Added before the ping, so a later row with the same IP is reported as a
                        // duplicate even when this one fails to connect.
                        listEcs.add(ecss.get(finalI));
                        try {
                            // ping signals an unreachable host only by throwing; the exception
                            // itself is discarded.
                            LinuxShellUtils.ping(ecss.get(finalI).getIp(),ecss.get(finalI).getPort());
                        }catch (Exception e){
                            failedHosts.add(ecss.get(finalI).getIp());
                        }
                        ecss.get(finalI).setCreateUserId(Integer.valueOf(loginUserInfoDTO.getId()));
                        // The password is kept in the form produced by Md5Utils.toAes; other
                        // methods call Md5Utils.decrypt to get the plain text back for SSH.
                        ecss.get(finalI).setPassWord(Md5Utils.toAes(ecss.get(finalI).getPassWord()));
                        // A row is inserted only when its own IP is not among the failed hosts.
                        // The size check skips the scan when nothing has failed; e.g. with
                        // failedHosts holding host A and this row being host B, count1 is 0 and B
                        // is inserted.
                        if(failedHosts.size()==0){
                            baseMapper.insert(ecss.get(finalI));
                        }else{
                            long count1 = failedHosts.stream().filter(item -> item.equals(ecss.get(finalI).getIp())).count();
                            if(count1==0){
                                baseMapper.insert(ecss.get(finalI));
                            }
                        }
                    }else{
                        // The IP was already in the user's rows or earlier in this sheet, so the
                        // row is skipped.
                        duplicateHosts.add(ecss.get(finalI).getIp());
                    }
                }
            }
        }
        // The form entry is used only when all five text fields are filled. A partly filled form
        // is reported as invalid, and a completely blank one is ignored, which lets a
        // spreadsheet-only upload pass without an error.
        if (StrUtil.isNotBlank(ecsDTO.getName()) && StrUtil.isNotBlank(ecsDTO.getIp()) &&
                StrUtil.isNotBlank(ecsDTO.getServiceIp()) && StrUtil.isNotBlank(ecsDTO.getPassWord()) &&
                StrUtil.isNotBlank(ecsDTO.getUserName())){
            QueryWrapper<Ecs> wrapper = new QueryWrapper<>();
            // The duplicate check for the form entry queries the database, so an IP inserted from
            // the spreadsheet earlier in this same call is found here as well.
            wrapper.eq("ip",ecsDTO.getIp());
            wrapper.eq("create_user_id",loginUserInfoDTO.getId());
            Ecs ecs = baseMapper.selectOne(wrapper);
            if(ObjectUtil.isEmpty(ecs)){
                // Same default port of 22 as for spreadsheet rows.
                if(ecsDTO.getPort() == null){
                    ecsDTO.setPort(22);
                }
                try {
                    LinuxShellUtils.ping(ecsDTO.getIp(),ecsDTO.getPort());
                }catch (Exception e){
                    failedHosts.add(ecsDTO.getIp());
                }
                // failedHosts may already hold spreadsheet IPs, so contains checks this IP
                // specifically rather than the list size.
                if(!failedHosts.contains(ecsDTO.getIp())) {
                    Ecs ecs1 = new Ecs();
                    ecs1.setName(ecsDTO.getName());
                    ecs1.setIp(ecsDTO.getIp());
                    ecs1.setServiceIp(ecsDTO.getServiceIp());
                    ecs1.setUserName(ecsDTO.getUserName());
                    ecs1.setPassWord(Md5Utils.toAes(ecsDTO.getPassWord()));
                    ecs1.setPort(ecsDTO.getPort());
                    ecs1.setCreateUserId(Integer.valueOf(loginUserInfoDTO.getId()));
                    baseMapper.insert(ecs1);
                }
            }else{
                duplicateHosts.add(ecsDTO.getIp());
            }
        }else if (!StrUtil.isAllBlank(ecsDTO.getName(), ecsDTO.getIp(), ecsDTO.getServiceIp(), ecsDTO.getPassWord(), ecsDTO.getUserName())){
            invalidHosts.add(ecsDTO.getIp());
        }

        // Each message key is added only when its list is non-empty.
        if (CollUtil.isNotEmpty(failedHosts)) {
            exceptionMap.put("以下主机连接失败", failedHosts);
        }
        if (CollUtil.isNotEmpty(invalidHosts)) {
            exceptionMap.put("账号、密码、管理IP、业务IP不能为空", invalidHosts);
        }
        if (CollUtil.isNotEmpty(duplicateHosts)) {
            exceptionMap.put("以下主机重复添加", duplicateHosts);
        }
        return exceptionMap;
    }

    /**
     * Validates and saves a list of host DTOs for the current user. Rows whose IP the user already
     * owns are updated and the rest are inserted. If any entry lacks a required field, the method
     * returns the error map and saves nothing. The background default-user setup below has already
     * been started for the valid entries by then.
     */
    @Override
    public Map add(List<EcsDTO> ecsDTOs) {
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(this.audience);
        Map<String, List<String>> exceptionMap = new LinkedHashMap<>();
        ArrayList<String> emptys = new ArrayList<>();
        LambdaQueryWrapper<Ecs> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Ecs::getCreateUserId,loginUserInfoDTO.getId());
        // The user's existing hosts, used at the end to turn a matching IP into an update of that
        // row.
        List<Ecs> ecsList = baseMapper.selectList(wrapper);
        List<Ecs> list = new ArrayList<>();
        ecsDTOs.stream().forEach(ecsDTO -> {
            if (StrUtil.isNotBlank(ecsDTO.getName()) && StrUtil.isNotBlank(ecsDTO.getIp()) &&
                    StrUtil.isNotBlank(ecsDTO.getServiceIp()) && StrUtil.isNotBlank(ecsDTO.getPassWord()) &&
                    StrUtil.isNotBlank(ecsDTO.getUserName())){
                Ecs ecs = new Ecs();
                ecs.setName(ecsDTO.getName());
                ecs.setIp(ecsDTO.getIp());
                ecs.setServiceIp(ecsDTO.getServiceIp());
                ecs.setUserName(ecsDTO.getUserName());
                // An encryption failure is only logged; the entity keeps no password set and is
                // still added to the list.
                try {
                    ecs.setPassWord(Md5Utils.toAes(ecsDTO.getPassWord()));
                }catch (Exception e){
                    log.error("ecs :{} set password  err:{}",ecs.getIp(),e.getMessage());
                }

                // The port is copied as given; no default of 22 is applied here.
                ecs.setPort(ecsDTO.getPort());
                ecs.setCreateUserId(Integer.valueOf(loginUserInfoDTO.getId()));
                list.add(ecs);

            }else{
                emptys.add(ecsDTO.getIp());
            }
        });
        if (CollUtil.isNotEmpty(emptys)) {
            exceptionMap.put("账号、密码、管理IP、业务IP不能为空", emptys);
        }

        // Runs on the Hutool thread pool and is not awaited. For each valid host it decrypts the
        // password and calls LinuxShellUtils.addDefaultUser, whether or not the save below
        // happens.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                list.forEach(a->{
                    SshUserDTO sshUserDTO = new SshUserDTO();
                    sshUserDTO.setSshUser(a.getUserName());
                    sshUserDTO.setSshPass(Md5Utils.decrypt(a.getPassWord()));
                    sshUserDTO.setSshPort(a.getPort());
                    sshUserDTO.setSshHost(a.getIp());
                    LinuxShellUtils.addDefaultUser(sshUserDTO);
                });

            }
        });
        // Any invalid entry stops the save; the caller gets only the error map.
        if(CollUtil.isNotEmpty(exceptionMap)){
            return exceptionMap;
        }
        // Matches by IP against the user's existing rows; a match copies its id so
        // saveOrUpdateBatch updates that row. For example, an existing row 7 with IP X makes a new
        // entry for X overwrite row 7 instead of adding a row.
        list.forEach(item->{
            Ecs ecs = ecsList.stream().filter(ite -> ite.getIp().equals(item.getIp())).findFirst().orElse(null);
            if(ObjectUtil.isNotEmpty(ecs)){
                item.setId(ecs.getId());
            }
        });
        saveOrUpdateBatch(list);
        return exceptionMap;
    }



    /**
     * Pages the current user's hosts and fills each record with reachability and metrics from
     * getOsInfoFromCache. When runState is set, the state must be computed here after the query,
     * so all rows are fetched, filtered in memory and paged by hand.
     */
    @Override
    public Page<Ecs> selectEcsPage(EcsQO ecs) {
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(this.audience);
        Integer userId = Integer.valueOf(loginUserInfoDTO.getId());
        ecs.setCreateUserId(userId);
        QueryWrapper<Ecs> queryChainWrapper = this.getQueryChainWrapper(ecs);
        // A page size of -1 tells MyBatis-Plus not to limit the query, so every matching row comes
        // back for the in-memory state filter.
        Page<Ecs> ecsPage = baseMapper.selectPage(new Page<Ecs>(ecs.getPageNo(), StrUtil.isNotEmpty(ecs.getRunState()) ? -1 : ecs.getPageSize()), queryChainWrapper);
        List<Ecs> records = ecsPage.getRecords();
        records.stream().forEach(e -> {
            // Each host starts as active and drops to disconnected if ping throws.
            e.setState(Constant.NODE_STATE_ACTIVE.getCode());
            try {
                LinuxShellUtils.ping(e.getIp(), e.getPort());
            } catch (Exception f) {
                e.setState(Constant.NODE_STATE_DISCONNECTION.getCode());
            }
            // This may run an SSH query when nothing is cached for the host yet.
            Map<String, String> res = getOsInfoFromCache(e);
            BigDecimal memTotal = BigDecimal.ZERO;
            BigDecimal memSysUsed = BigDecimal.ZERO;
            BigDecimal cpuTotalNum = BigDecimal.ZERO;
            BigDecimal cpuUsedNum = BigDecimal.ZERO;

            // The disk fields are "&"-joined lists whose element 0 is skipped; the remaining
            // values are summed across disks before kbToGb. With the "0" default the split has one
            // element, so the sum stays 0.
            String diskUsed = res.getOrDefault("disk_used", "0");
            String diskTotal = res.getOrDefault("disk_total", "0");

            String[] diskUsedSplit = StrUtil.split(diskUsed, "&");
            String[] diskTotalSplit = StrUtil.split(diskTotal, "&");

            long used = 0L;
            long total = 0L;
            // For example, "x&1048576&2097152" gives used = 3145728 before conversion.
            for (int i = 1; i < diskUsedSplit.length; i++) {
                used += Long.parseLong(diskUsedSplit[i]);
            }
            for (int i = 1; i < diskTotalSplit.length; i++) {
                total += Long.parseLong(diskTotalSplit[i]);
            }
            Double diskUsedGb = velvedexClusterServiceImpl.kbToGb(String.valueOf(used));
            Double diskTotalGb = velvedexClusterServiceImpl.kbToGb(String.valueOf(total));

            String cpuNum = res.getOrDefault("cpu_num", "0");
            String cpuUser = res.getOrDefault("cpu_user", "0");

            // cpuUserVal is cores × usage / 100, rounded half-up to 2 places; e.g. 8 cores at 25
            // gives 2.00.
            BigDecimal cpuNumVal = new BigDecimal(cpuNum);
            //cpu使用率转换
            BigDecimal cpuUserVal = cpuNumVal.multiply(new BigDecimal(cpuUser)).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
            //内存GB转换
            String memTotalStr = res.getOrDefault("mem_total", "0");
            Double memTotalVal = velvedexClusterServiceImpl.kbToGb(memTotalStr);
            String memSysUsedStr = res.getOrDefault("mem_sys_used", "0");
            Double memSysUsedVal = velvedexClusterServiceImpl.kbToGb(memSysUsedStr);

            memTotal = memTotal.add(BigDecimal.valueOf(memTotalVal));
            memSysUsed = memSysUsed.add(BigDecimal.valueOf(memSysUsedVal));
            cpuTotalNum = cpuTotalNum.add(cpuNumVal);
            cpuUsedNum = cpuUsedNum.add(cpuUserVal);
            // Memory is shown as used/total, and the usage is rounded to a whole percent; e.g. 4.0
            // of 16.0 gives "4.0G/16.0G" and "25".
            e.setMemory(memSysUsedVal + "G" + "/" + memTotalVal + "G");
            e.setMemoryUsage(String.valueOf(Math.round(memSysUsedVal / memTotalVal * 100)));
            // The CPU field holds the raw usage value from the snapshot, without cores or a
            // percent sign.
            e.setCpu(cpuUser);
            e.setDiskCapacity(diskUsedGb + "G/" + diskTotalGb + "G");
            // Disk occupancy uses the same whole-percent rounding as memory, over the summed
            // disks.
            e.setDiskOccupancy(String.valueOf(Math.round(diskUsedGb / diskTotalGb * 100)));
        });
        // Filters on the state set above, then slices by hand: page 2 with size 10 keeps items 11
        // to 20 of the filtered list. The total becomes the filtered count, not the database
        // count.
        if (StrUtil.isNotEmpty(ecs.getRunState())) {
            List<Ecs> collect = records.stream().filter(i -> i.getState().equals(ecs.getRunState())).collect(Collectors.toList());
            ecsPage.setRecords(collect.stream().skip((long) (ecs.getPageNo() - 1) * ecs.getPageSize()).limit(ecs.getPageSize()).collect(Collectors.toList()));
            ecsPage.setTotal(collect.size());
            ecsPage.setSize(ecs.getPageSize());
        }
        return ecsPage;
    }

    /**
     * Loads one host for a detail view and throws BizException if the id is unknown. It derives
     * the run state from the linked cluster node, attaches cached log file names, and expands
     * per-disk, CPU, memory and tool version data from getOsInfoFromCache.
     */
    @Override
    public Ecs one(Integer id) {
        Ecs ecs = baseMapper.selectById(id);
        if (ObjectUtil.isEmpty(ecs)) {
            throw new BizException("主机不存在!");
        }
        QueryWrapper<VelvedexCluster> wrapper = new QueryWrapper<>();
        // selectOne expects at most one cluster node row for this host.
        wrapper.eq("ecs_id", id);
        VelvedexCluster velvedexCluster = velvedexClusterMapper.selectOne(wrapper);
        LogFileQO logFileQO = new LogFileQO();
        // The default state is shutting-down; only a successful check below turns it active, so a
        // host without a node keeps this state.
        ecs.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
        if (ObjectUtil.isNotEmpty(velvedexCluster)) {
            NodeTypeEnum nodeTypeEnum = NodeTypeEnum.ALL.getNodeTypeEnumByType(velvedexCluster.getNodeType());
            logFileQO.setNodeType(nodeTypeEnum.getRoleName());
            logFileQO.setId(velvedexCluster.getId());

            // Configs are matched on cluster code, version and node id together.
            LambdaQueryWrapper<VelvedexClusterConfig> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(VelvedexClusterConfig::getClusterCode,velvedexCluster.getClusterCode());
            queryWrapper.eq(VelvedexClusterConfig::getVersion,velvedexCluster.getVersion());
            queryWrapper.eq(VelvedexClusterConfig::getVelvedexClusterId,velvedexCluster.getId());
            List<VelvedexClusterConfig> clusterConfigList = velvedexClusterConfigMapper.selectList(queryWrapper);
            // NODE_TYPE_2 nodes are probed directly over HTTP on their configured port. Any
            // response within 5000 ms marks the host active, and any exception only logs and
            // leaves the default state.
            if (Constant.NODE_TYPE_2.getCode().equalsIgnoreCase(velvedexCluster.getNodeType())) {
                //单机模式查询状态
                try {
                    VelvedexClusterConfig config = clusterConfigList.stream().filter(item -> Constant.HTTP_SERVER_HTTP_PORT.getCode().equalsIgnoreCase(item.getProKeyName())).findFirst().orElse(null);
                    if (ObjectUtil.isNotEmpty(config)) {
                        HttpUtil.get(ecs.getIp() + ":" + config.getProValue() + Constant.URL_STATE_SUFFIX.getCode(), 5000);
                        ecs.setState(Constant.NODE_STATE_ACTIVE.getCode());
                    }

                } catch (Exception e) {
                    log.info("failed to query node status,{}", e.getMessage());
                }
            } else {
                // Other node types ask the cluster through its discovery URI. getMap returns
                // states keyed by IP, and only an active entry for this host's IP changes the
                // state.
                VelvedexClusterConfig config = clusterConfigList.stream().filter(item -> Constant.DISCOVERY_URI.getCode().equalsIgnoreCase(item.getProKeyName())).findFirst().orElse(null);
                if (ObjectUtil.isNotEmpty(config)) {
                    String url = config.getProValue();
                    //集群模式查询状态
                    Map<String, ClusterStateVO> map = velvedexClusterService.getMap(Arrays.asList(url));
                    if (CollectionUtil.isNotEmpty(map)) {
                        ClusterStateVO stateVO = map.get(ecs.getIp());
                        if (ObjectUtil.isNotEmpty(stateVO)) {
                            if (Constant.NODE_STATE_ACTIVE.getCode().equalsIgnoreCase(stateVO.getState())) {
                                ecs.setState(Constant.NODE_STATE_ACTIVE.getCode());
                            }
                        }

                    }
                }
            }

        }
        // Log file names come only from the cache filled by cacheNodeLog. Spring's Cache.get
        // returns null when the key is absent, so logList may be null.
        Cache cache = cacheManager.getCache(Constant.NODE_LOG_CACHE.getCode());
        if (ObjectUtil.isNotEmpty(cache)) {
            List<String> logList = cache.get(Constant.NODE_LOG_CACHE_KEY.getCode() + ecs.getId(), List.class);
            logFileQO.setLogFilePaths(logList);
            // logFileQO is attached whenever the log cache exists, including for a host with no
            // node, where only the paths are set.
            ecs.setLogFileQO(logFileQO);
        }
        Map<String, String> res = getOsInfoFromCache(ecs);
        String diskUsed = res.getOrDefault("disk_used", "0");
        String diskTotal = res.getOrDefault("disk_total", "0");
        String diskMount = res.getOrDefault("disk_mount", "0");
        String diskName = res.getOrDefault("disk_name", "0");
        String diskPercent = res.getOrDefault("disk_percent", "0");

        // The five disk fields are parallel "&"-joined lists: index i in each describes the same
        // disk, and index 0 is skipped as in selectEcsPage. With the "0" defaults each split has a
        // single element, so no disks are produced.
        String[] diskNameSplit = StrUtil.split(diskName, "&");
        String[] diskUsedSplit = StrUtil.split(diskUsed, "&");
        String[] diskMountSplit = StrUtil.split(diskMount, "&");
        String[] diskTotalSplit = StrUtil.split(diskTotal, "&");
        String[] diskPercentSplit = StrUtil.split(diskPercent, "&");
        ArrayList<DiskQo> diskQos = new ArrayList<>();

        // The loop bound comes from the names list, and the other four lists are read at the same
        // index.
        for (int i = 1; i < diskNameSplit.length; i++) {
            Double used = velvedexClusterServiceImpl.kbToGb(diskUsedSplit[i]);
            Double total = velvedexClusterServiceImpl.kbToGb(diskTotalSplit[i]);
            DiskQo diskQo = new DiskQo();
            diskQo.setDiskName(diskNameSplit[i]);
            diskQo.setDiskMount(diskMountSplit[i]);
            // A trailing percent sign is stripped, e.g. "37%" becomes "37".
            diskQo.setDiskPercent(StrUtil.removeSuffix(diskPercentSplit[i], "%"));
            diskQo.setDisk(used.toString() + "G/" + total + "G");
            diskQos.add(diskQo);
        }
        ecs.setDisks(diskQos);
        String cpuNum = res.getOrDefault("cpu_num", "0");
        String cpuUser = res.getOrDefault("cpu_user", "0");
        BigDecimal cpuNumVal = new BigDecimal(cpuNum);
        //cpu使用率转换
        BigDecimal cpuUserVal = cpuNumVal.multiply(new BigDecimal(cpuUser)).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
        //内存GB转换
        String memTotalStr = res.getOrDefault("mem_total", "0");
        Double memTotalVal = velvedexClusterServiceImpl.kbToGb(memTotalStr);
        String memSysUsedStr = res.getOrDefault("mem_sys_used", "0");
        Double memSysUsedVal = velvedexClusterServiceImpl.kbToGb(memSysUsedStr);
        ecs.setMemory(memSysUsedVal + "G" + "/" + memTotalVal + "G");
        // Here the CPU field carries a percent sign, e.g. "25" becomes "25%".
        ecs.setCpu(cpuUser+"%");
        // Tool versions fall back to "0" when the snapshot lacks them.
        ecs.setJava(res.getOrDefault("java_version", "0"));
        ecs.setPy(res.getOrDefault("python_version", "0"));
        ecs.setSsh(res.getOrDefault("sshpass_version", "0"));
        return ecs;

    }

    /**
     * Deletes hosts and what is bound to them: first the configs of their cluster nodes, then a
     * stop and removal through removeColonyOrNode, then the node rows, and last the host rows. A
     * failure in the removal is only logged, so the database rows are still deleted.
     */
    @Override
    public void delete(List<Integer> ids) {
        QueryWrapper<VelvedexCluster> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("ecs_id", ids);
        List<VelvedexCluster> velvedexClusters = velvedexClusterMapper.selectList(queryWrapper);
        if (!velvedexClusters.isEmpty()) {
            List<Integer> nodeIds = velvedexClusters.stream().map(i -> i.getId()).collect(Collectors.toList());
            QueryWrapper<VelvedexClusterConfig> query = new QueryWrapper<>();
            query.in("velvedex_cluster_id", nodeIds);
            velvedexClusterConfigMapper.delete(query);
            try {
                velveDexServiceImpl.removeColonyOrNode(Constant.STOP.getCode(), nodeIds, true);
            } catch (Exception e) {
                log.error("err:{}", e.getMessage());
            }
            velvedexClusterMapper.deleteBatchIds(nodeIds);
        }
        baseMapper.deleteBatchIds(ids);

    }

    /**
     * Pages the distinct cluster codes found on one host. Only cluster_code is selected, so the
     * other fields of each record are not loaded, and node, version and runningState are filled
     * with fixed Chinese labels.
     */
    @Override
    public IPage<VelvedexCluster> getCluster(Integer id, Integer pageNo, Integer pageSize) {
        IPage<VelvedexCluster> page = new Page<>(pageNo, pageSize);
        QueryWrapper<VelvedexCluster> wrapper = new QueryWrapper<>();
        wrapper.select("DISTINCT cluster_code");
        wrapper.eq("ecs_id", id);
        IPage<VelvedexCluster> list = velvedexClusterMapper.selectPage(page, wrapper);
        list.getRecords().stream().forEach(i -> {
            i.setNode("节点");
            i.setVersion("版本");
            i.setRunningState("运行状态");
        });
        return list;
    }

    /**
     * Parses the sheet and the optional form entry without saving anything. It returns one entry
     * per distinct IP, each with the state found by listOsInfo.
     */
    @Override
    public List<Ecs> analysisExcel(MultipartFile file, EcsDTO ecsDTO) throws Exception {
        JwtTokenUtil.getCurrentLoginUser(this.audience);
        List<Ecs> ecss = new ArrayList<>();
        if(file!= null){
            File uploadFile = FileUploadUtils.getUploadFile(file, fileDir);
            List<ExcelColumnVo> vos = new ArrayList<>();
            vos.add(new ExcelColumnVo("主机名", "name"));
            vos.add(new ExcelColumnVo("账号", "userName"));
            vos.add(new ExcelColumnVo("密码", "passWord"));
            vos.add(new ExcelColumnVo("端口", "port"));
            vos.add(new ExcelColumnVo("管理IP", "ip"));
            vos.add(new ExcelColumnVo("业务IP", "serviceIp"));
            ecss = ExcelUtil.readExcel(uploadFile, vos, Ecs.class);
        }
        if (StrUtil.isNotBlank(ecsDTO.getName()) && StrUtil.isNotBlank(ecsDTO.getIp()) &&
                StrUtil.isNotBlank(ecsDTO.getServiceIp()) && StrUtil.isNotBlank(ecsDTO.getPassWord()) &&
                StrUtil.isNotBlank(ecsDTO.getUserName())){
            // copyProperties copies the properties with matching names; the form entry joins the
            // list only when all required fields are filled.
            Ecs ecs = new Ecs();
            BeanUtil.copyProperties(ecsDTO,ecs);
            ecss.add(ecs);
        }
        // Deduplicates by IP with a TreeSet ordered by IP: the first entry seen for each IP is
        // kept, and the result comes out sorted by IP.
        ecss = ecss.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(Ecs::getIp))), ArrayList::new));
        List<Ecs> ecsList = new ArrayList<>();
        // listOsInfo decrypts passwords, so it probes copies carrying encrypted passwords while
        // the returned entries keep the passwords as read. A row whose encryption fails is left
        // out of the probe and ends with no state.
        ecss.forEach(item -> {
            try {
                Ecs ecs1 = new Ecs();
                BeanUtil.copyProperties(item, ecs1);
                ecs1.setPassWord(Md5Utils.toAes(item.getPassWord()));
                ecsList.add(ecs1);
            } catch (Exception e) {
                log.info("excel get fail,{}", e.getMessage());
            }
        });
        listOsInfo(ecsList);
        // Copies each probed state back onto the returned entry with the same IP.
        ecss.forEach(e -> ecsList.stream().filter(c -> c.getIp().equals(e.getIp())).findFirst().ifPresent(c -> e.setState(c.getState())));
        return ecss;
    }

    /**
     * Reports only reachability for the given data; the port is used as supplied, with no default.
     */
    @Override
    public Ecs pingIp(EcsDTO ecsDTO) {
        Ecs ecs = new Ecs();
        BeanUtil.copyProperties(ecsDTO, ecs);
        ecs.setState(Constant.NODE_STATE_ACTIVE.getCode());
        try {
            LinuxShellUtils.ping(ecs.getIp(), ecs.getPort());
        } catch (Exception e) {
            ecs.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
        }
        return ecs;
    }

    /**
     * Not restricted to the current user: every stored host with one of these IPs is returned.
     */
    @Override
    public List<Ecs> getEcss(List<String> ips) {
        LambdaQueryWrapper<Ecs> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(Ecs::getIp, ips);
        return baseMapper.selectList(wrapper);
    }

    @Override
    public List<Ecs> listByUserId() {
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(this.audience);
        Integer userId = Integer.valueOf(loginUserInfoDTO.getId());
        LambdaQueryWrapper<Ecs> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Ecs::getCreateUserId, userId);
        return list(queryWrapper);
    }

    /**
     * The identity map turns the EcsDTO list into a List<Ecs>, which compiles only because EcsDTO
     * is an Ecs subtype. Passwords must already be in encrypted form because listOsInfo decrypts
     * them. The returned hosts carry the states set by listOsInfo.
     */
    @Override
    public List<Ecs> checkHost(List<EcsDTO> ecss) {

        List<Ecs> ecsList = ecss.stream().map(a -> a).collect(Collectors.toList());
        listOsInfo(ecsList);
        return ecsList;
    }

    /**
     * Returns the current user's hosts that none of the user's cluster nodes reference.
     */
    @Override
    public List<Ecs> getAllUnboundHosts() {
        LoginUserInfoDTO loginUserInfoDTO = JwtTokenUtil.getCurrentLoginUser(this.audience);
        QueryWrapper<VelvedexCluster> queryWrapper  = new QueryWrapper<VelvedexCluster>();
        queryWrapper.eq("create_user_id",loginUserInfoDTO.getId());
        List<VelvedexCluster> list = velvedexClusterMapper.selectList(queryWrapper);
        List<Integer> ecsIds = list.stream().distinct().map(i -> i.getEcsId()).collect(Collectors.toList());
        QueryWrapper<Ecs> wrapper = new QueryWrapper<>();
        wrapper.eq("create_user_id",loginUserInfoDTO.getId());
        // NOT IN is added only when there are ids, since an empty NOT IN list is not valid SQL.
        if(ecsIds.size()!=0){
            wrapper.notIn("id", ecsIds);
        }
        List<Ecs> ecsList = baseMapper.selectList(wrapper);
        return ecsList;
    }



    /**
     * Copies one log file from the host's deploy log directory over SFTP into a local download
     * folder for that IP, and returns the path under DOWN_PATH. The file name is checked first and
     * rejected if blank or if any segment is "..".
     */
    @Override
    public String logFileDownload(Integer ecsId, String fileName,HttpServletResponse response) throws Exception {
        if (!isRelativeToLogDir(fileName)) {
            throw new BizException("文件名不合法!");
        }
        Ecs ecs = baseMapper.selectById(ecsId);
        SshUserDTO sshUserDTO = new SshUserDTO();
        sshUserDTO.setSshHost(ecs.getIp());
        sshUserDTO.setSshPort(ecs.getPort());
        sshUserDTO.setSshUser(ecs.getUserName());
        sshUserDTO.setSshPass(Md5Utils.decrypt(ecs.getPassWord()));
        String downPath = FileConfig.getDownPath(ecs.getIp());
        FileUploadUtils.getAbsoluteFile(downPath, null);

        // The deploy path comes from the host's cluster node; logPath + fileName is the remote
        // file that gets copied.
        VelvedexCluster velvedexCluster = velvedexClusterService.getByEcsId(ecs.getId());
        String path = velveDexServiceImpl.getDeployPath(velvedexCluster);
        String logPath = path + Constant.LOG_PATH.getCode() ;
        LinuxShellUtils.downSftpFile(sshUserDTO, logPath + fileName, downPath);
        return Constant.DOWN_PATH.getCode()+ecs.getIp()+"/"+fileName;
    }

    /**
     * Returns true for a non-blank name in which no segment, split on "/" or "\", equals ".."
     * after trimming. For example, "a/b.log" passes, while "a/../b.log" and " .. /x" fail.
     */
    private static boolean isRelativeToLogDir(String fileName) {
        if (StrUtil.isBlank(fileName)) {
            return false;
        }
        for (String part : fileName.split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Probes all given hosts in parallel: one task per host is submitted to a Hutool completion
     * service, then take() runs once per host. The result has as many maps as there are hosts, but
     * in completion order rather than input order. Each map carries an "id" key naming its host,
     * and each task sets the host's state, which callers read afterwards.
     */
    @Override
    public List<Map<String, String>> listOsInfo(List<Ecs> ecsList) {
        List<Map<String, String>> mapList = new ArrayList<>();
        CompletionService completionService = ThreadUtil.newCompletionService();
        ecsList.forEach(a -> {
            Callable<Map<String, String>> callableTask = () -> {
                try {
                    SshUserDTO sshUserDTO = new SshUserDTO();
                    sshUserDTO.setSshUser(a.getUserName());
                    sshUserDTO.setSshPass(Md5Utils.decrypt(a.getPassWord()));
                    sshUserDTO.setSshPort(a.getPort());
                    sshUserDTO.setSshHost(a.getIp());
                    // A host is active unless ping throws; a reachable host whose OS query yields
                    // no "distro" is also set to shutting-down.
                    a.setState(Constant.NODE_STATE_ACTIVE.getCode());
                    try {
                        LinuxShellUtils.ping(a.getIp(), a.getPort());
                    } catch (Exception x) {
                        a.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
                    }
                    Map<String, String> res = new HashMap<>();
                    // Only reachable hosts are queried. Their snapshot is cached even when distro
                    // is blank, and their log listing is refreshed.
                    if (!a.getState().equalsIgnoreCase(Constant.NODE_STATE_SHUTTING_DOWN.getCode())) {
                        res = LinuxShellUtils.getOsInfo(sshUserDTO);
                        cacheOsInfo(a, res);
                        String distro = res.getOrDefault("distro", "");
                        if(StringUtils.isBlank(distro)){
                            a.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
                        }
                        cacheNodeLog(a,sshUserDTO);
                    }
                    // "id" is added last so it is present on every path, including the empty map
                    // of an unreachable host. Because it is added after cacheOsInfo, it is not
                    // part of the snapshot's key count there.
                    res.put("id",null != a.getId()?a.getId().toString():null);
                    return res;
                } catch (Exception e) {
                    Map<String, String> res = new HashMap<>();
                    res.put("id",null != a.getId()?a.getId().toString():null);
                    return res;
                }
            };
            completionService.submit(callableTask);
        });
        ecsList.forEach(a -> {
            try {
                // take blocks until some task finishes; the result may belong to a different host
                // than this loop's "a", whose id is used only as the fallback on error.
                Future<Map<String, String>> result = completionService.take();
                Map<String, String> res = result.get();
                mapList.add(res);
            } catch (Exception e) {
                Map<String, String> res = new HashMap<>();
                res.put("id",null != a.getId()?a.getId().toString():null);
                mapList.add(res);
                log.error("getOs InfoErr:{}", e.getMessage());
            }
        });
        return mapList;
    }

    /**
     * Stores the remote log directory listing under NODE_LOG_CACHE_KEY + host id for one() to
     * read. An empty listing leaves any earlier entry in place, and any failure, such as a host
     * without a cluster node, is only logged.
     */
    private void cacheNodeLog( Ecs ecs,SshUserDTO sshUserDTO) {
        String key = Constant.NODE_LOG_CACHE_KEY.getCode() + ecs.getId();
        try {
            VelvedexCluster velvedexCluster = velvedexClusterService.getByEcsId(ecs.getId());
            String path = velveDexServiceImpl.getDeployPath(velvedexCluster);
            String logPath = path + Constant.LOG_PATH.getCode();
            List<String> list = LinuxShellUtils.listFile(sshUserDTO, logPath);
            Cache cache = cacheManager.getCache(Constant.NODE_LOG_CACHE.getCode());
            if(CollectionUtil.isNotEmpty(list)){
                cache.put(key,list);
            }
        } catch (Exception e) {
            log.info("get log fail,{}", e.getMessage());
        }
    }

    /**
     * Writes the snapshot as the host's latest info under "ecsCache_<id>", then appends it with a
     * "time" stamp to the history list that getHostItem reads.
     */
    public void cacheOsInfo(Ecs ecs, Map<String, String> osInfo) {
        String key = "ecsCache" + "_" + ecs.getId();
        Cache cache = cacheManager.getCache("ecsCache");
        cache.put(key, osInfo);
        Cache ecsCache = cacheManager.getCache(Constant.CHART_ECS_CACHE.getCode());
        List<Map<String, String>> cacheList = ecsCache.get(Constant.CHART_ECS_CACHE_KEY.getCode() + ecs.getId(), List.class);
        String format = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        osInfo.put("time",format);
        // When the history already holds more than 2592000 entries, the oldest one is removed
        // before appending, so the list stays near that length.
        if (CollectionUtil.isEmpty(cacheList)) {
            cacheList = new ArrayList<>();
        } else if (cacheList.size() > 2592000) {
            cacheList.remove(0);
        }
        // The count includes the "time" key just added, so a snapshot with at most one other key,
        // such as an empty OS result, is not appended to the history.
        if(osInfo.size()>2){
            cacheList.add(osInfo);
        }
        ecsCache.put(Constant.CHART_ECS_CACHE_KEY.getCode() + ecs.getId(), cacheList);
    }

    /**
     * Returns the cached snapshot for a saved host when there is a non-empty entry. Otherwise, or
     * when the host has no id, it queries the host over SSH and caches the result through
     * cacheOsInfo. A freshly fetched map also carries the "time" key that cacheOsInfo adds.
     */
    @Override
    public Map<String, String> getOsInfoFromCache(Ecs ecs) {
        if(ecs == null){
            return new HashMap();
        }
        if (ecs.getId() != null) {
            String key = "ecsCache" + "_" + ecs.getId();
            Cache cache = cacheManager.getCache("ecsCache");
            Map<String, String> resCache = cache.get(key, Map.class);
            if (CollectionUtil.isNotEmpty(resCache)) {
                return resCache;
            }
        }
        SshUserDTO sshUserDTO = new SshUserDTO();
        sshUserDTO.setSshUser(ecs.getUserName());
        sshUserDTO.setSshPass(Md5Utils.decrypt(ecs.getPassWord()));
        sshUserDTO.setSshPort(ecs.getPort());
        sshUserDTO.setSshHost(ecs.getIp());
        Map<String, String> osInfo = LinuxShellUtils.getOsInfo(sshUserDTO);
        cacheOsInfo(ecs, osInfo);
        return osInfo;
    }

    /**
     * Scheduled with the fixed delay velvedex.schedule.ecsInfo. It runs listOsInfo over every
     * stored host of every user, which refreshes the latest-info, chart history and node log
     * caches.
     */
    @Override
    @Scheduled(fixedDelayString = "${velvedex.schedule.ecsInfo}")
    public List<Map<String, String>> cacheAllEcsInfo() {
        List<Ecs> ecsList = list();
        List<Map<String, String>> ecsInfoList = listOsInfo(ecsList);
        return ecsInfoList;
    }

    /**
     * Builds CPU, memory and disk chart series for one cluster node, or with nodeId -1 for all of
     * the current user's nodes, from per-node lists in "clusterCache". For each of the 13
     * timestamps from getCacheKey, the value is the mean of every cached sample at or before that
     * time, pooled over the chosen nodes. The mean is rounded half-up to 2 places, or set to 0
     * when there are no such samples.
     */
    @Override
    public ClusterEchartDTO clusterEchartInfo(String queryType, Integer nodeId) {

        List<String> timeList = getCacheKey(queryType);

        Cache cache = cacheManager.getCache("clusterCache");
        List<Integer> nodeIdList = new ArrayList<>();
        if (nodeId == -1) {
            List<VelvedexCluster> clusterList = velvedexClusterService.listCurrentUserCluster();
             nodeIdList = clusterList.stream().map(a->a.getId()).collect(Collectors.toList());
        }else {
            nodeIdList.add(nodeId);
        }
        List<EchartTimeDTO> cpuInfoListAll = new ArrayList<>();
        List<EchartTimeDTO> menInfoListAll = new ArrayList<>();
        List<EchartTimeDTO> diskInfoListAll = new ArrayList<>();
        nodeIdList.forEach(a->{
            String cpuInfoListCacheKey = "clusterCacheEchart_cpuInfoList_" + a;
            String menInfoListCacheKey = "clusterCacheEchart_menInfoList_" + a;
            String diskInfoListCacheKey = "clusterCacheEchart_diskInfoList_" + a;
            List<EchartTimeDTO> cpuInfoList1 = cache.get(cpuInfoListCacheKey, List.class);
            List<EchartTimeDTO> diskInfoList1 = cache.get(diskInfoListCacheKey, List.class);
            List<EchartTimeDTO> menInfoList1 = cache.get(menInfoListCacheKey, List.class);
            // A node with no cached list contributes nothing, instead of causing a null access.
            if(cpuInfoList1 == null){
                cpuInfoList1 = new ArrayList<>();
            }
            if(menInfoList1 == null){
                menInfoList1 = new ArrayList<>();
            }
            if(diskInfoList1 == null){
                diskInfoList1 = new ArrayList<>();
            }
            if(!cpuInfoList1.isEmpty()){
                cpuInfoListAll.addAll(cpuInfoList1);
            }
            if(!menInfoList1.isEmpty()){
                menInfoListAll.addAll(menInfoList1);
            }
            if(!diskInfoList1.isEmpty()){
                diskInfoListAll.addAll(diskInfoList1);
            }
        });
        ClusterEchartDTO clusterEchartDTO = new ClusterEchartDTO();
        List<EchartTimeDTO> cpuInfoList = timeList.stream().map(a -> {
            Date time = cn.hutool.core.date.DateUtil.parse(a, "yyyy-MM-dd HH:mm:ss");
            BigDecimal total = BigDecimal.ZERO;
            // The average is cumulative: each later timestamp includes all earlier samples; e.g.
            // 10 at t1 and 30 at t2 give 10.00 at t1 and 20.00 at t2.
            List<EchartTimeDTO> echartTimeDTOS = cpuInfoListAll.stream().filter(y -> y.getCacheTime().getTime() <= time.getTime()).collect(Collectors.toList());
            if (!echartTimeDTOS.isEmpty()) {
                for (EchartTimeDTO echartTimeDTO : echartTimeDTOS) {
                    total = total.add(echartTimeDTO.getValue());
                }
                BigDecimal perCent = total.divide(new BigDecimal(echartTimeDTOS.size()), 2, RoundingMode.HALF_UP);
                EchartTimeDTO cpuDTO = new EchartTimeDTO();
                cpuDTO.setTime(a);
                cpuDTO.setValue(perCent);
                return cpuDTO;
            }
            EchartTimeDTO cpuDTO = new EchartTimeDTO();
            cpuDTO.setTime(a);
            cpuDTO.setValue(BigDecimal.ZERO);
            return cpuDTO;
        }).collect(Collectors.toList());

        // Memory series, averaged the same way as the CPU series.
        List<EchartTimeDTO> menInfoList = timeList.stream().map(a -> {
            Date time = cn.hutool.core.date.DateUtil.parse(a, "yyyy-MM-dd HH:mm:ss");
            BigDecimal total = BigDecimal.ZERO;
            List<EchartTimeDTO> echartTimeDTOS = menInfoListAll.stream().filter(y -> y.getCacheTime().getTime() <= time.getTime()).collect(Collectors.toList());
            if (!echartTimeDTOS.isEmpty()) {
                for (EchartTimeDTO echartTimeDTO : echartTimeDTOS) {
                    total = total.add(echartTimeDTO.getValue());
                }
                BigDecimal perCent = total.divide(new BigDecimal(echartTimeDTOS.size()), 2, RoundingMode.HALF_UP);
                EchartTimeDTO cpuDTO = new EchartTimeDTO();
                cpuDTO.setTime(a);
                cpuDTO.setValue(perCent);
                return cpuDTO;
            }
            EchartTimeDTO cpuDTO = new EchartTimeDTO();
            cpuDTO.setTime(a);
            cpuDTO.setValue(BigDecimal.ZERO);
            return cpuDTO;
        }).collect(Collectors.toList());

        // Disk series, averaged the same way as the CPU series.
        List<EchartTimeDTO> diskInfoList = timeList.stream().map(a -> {
            Date time = cn.hutool.core.date.DateUtil.parse(a, "yyyy-MM-dd HH:mm:ss");
            BigDecimal total = BigDecimal.ZERO;
            List<EchartTimeDTO> echartTimeDTOS = diskInfoListAll.stream().filter(y -> y.getCacheTime().getTime() <= time.getTime()).collect(Collectors.toList());
            if (!echartTimeDTOS.isEmpty()) {
                for (EchartTimeDTO echartTimeDTO : echartTimeDTOS) {
                    total = total.add(echartTimeDTO.getValue());
                }
                BigDecimal perCent = total.divide(new BigDecimal(echartTimeDTOS.size()), 2, RoundingMode.HALF_UP);
                EchartTimeDTO cpuDTO = new EchartTimeDTO();
                cpuDTO.setTime(a);
                cpuDTO.setValue(perCent);
                return cpuDTO;
            }
            EchartTimeDTO cpuDTO = new EchartTimeDTO();
            cpuDTO.setTime(a);
            cpuDTO.setValue(BigDecimal.ZERO);
            return cpuDTO;
        }).collect(Collectors.toList());
        clusterEchartDTO.setCpuInfoList(cpuInfoList);
        clusterEchartDTO.setMenInfoList(menInfoList);
        clusterEchartDTO.setDiskInfoList(diskInfoList);
        return clusterEchartDTO;
    }

    /**
     * Returns CPU, RAM and disk usage percentages and the summed network rate at each of the 13
     * timestamps from getCacheKey, for one host or for all of the current user's hosts. History
     * lists from cacheOsInfo and hourly rate maps from getHostNetRate are pooled across hosts
     * first, and then each timestamp selects the samples that match it.
     */
    @Override
    public Map<String, Map<String, String>> getHostItem(String queryType, String ecsId) {
        Map<String, Map<String, String>> typeMap = new HashMap<>();
        LinkedHashMap<String, String> cpuTimeMap = new LinkedHashMap<>();
        LinkedHashMap<String, String> ramTimeMap = new LinkedHashMap<>();
        LinkedHashMap<String, String> diskTimeMap = new LinkedHashMap<>();
        LinkedHashMap<String, String> netRateMap = new LinkedHashMap<>();
        List<Ecs> ecsList = listByUserId();
        List<String> queryKey = getCacheKey(queryType);
        Cache cache = cacheManager.getCache(Constant.CHART_ECS_CACHE.getCode());
        Cache netRateCache = cacheManager.getCache(Constant.NET_RATE_CACHE_NAME.getCode());
        List<String> ecsIds = new ArrayList<>();
        // A blank ecsId selects all of the user's host ids as strings; otherwise only the given id
        // is read.
        if (StrUtil.isEmpty(ecsId)) {
            ecsIds.addAll(ecsList.stream().map(item -> String.valueOf(item.getId())).distinct().collect(Collectors.toList()));
        } else {
            ecsIds.add(ecsId);
        }
        List<Map<String, String>> totalCacheList = new ArrayList<>();
        // Keys are hour strings, so for a given hour a host handled later replaces the entry an
        // earlier host stored.
        Map<String, Map<String, String>> totalNetCacheList = new HashMap<>();
        ecsIds.forEach(item -> {
            List<Map<String, String>> list = cache.get(Constant.CHART_ECS_CACHE_KEY.getCode() + item, List.class);
            Map<String, Map<String, String>> netList = netRateCache.get(Constant.NET_RATE_CACHE_KEY.getCode() + item, Map.class);
            if (CollectionUtil.isNotEmpty(list)) {
                totalCacheList.addAll(list);
            }
            if (CollectionUtil.isNotEmpty(netList)) {
                totalNetCacheList.putAll(netList);
            }
        });
        Double[] totalRam = {0.0};
        Double[] userRam = {0.0};
        Double[] totalCpu = {0.0};
        Double[] useCpu = {0.0};
        Double[] totalDisk = {0.0};
        Double[] useDisk = {0.0};
        String cpuNum = null;
        String cpuUser = null;
        String memTotal = null;
        String memSysUsed = null;
        String diskUsed = null;
        String diskTotal = null;
        Map<String,String> totalNets = new HashMap<>();
        List<Map<String, String>> sortList = new ArrayList<>();
        for (String ite : queryKey) {
            // All accumulators are reset at the start of each timestamp so the values do not carry
            // over.
            totalRam[0] = userRam[0] = totalCpu[0] = useCpu[0] = totalDisk[0] = useDisk[0] = 0.0;
            totalNets.clear();
            sortList.clear();
            Date queryTime = DateUtil.parse(ite);
            // Only rate samples from the same hour as the query time, formatted with YMDH, are
            // considered.
            List<String> keys = totalNetCacheList.keySet().stream().filter(item->DateUtil.format(queryTime, Constant.YMDH.getCode()).equalsIgnoreCase(item)).collect(Collectors.toList());
            keys.forEach(k->totalNets.putAll(totalNetCacheList.get(k)));
            // Sorting by the second-level timestamp key lets consecutive entries form intervals.
            LinkedHashMap<String, String> finalMap = totalNets.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
            for (Map.Entry<String, String> item : finalMap.entrySet()) {
                Map<String, String> map = new HashMap<>();
                map.put(item.getKey(), item.getValue());
                sortList.add(map);
            }
            List<String> netRates = new ArrayList<>();
            // A sample is taken when the query time falls in [its time, next sample's time), and
            // the last sample is always taken. For example, samples at :10 and :20 with a query at
            // :15 take both: :10 by interval and :20 as the last, and their rates are summed.
            for (int j = 0; j < sortList.size(); j++) {
                Map<String, String> start = sortList.get(j);
                Map<String, String> end = sortList.get(j == sortList.size() - 1 ? j : j + 1);
                Date startTime = DateUtil.parse(start.keySet().stream().findFirst().get());
                Date endTime = DateUtil.parse(end.keySet().stream().findFirst().get());
                if ((!queryTime.before(startTime) && queryTime.before(endTime)) || j == sortList.size() -1) {
                    String s = start.values().stream().findFirst().get();
                    netRates.add(s);
                }
            }
            BigDecimal reduce = netRates.stream().map(item -> new BigDecimal(item)).reduce(BigDecimal.ZERO, BigDecimal::add);
            netRateMap.put(ite, reduce + "");
            // The same interval rule runs over the pooled history, which is in per-host append
            // order. Each chosen sample adds its cores, busy cores, memory and summed disk values;
            // the last entry is always included.
            for (int i = 0; i < totalCacheList.size(); i++) {
                Map<String, String> start = totalCacheList.get(i);
                Map<String, String> end = totalCacheList.get(i == totalCacheList.size() - 1 ? i : i + 1);
                Date startTime = DateUtil.parse(start.get("time"));
                Date endTime = DateUtil.parse(end.get("time"));
                if ((!queryTime.before(startTime) && queryTime.before(endTime)) || i == totalCacheList.size() -1) {
                    cpuNum = start.getOrDefault("cpu_num", "0");
                    cpuUser = start.getOrDefault("cpu_user", "0");
                    memTotal = start.getOrDefault("mem_total", "0");
                    memSysUsed = start.getOrDefault("mem_sys_used", "0");
                    diskTotal = start.getOrDefault("disk_total", "0");
                    diskUsed = start.getOrDefault("disk_used", "0");
                    // Blank values become "0" so parseDouble does not throw.
                    if (StrUtil.isBlank(cpuNum)) {
                        cpuNum = "0";
                    }
                    if (StrUtil.isBlank(cpuUser)) {
                        cpuUser = "0";
                    }
                    if (StrUtil.isBlank(memTotal)) {
                        memTotal = "0";
                    }
                    if (StrUtil.isBlank(memSysUsed)) {
                        memSysUsed = "0";
                    }
                    if (StrUtil.isBlank(diskTotal)) {
                        diskTotal = "0";
                    }
                    if (StrUtil.isBlank(diskUsed)) {
                        diskUsed = "0";
                    }
                    totalCpu[0] += Double.parseDouble(cpuNum);
                    // Busy cores are usage / 100 × cores, e.g. 50 on 4 cores adds 2.0.
                    useCpu[0] += (Double.parseDouble(cpuUser) / 100.00) * Double.parseDouble(cpuNum);
                    totalRam[0] += Double.parseDouble(memTotal);
                    userRam[0] += Double.parseDouble(memSysUsed);
                    totalDisk[0] += Arrays.stream(StrUtil.split(diskTotal, "&")).skip(1).map(item -> Double.parseDouble(item)).collect(Collectors.summingDouble(v -> v));
                    useDisk[0] += Arrays.stream(StrUtil.split(diskUsed, "&")).skip(1).map(item -> Double.parseDouble(item)).collect(Collectors.summingDouble(v -> v));
                }
            }
            // The percentage is used / total × 100 formatted to 2 decimals and passed through
            // Double, so trailing zeros drop; e.g. 2 busy of 8 cores gives "25.0". A zero total
            // gives "0".
            cpuTimeMap.put(ite, totalCpu[0] != 0 ? Double.valueOf(String.format("%.2f", (useCpu[0] / totalCpu[0] * 100))) + "" : "0");
            ramTimeMap.put(ite, totalRam[0] != 0 ? Double.valueOf(String.format("%.2f", (userRam[0] / totalRam[0] * 100))) + "" : "0");
            diskTimeMap.put(ite, totalDisk[0] != 0 ? Double.valueOf(String.format("%.2f", (useDisk[0] / totalDisk[0] * 100))) + "" : "0");
        }
        typeMap.put("cpu", cpuTimeMap);
        typeMap.put("ram", ramTimeMap);
        typeMap.put("disk", diskTimeMap);
        typeMap.put("netRate", netRateMap);
        return typeMap;
    }

    /**
     * Returns 13 timestamps ending at now, oldest first, spaced by the type's step: "0" 1 s, "1" 5
     * min, "2" 10 min, "3" 30 min, "4" 1 h, "5" 2 h, "6" 14 h, "7" 60 h. Each is inserted at index
     * 0, so now (i = 0) ends up last; e.g. type "1" at 12:00:00 gives 11:00:00, 11:05:00 up to
     * 12:00:00. Any other type returns an empty list.
     */
    @Override
    public List<String> getCacheKey(String type) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        Date date = new Date();
        List<String> list = new ArrayList<>();
        int average = 13;
        switch (type) {
            case "0":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetSecond(date, i * -1), pattern);
                    list.add(0, hms);
                }
                break;
            case "1":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetMinute(date, i * -5), pattern);
                    list.add(0, hms);
                }
                break;
            case "2":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetMinute(date, i * -10), pattern);
                    list.add(0, hms);
                }
                break;
            case "3":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetMinute(date, i * -30), pattern);
                    list.add(0, hms);
                }
                break;
            case "4":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetHour(date, i * -1), pattern);
                    list.add(0, hms);
                }
                break;
            case "5":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetHour(date, i * -2), pattern);
                    list.add(0, hms);
                }
                break;
            case "6":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetHour(date, i * -14), pattern);
                    list.add(0, hms);
                }
                break;
            case "7":
                for (int i = 0; i < average; i++) {
                    String hms = DateUtil.format(DateUtil.offsetHour(date, i * -60), pattern);
                    list.add(0, hms);
                }
                break;
        }
        return list;
    }

    /**
     * Scheduled with the fixed delay velvedex.schedule.netRate. It hands each stored host to
     * TreadUtils.execute and returns without waiting for the results.
     */
    @Override
    @Scheduled(fixedDelayString = "${velvedex.schedule.netRate}")
    public void cacheNetRate() {
        List<Ecs> ecsList = list();
        ecsList.forEach(a -> {
            TreadUtils.execute(() -> getHostNetRate(a));
        });
    }

    /**
     * Runs getNetItem.sh from LinuxShellUtils.shellPath on the host over a pooled JSch session and
     * records the summed rate. Sessions are pooled by IP. A new one is created and connected with
     * a 5000 ms timeout only when none is pooled, and a failure closes the pooled session for that
     * IP so the next run reconnects.
     */
    private void getHostNetRate(Ecs a) {
        String cmd = LinuxShellUtils.shellPath + "getNetItem.sh";
        try {
            a.setState(Constant.NODE_STATE_ACTIVE.getCode());
            Session session = JschSessionPool.INSTANCE.get(a.getIp());
            if (ObjectUtil.isEmpty(session)) {
                SshUserDTO sshUserDTO = new SshUserDTO();
                sshUserDTO.setSshUser(a.getUserName());
                sshUserDTO.setSshPass(Md5Utils.decrypt(a.getPassWord()));
                sshUserDTO.setSshPort(a.getPort());
                sshUserDTO.setSshHost(a.getIp());
                try {
                    session = JschUtil.createSession(sshUserDTO.getSshHost(), sshUserDTO.getSshPort(), sshUserDTO.getSshUser(), sshUserDTO.getSshPass());
                    session.connect(5000);
                    JschSessionPool.INSTANCE.put(a.getIp(), session);
                } catch (Exception e) {
                    JschSessionPool.INSTANCE.close(a.getIp());
                    log.info("ecs:{},connect fail >>>,err:{}", a.getIp(), e.getMessage());
                    a.setState(Constant.NODE_STATE_SHUTTING_DOWN.getCode());
                }
            }
            // The script runs only if the connection step did not mark the host down.
            if (!a.getState().equalsIgnoreCase(Constant.NODE_STATE_SHUTTING_DOWN.getCode())) {
                String res = JschUtil.exec(session, cmd, Charset.defaultCharset());
                Cache cache = cacheManager.getCache(Constant.NET_RATE_CACHE_NAME.getCode());
                Map<String, Map<String, String>> mapHour = new ConcurrentHashMap<>();
                Map<String, String> mapSec = new ConcurrentHashMap<>();
                if (StrUtil.isNotEmpty(res)) {
                    // The output is a series of numbers, each followed by "kb/s". Newlines are
                    // removed, the text is split on "kb/s" and the parts are summed; e.g.
                    // "12.5kb/s\n3kb/s" gives 15.5.
                    res = res.replaceAll("\\n", "");
                    String[] infos = res.split("kb/s");
                    BigDecimal reduce = Arrays.stream(infos).map(item -> new BigDecimal(item.trim())).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Cache layout per host: an hour string (YMDH) maps to a map from "yyyy-MM-dd
                    // HH:mm:ss" to rate. Earlier hours are kept and this sample is added to the
                    // current hour's map, which getHostItem reads.
                    Map<String, Map<String, String>> list = cache.get(Constant.NET_RATE_CACHE_KEY.getCode() + a.getId(), Map.class);
                    Date date = new Date();
                    String hms = DateUtil.format(date, "yyyy-MM-dd HH:mm:ss");
                    String h = DateUtil.format(date, Constant.YMDH.getCode());
                    if (CollectionUtil.isNotEmpty(list)) {
                        mapHour.putAll(list);
                        Map<String, String> val = list.get(h);
                        if (CollectionUtil.isNotEmpty(val)) {
                            mapSec.putAll(val);
                        }
                    }
                    mapSec.put(hms, reduce + "");
                    mapHour.put(h, mapSec);
                    cache.put(Constant.NET_RATE_CACHE_KEY.getCode() + a.getId(), mapHour);
                }
            }
        } catch (Exception e) {
            JschSessionPool.INSTANCE.close(a.getIp());

        }
    }
}

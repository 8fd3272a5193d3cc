package com.velvedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.core.boot.utils.Constant;
import com.velvedex.dto.AddClusterDTO;
import com.velvedex.dto.ClusterConfigModifyDTO;
import com.velvedex.dto.EcsDTO;
import com.velvedex.dto.UpdateClusterDTO;
import com.velvedex.dto.VelvedexClusterConfigDTO;
import com.velvedex.dto.VelvedexClusterDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.SysFile;
import com.velvedex.entity.VelvedexCluster;
import com.velvedex.entity.VelvedexClusterConfig;
import com.velvedex.enums.ConfigSynStateEnum;
import com.velvedex.exception.BizException;
import com.velvedex.service.IFileService;
import com.velvedex.service.IVelveDexService;
import com.velvedex.service.IVelvedexClusterConfigService;
import com.velvedex.service.IVelvedexClusterService;
import com.velvedex.service.impl.VelvedexClusterServiceImpl;
import com.velvedex.utils.LinuxShellUtils;
import com.velvedex.qo.HostStatusAndTypeQo;
import com.velvedex.qo.VelvedexClusterQO;
import com.velvedex.vo.ClusterItemVO;
import com.velvedex.vo.NodeItemVO;
import com.velvedex.vo.UserVO;
import com.velvedex.vo.VelvedexClusterVO;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockMultipartFile;

/** One two-node cluster on the stand-ins, created, deployed, changed and removed in order. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest extends BaseTest {
    static final String COORD_URL = "http://127.0.0.2:28080";
    /**
     * Installation root for all nodes; cluster() appends "coord" or "worker", and read() and the
     * folder-existence checks look under it on the local filesystem.
     */
    static final String BASE = System.getProperty("java.io.tmpdir") + "/vdx-cluster-test/";

    @Autowired
    IVelvedexClusterService clusterService;
    @Autowired
    IVelvedexClusterConfigService configService;
    @Autowired
    IVelveDexService velveDexService;
    @Autowired
    IFileService fileService;
    /**
     * The implementation class is injected so Order 5 can call getTotalNodeMemory to recompute the
     * expected RAM total.
     */
    @Autowired
    VelvedexClusterServiceImpl clusterImpl;

    UserVO otherUser;
    Ecs coordHost;
    Ecs workerHost;
    SysFile v100;
    SysFile v110;
    /**
     * The cluster code, which equals the owner's user id as a string, as Order 1 checks by listing
     * another user's cluster under that user's id.
     */
    String code;

    @BeforeAll
    void setUp() throws Exception {
        // another user's host on the coordinator's address, added first, carries no node
        otherUser = login(registerNewUser());
        addHosts("127.0.0.2");
        // Reassigning user and logging in rebinds the token, so the hosts below and the cluster
        // belong to this second user.
        user = login(registerNewUser());
        code = user.getId().toString();
        // addHosts keeps the requested order, so index 0 is the coordinator host and index 1 the
        // worker host.
        List<Ecs> hosts = addHosts("127.0.0.2", "127.0.0.1");
        coordHost = hosts.get(0);
        workerHost = hosts.get(1);
        // System packages are listed newest first, so index 0 is 1.1.0 and index 1 is 1.0.0.
        List<SysFile> packages = fileService.listFileBySystemUpLoad();
        v110 = packages.get(0);
        v100 = packages.get(1);
        // Clears leftovers of earlier runs so the later checks that folders exist or are gone see
        // only this run's files.
        FileUtil.del(BASE);
    }

    /**
     * Instead of a fresh user per test, rebinds the owner's token, which an earlier test may have
     * replaced by logging in as someone else.
     */
    @Override
    void loginNewUser() {
        bindToken(user.getToken());
    }

    /**
     * Left empty so the hosts, and with them the cluster, survive from one ordered test to the
     * next.
     */
    @Override
    void deleteHosts() {
    }

    @AfterAll
    void tearDown() {
        bindToken(user.getToken());
        super.deleteHosts();
        user = otherUser;
        super.deleteHosts();
    }

    /**
     * Type "2" makes a coordinator and "1" a worker, as the refusal of a workers-only cluster and
     * the node counts in Order 5 show. Every node listens on 28080; they differ by host address.
     */
    static VelvedexClusterDTO node(String type, Ecs ecs) {
        VelvedexClusterDTO dto = new VelvedexClusterDTO();
        dto.setNodeType(type);
        dto.setEcsId(ecs.getId());
        dto.setPort(28080);
        return dto;
    }

    /**
     * Builds a creation request of type 1 for the 1.0.0 package that starts after deployment.
     * Order 1 switches to type 2 with a code to try to join another cluster. The path "coord"
     * yields BASE + "coord/".
     */
    AddClusterDTO cluster(String path, VelvedexClusterDTO... nodes) {
        AddClusterDTO dto = new AddClusterDTO();
        dto.setType(1);
        dto.setName("Test");
        dto.setUpgradeWay("offline");
        dto.setFileId(v100.getId().toString());
        dto.setInstallationPath(BASE + path + "/");
        dto.setDtos(List.of(nodes));
        dto.setIsStart(true);
        return dto;
    }

    /**
     * Reloads the node from the database on every call, so version and sync state reflect what the
     * last service call wrote rather than a stale copy.
     */
    VelvedexCluster nodeOn(Ecs ecs) {
        return clusterService.getByEcsId(ecs.getId());
    }

    /**
     * Any failure, such as a stopped coordinator, a refused connection or a body that is not JSON,
     * yields an empty object after at most the 2 s timeout, so pollers treat it as no state yet.
     */
    static JSONObject states() {
        try {
            return JSONUtil.parseObj(HttpUtil.get(COORD_URL + Constant.URL_STATE_SUFFIX.getCode(), 2000));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Keys of the state object are node URIs; null means the coordinator does not list that node
     * or could not be reached.
     */
    static String nodeState(String uri) {
        JSONObject state = states().getJSONObject(uri);
        return state == null ? null : state.getStr("state");
    }

    /**
     * Works because the hosts are loopback addresses on this machine, so a node's deploy path is a
     * local folder. A missing file reads as "", which is what the stop check compares against.
     */
    static String read(VelvedexCluster node, String file) {
        File f = new File(LinuxShellUtils.getDeployPath(node) + file);
        return f.isFile() ? FileUtil.readUtf8String(f) : "";
    }

    /**
     * Loads the whole 1.0.0 config list of the given node, with -1 used for the cluster-level
     * entries, and copies it into DTOs. It sets the value on every entry whose key matches and
     * returns the full list as the save request; an unknown key leaves the list unchanged.
     */
    ClusterConfigModifyDTO modify(Integer clusterId, String key, String value) {
        List<VelvedexClusterConfigDTO> list = configService.listClusterConfig(user.getId(), clusterId, "1.0.0").stream()
                .map(c -> BeanUtil.copyProperties(c, VelvedexClusterConfigDTO.class)).collect(Collectors.toList());
        list.stream().filter(c -> c.getProKeyName().equals(key)).forEach(c -> c.setProValue(value));
        ClusterConfigModifyDTO dto = new ClusterConfigModifyDTO();
        dto.setClusterId(clusterId);
        dto.setVersion("1.0.0");
        dto.setConfigList(list);
        return dto;
    }

    @Test
    @Order(1)
    void createRefusalsThenClusterWithDefaultsPerNode() throws Exception {
        AddClusterDTO noHosts = cluster("coord");
        // With no nodes the request is refused before name or package are checked; the next two
        // requests add a coordinator so that the missing name and the unknown package id "-5" are
        // what fails.
        assertEquals("请添加主机等信息!", assertThrows(BizException.class, () -> clusterService.insertCluster(noHosts)).getMessage());
        AddClusterDTO noName = cluster("coord", node("2", coordHost));
        noName.setName(null);
        assertEquals("集群名称不能为空", assertThrows(BizException.class, () -> clusterService.insertCluster(noName)).getMessage());
        AddClusterDTO noPackage = cluster("coord", node("2", coordHost));
        noPackage.setFileId("-5");
        assertEquals("请选择您的安装包!", assertThrows(BizException.class, () -> clusterService.insertCluster(noPackage)).getMessage());

        String userName = user.getUserName();
        // The guide check passes while the user has no cluster and refuses once one exists.
        clusterService.checkGuide();
        clusterService.insertCluster(cluster("coord", node("2", coordHost)));
        assertEquals("当前用户已经创建集群,请勿重复创建", assertThrows(BizException.class, () -> clusterService.checkGuide()).getMessage());
        List<VelvedexCluster> nodes = clusterService.listClusterByCode(code);
        assertEquals(1, nodes.size());
        assertEquals(nodes, clusterService.listCurrentUserCluster());
        VelvedexCluster coord = nodeOn(coordHost);
        assertEquals("1.0.0", coord.getVersion());
        // The coordinator gets its own copy of every system default entry for 1.0.0, while the
        // cluster-level list under -1 holds 7 entries.
        assertEquals(configService.listSysDefaultConfig("1.0.0").size(), configService.listClusterConfig(user.getId(), coord.getId(), "1.0.0").size());
        assertEquals(7, configService.listClusterConfig(user.getId(), -1, "1.0.0").size());

        // another user, on a host that is down, may neither create a cluster without a coordinator,
        // nor control its nodes, nor take this user's cluster code
        user = login(registerNewUser());
        // Port 2299 has no SSH listener, yet the host is still saved, so the cluster below can be
        // created on it and only controlling the node fails with a connection error.
        EcsDTO down = host("127.0.0.3");
        down.setPort(2299);
        ecsService.add(List.of(down));
        List<Ecs> otherHosts = ecsService.listByUserId();
        AddClusterDTO workersOnly = cluster("other", node("1", otherHosts.get(0)));
        assertEquals("请至少设置一个协调节点!", assertThrows(BizException.class, () -> clusterService.insertCluster(workersOnly)).getMessage());
        assertTrue(clusterService.listClusterByCode(user.getId().toString()).isEmpty());
        clusterService.insertCluster(cluster("other", node("2", otherHosts.get(0))));
        Integer downNode = clusterService.listClusterByCode(user.getId().toString()).get(0).getId();
        assertEquals("主机:127.0.0.3连接异常!", assertThrows(BizException.class, () -> velveDexService.changeNodeState(downNode, "start")).getMessage());
        AddClusterDTO join = cluster("other", node("2", otherHosts.get(0)));
        join.setType(2);
        join.setCode(code);
        // Joining with the owner's code is refused because this user already has a cluster, and
        // the user's single node stays as it was.
        assertEquals("当前用户已经创建集群,无法再次创建!", assertThrows(BizException.class, () -> clusterService.insertCluster(join)).getMessage());
        assertEquals(List.of(downNode), clusterService.listClusterByCode(user.getId().toString()).stream().map(VelvedexCluster::getId).toList());
        // Deleting by cluster code removes the node; the host is then deleted separately.
        clusterService.deleteCluster(List.of(user.getId().toString()));
        assertTrue(clusterService.listClusterByCode(user.getId().toString()).isEmpty());
        ecsService.delete(otherHosts.stream().map(Ecs::getId).collect(Collectors.toList()));
        // Logging back in as the owner rebinds that token and reassigns user, so the later ordered
        // tests act as the owner again.
        user = login(userName);
        assertEquals(1, clusterService.listClusterByCode(code).size());
    }

    @Test
    @Order(2)
    void configIsGroupedAndChangesAreSavedPerNode() {
        VelvedexCluster coord = nodeOn(coordHost);
        assertEquals("discovery.uri 不能为:http://127.0.0.1:28080",
                assertThrows(BizException.class, () -> configService.modifyConfigList(modify(-1, "http-server.http.port", "28080"))).getMessage());
        configService.modifyConfigList(modify(-1, "discovery.uri", COORD_URL));
        assertEquals(List.of(COORD_URL), configService.listDiscoveryUri(code, "1.0.0"));
        assertEquals(List.of(COORD_URL), configService.listDiscoveryUri(coord.getId(), "1.0.0"));
        // Saving marks the coordinator unsynchronized; only deployment or restart writes the files
        // and changes this state.
        assertEquals(ConfigSynStateEnum.UN_SYN.getType(), nodeOn(coordHost).getConfigSynState());
        assertEquals(List.of("1"), configService.listConfigGroup(user.getId(), coord.getId(), "1.0.0"));
        Map<String, Object> display = configService.getClusterConfig(code);
        // The display map has four sections. The config section holds group maps keyed "config" +
        // group number and the tab index 1, matching the single group "1" found above.
        assertEquals(List.of("config", "jvm", "log", "node"), display.keySet().stream().sorted().toList());
        Map<?, ?> config = (Map<?, ?>) display.get("config");
        assertEquals(COORD_URL, ((Map<?, ?>) config.get("config1")).get("discovery.uri"));
        assertEquals(1, config.get("configTabIndex"));
    }

    @Test
    @Order(3)
    @ExtendWith(OutputCaptureExtension.class)
    void deployStartsTheCoordinatorAndAddNodeAWorkerItLists(CapturedOutput output) throws Exception {
        // A package row whose file does not exist on disk. The failure is logged to stdout and not
        // thrown, so the captured output is the only place it shows.
        SysFile missing = new SysFile();
        missing.setVersion("1.0.0");
        missing.setFileName("missing.tar.gz");
        missing.setFilePath(BASE + "missing.tar.gz");
        missing.setCreateUserId(user.getId());
        fileService.save(missing);
        Integer coordId = nodeOn(coordHost).getId();
        velveDexService.deployNodeList(missing.getId(), List.of(nodeOn(coordHost)), List.of(coordHost), true);
        assertTrue(output.getOut().contains("node:" + coordId + ",deployed err:"));
        assertTrue(output.getOut().contains("节点:" + coordId + "部署失败:安装包不存在!"));
        // Removed again so later package listings still hold only the two system packages.
        fileService.removeById(missing.getId());

        velveDexService.deployCluster(v100.getId(), true);
        // The coordinator may take up to 60 s to report active; on timeout the message shows the
        // whole state object.
        assertTrue(waitFor(() -> "active".equals(nodeState(COORD_URL)), 60), states().toString());
        VelvedexCluster coord = nodeOn(coordHost);
        // The rendered files carry the discovery.uri saved in Order 2, the coordinator flag and
        // the JVM heap setting.
        assertTrue(read(coord, "etc/config.properties").contains("discovery.uri=" + COORD_URL));
        assertTrue(read(coord, "etc/config.properties").contains("coordinator=true"));
        assertTrue(read(coord, "etc/jvm.config").contains("-Xmx256m"));

        AddClusterDTO worker = cluster("worker", node("1", workerHost));
        // Adding a node deploys and starts it on the worker host using the same installation path
        // scheme, under BASE + "worker/".
        assertEquals("操作成功", clusterService.addNode(worker));
        assertTrue(waitFor(() -> "active".equals(nodeState("http://127.0.0.1:28080")), 60), states().toString());
        assertTrue(read(nodeOn(workerHost), "etc/config.properties").contains("coordinator=false"));
        // The unfiltered listing may include nodes of other clusters, so only the nodes under this
        // cluster code are counted.
        assertEquals(2, clusterService.listClusterNoPage(new VelvedexClusterQO()).stream()
                .filter(n -> code.equals(n.getClusterCode())).count());
    }

    @Test
    @Order(4)
    void changedConfigIsPushedToTheHost() {
        VelvedexCluster coord = nodeOn(coordHost);
        // A one-byte file uploaded for this cluster code, later referenced by a file-type entry.
        SysFile extra = fileService.uploadConfigFile(new MockMultipartFile("file", "extra.txt", null, "x".getBytes()), null, code);
        // The file entry starts as a copy of the node.environment entry so that it keeps its node,
        // group and version, and only key, type and value are replaced; the value is "/upload/" +
        // code + "/" + the stored file name.
        ClusterConfigModifyDTO staging = modify(coord.getId(), "node.environment", "staging");
        VelvedexClusterConfigDTO file = BeanUtil.copyProperties(staging.getConfigList().stream()
                .filter(c -> c.getProKeyName().equals("node.environment")).findFirst().get(), VelvedexClusterConfigDTO.class);
        file.setProKeyName("extra.file");
        file.setProType("file");
        file.setProValue("/upload/" + code + "/" + extra.getFileName());
        staging.getConfigList().add(file);
        configService.modifyConfigList(staging);
        // Saving writes nothing to the host; the files change only when the configuration is
        // deployed.
        assertFalse(read(coord, "etc/node.properties").contains("staging"));
        velveDexService.deployClusterConfigFile(code);
        assertTrue(read(coord, "etc/node.properties").contains("node.environment=staging"));
        // The file entry places the uploaded content in the deploy root as extra.txt.
        assertEquals("x", read(coord, "extra.txt"));
        VelvedexCluster worker = nodeOn(workerHost);
        // The change targeted the coordinator only, so the worker keeps the default environment.
        assertTrue(read(worker, "etc/node.properties").contains("node.environment=production"));

        // a group that cannot be written stops the restart, and the node is not marked synchronized
        ClusterConfigModifyDTO broken = modify(worker.getId(), "io.velvedex", "INFO");
        VelvedexClusterConfigDTO log = broken.getConfigList().stream().filter(c -> c.getProKeyName().equals("io.velvedex")).findFirst().get();
        // A file path without a leading slash makes the restart throw, and the node stays
        // unsynchronized.
        log.setFilePath("log.properties");
        configService.modifyConfigList(broken);
        assertThrows(BizException.class, () -> velveDexService.restartNode(worker.getId()));
        assertEquals(ConfigSynStateEnum.UN_SYN.getType(), nodeOn(workerHost).getConfigSynState());
        // With a leading slash the path is taken under the deploy root, so the group lands in
        // etc/log.properties.
        log.setFilePath("/etc/log.properties");
        configService.modifyConfigList(broken);
        velveDexService.deployClusterConfigFile(code);
        assertTrue(read(worker, "etc/log.properties").contains("io.velvedex=INFO"));
    }

    @Test
    @Order(5)
    void stateComesFromTheRunningNodes() {
        VelvedexCluster coord = nodeOn(coordHost);
        VelvedexCluster worker = nodeOn(workerHost);
        // Both nodes are still running from Order 3, and the page reports each one active; the
        // role is the failure message.
        List<VelvedexClusterVO> page = clusterService.selectVelvedexClusterPage(new VelvedexClusterQO()).getRecords();
        assertEquals(2, page.size());
        page.forEach(n -> assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), n.getState(), n.getRole()));
        // The newer 1.1.0 system package makes the page offer 1.1.0 as the new version.
        assertEquals("1.1.0", page.get(0).getNewVersion());
        VelvedexClusterQO byIp = new VelvedexClusterQO();
        byIp.setIp("127.0.0.1");
        // Filtering by IP with a page size of 1 returns just the worker, with a total of 1, so the
        // filter applies before paging.
        byIp.setPageSize(1);
        IPage<VelvedexClusterVO> found = clusterService.selectVelvedexClusterPage(byIp);
        assertEquals(List.of(worker.getId()), found.getRecords().stream().map(VelvedexClusterVO::getId).toList());
        assertEquals(1, found.getTotal());
        // The map built from the coordinator's view is keyed by the IPs of both nodes' hosts.
        assertEquals(List.of("127.0.0.1", "127.0.0.2"), clusterService.getMap(List.of(COORD_URL)).keySet().stream().sorted().toList());

        JSONObject states = states();
        // Recomputes the expected RAM by running each node's live totalNodeMemory through the same
        // conversion the service uses and summing; the service result must match within 0.001.
        double ram = states.values().stream()
                .mapToDouble(v -> clusterImpl.getTotalNodeMemory(((JSONObject) v).getStr("totalNodeMemory"))).sum();
        Map<String, String> item = clusterService.queryClusterItem(code);
        assertEquals(ram, Double.parseDouble(item.get("ram")), 0.001);
        assertEquals("2", item.get("runNodeNum"));

        ClusterItemVO v2 = clusterService.queryClusterItemV2(code);
        assertEquals(2L, v2.getNodeRunNum());
        assertEquals("1.0.0", v2.getClusterVer());
        assertEquals(List.of(COORD_URL), v2.getAddress());
        assertFalse("0".equals(v2.getUptime()));
        NodeItemVO nodeItem = clusterService.queryNodeItemV2(worker.getId());
        assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), nodeItem.getState());
        // The nodes run on this machine, so the node's total CPU equals the local processor count.
        assertEquals(Runtime.getRuntime().availableProcessors(), nodeItem.getTotalCpu().intValue());
        assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), clusterService.queryNodeItemV2(coord.getId()).getState());

        Map<String, String> total = clusterService.queryTotalCluster();
        assertEquals("running", total.get("clusterState"));
        assertEquals("1", total.get("coordinatorNum"));
        assertEquals("1", total.get("workerNum"));
        HostStatusAndTypeQo hosts = clusterService.getHostStatusAndType();
        assertEquals(2, hosts.getTotal());
        // The survival rate is a count of hosts that are up, 2 here, and drops to 1 once the
        // worker stops in Order 8.
        assertEquals(2L, hosts.getSurvivalRate());
    }

    @Test
    @Order(6)
    void chartAveragesTheCachedNodeFigures() throws Exception {
        // Caches the current figures of all clusters, then waits just over a second before the
        // chart is read.
        clusterService.cacheAllClusterInfo();
        Thread.sleep(1100);
        com.velvedex.dto.ClusterEchartDTO chart = ecsService.clusterEchartInfo("0", -1);
        // The chart has 13 points. The newest point, index 12, holds the figures just cached,
        // while the oldest, index 0, has no samples and shows 0.
        assertEquals(13, chart.getMenInfoList().size());
        assertTrue(chart.getMenInfoList().get(12).getValue().doubleValue() > 0, chart.toString());
        assertTrue(chart.getDiskInfoList().get(12).getValue().doubleValue() > 0, chart.toString());
        assertEquals(0, chart.getMenInfoList().get(0).getValue().doubleValue(), chart.toString());
    }

    @Test
    @Order(7)
    void nodeLogIsDownloadedAndServed(@org.springframework.boot.test.web.server.LocalServerPort int port) throws Exception {
        // A name containing "../" is refused before any download starts.
        assertEquals("文件名不合法!", assertThrows(BizException.class,
                () -> ecsService.logFileDownload(coordHost.getId(), "../etc/config.properties", null)).getMessage());
        // Refreshing the cached host info lets the detail report the node's state and list the log
        // files found on the host.
        ecsService.cacheAllEcsInfo();
        Ecs one = ecsService.one(coordHost.getId());
        assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), one.getState());
        assertTrue(one.getLogFileQO().getLogFilePaths().contains("server.log"), one.getLogFileQO().toString());
        String path = ecsService.logFileDownload(coordHost.getId(), "server.log", null);
        assertEquals("/down/127.0.0.2/server.log", path);
        // Compares the first line of the node's own log with the served content.
        assertTrue(HttpUtil.get("http://localhost:" + port + path).contains(read(nodeOn(coordHost), "log/server.log").split("\n")[0]));
    }

    @Test
    @Order(8)
    void stopStartAndRestartRunTheLauncher() throws Exception {
        VelvedexCluster worker = nodeOn(workerHost);
        // The launcher pid file holds the running worker's pid; stopping removes its content, so
        // read() returns "".
        String pid = read(worker, "var/run/launcher.pid");
        velveDexService.changeNodeState(worker.getId(), "stop");
        assertEquals("", read(worker, "var/run/launcher.pid"));
        // The coordinator keeps listing the stopped worker as shutting_down, and every count below
        // takes it from there: one closed node and a survival rate of 1.
        assertTrue(waitFor(() -> "shutting_down".equals(nodeState("http://127.0.0.1:28080")), 20));
        assertEquals(Constant.NODE_STATE_SHUTTING_DOWN.getCode(), clusterService.queryNodeItemV2(worker.getId()).getState());
        assertEquals(1L, clusterService.queryClusterItemV2(code).getNodecloseNum());
        assertEquals("1", clusterService.queryClusterItem(code).get("closeNodeNum"));
        assertEquals(1L, clusterService.getHostStatusAndType().getSurvivalRate());
        assertTrue(clusterService.selectVelvedexClusterPage(new VelvedexClusterQO()).getRecords().stream()
                .anyMatch(n -> n.getId().equals(worker.getId()) && Constant.NODE_STATE_SHUTTING_DOWN.getCode().equals(n.getState())));

        // Starting through the batch call writes a new pid, proving the launcher started a new
        // process.
        velveDexService.changeClassState("start", List.of(worker.getId()));
        assertTrue(waitFor(() -> "active".equals(nodeState("http://127.0.0.1:28080")), 60));
        assertFalse(pid.equals(read(worker, "var/run/launcher.pid")));
        String started = read(worker, "var/run/launcher.pid");
        // Restart is synchronous: the pid has changed as soon as the call returns, and the worker
        // is marked synchronized now that the log group from Order 4 has a valid path.
        velveDexService.restartNode(worker.getId());
        assertFalse(started.equals(read(worker, "var/run/launcher.pid")));
        assertEquals(ConfigSynStateEnum.SYN.getType(), nodeOn(workerHost).getConfigSynState());
        // Waits for active again so the upgrade in Order 9 starts from a running cluster.
        assertTrue(waitFor(() -> "active".equals(nodeState("http://127.0.0.1:28080")), 60));
    }

    @Test
    @Order(9)
    void upgradeMovesNodesWithTheirConfig() throws Exception {
        // A package of version 0.9.0 with no default configuration makes the upgrade refuse before
        // any node is touched; the row is removed afterwards.
        SysFile bare = new SysFile();
        bare.setVersion("0.9.0");
        bare.setFileName("none.tar.gz");
        bare.setCreateUserId(user.getId());
        fileService.save(bare);
        UpdateClusterDTO dto = new UpdateClusterDTO();
        dto.setFileId(bare.getId());
        dto.setNodeIds(List.of());
        dto.setIsStart(true);
        assertEquals("0.9.0版本没有默认配置项,请更换版本!", assertThrows(BizException.class, () -> velveDexService.updateClusterVersion(dto)).getMessage());
        fileService.removeById(bare.getId());
        assertEquals("两个版本不能一致", assertThrows(BizException.class, () -> configService.copyDefaultConfig("1.0.0", "1.0.0")).getMessage());

        // Copies the 1.0.0 defaults to 1.1.0, which the upgrade needs, since a version without
        // defaults is refused as shown above.
        configService.copyDefaultConfig("1.0.0", "1.1.0");
        assertEquals(configService.listSysDefaultConfig("1.0.0").size(), configService.listSysDefaultConfig("1.1.0").size());
        // Updating the cluster with the 1.1.0 package and no nodes gives the nodes 1.1.0
        // configuration entries; the worker now has 7.
        AddClusterDTO update = cluster("coord");
        update.setFileId(v110.getId().toString());
        clusterService.updateCluster(update);
        assertEquals(7, configService.listClusterConfig(user.getId(), nodeOn(workerHost).getId(), "1.1.0").size());
        dto.setFileId(v110.getId());
        // With an empty node list the upgrade still moves the coordinator to 1.1.0, and getVersion
        // reports 1.1.0 for both the cluster (-1) and the node.
        velveDexService.updateClusterVersion(dto);
        VelvedexCluster coord = nodeOn(coordHost);
        assertEquals("1.1.0", coord.getVersion());
        assertEquals(Map.of("version", "1.1.0"), velveDexService.getVersion(-1));
        assertEquals(Map.of("version", "1.1.0"), velveDexService.getVersion(coord.getId()));
        // The staging environment set in Order 4 survives the upgrade, and the old 1.0.0 server
        // folder is gone.
        assertTrue(read(coord, "etc/node.properties").contains("node.environment=staging"));
        assertFalse(new File(BASE + "coord/velvedex-server-1.0.0").exists());
        // The coordinator may take up to 60 s to serve version 1.1.0; errors while it restarts
        // count as not yet.
        assertTrue(waitFor(() -> {
            try {
                return HttpUtil.get(COORD_URL + Constant.URL_VERSION_SUFFIX.getCode(), 2000).contains("1.1.0");
            } catch (Exception e) {
                return false;
            }
        }, 60));
        assertTrue(configService.listClusterConfig(user.getId(), -1, "1.1.0").size() > 0);
    }

    @Test
    @Order(10)
    void removalDeletesNodesConfigAndFolders() {
        VelvedexCluster worker = nodeOn(workerHost);
        // Removing the worker by id deletes its row, its 1.1.0 configuration and its installation
        // folder.
        velveDexService.removeColonyOrNode(Constant.STOP.getCode(), List.of(worker.getId()), true);
        assertEquals(null, clusterService.getById(worker.getId()));
        assertTrue(configService.listClusterConfig(user.getId(), worker.getId(), "1.1.0").isEmpty());
        assertFalse(new File(BASE + "worker").exists());

        VelvedexCluster coord = nodeOn(coordHost);
        // Deleting the coordinator's host also removes its node and folder. The stopped
        // coordinator no longer answers, so states() returns an empty object.
        ecsService.delete(List.of(coordHost.getId()));
        assertEquals(null, clusterService.getById(coord.getId()));
        assertFalse(new File(BASE + "coord").exists());
        assertEquals(0, states().size());
        configService.delClusterConfig(user.getId(), -1, "1.1.0");
        assertTrue(configService.listClusterConfig(user.getId(), -1, "1.1.0").isEmpty());
        // After the cluster-level entries are deleted, the no-argument delete leaves nothing under
        // the cluster code.
        configService.deleteClusterConfig();
        assertTrue(configService.listConfigByClusterCode(code).isEmpty());
    }
}

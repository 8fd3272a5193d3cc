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

import com.velvedex.core.boot.utils.Constant;
import com.velvedex.dto.AddClusterDTO;
import com.velvedex.dto.ClusterConfigModifyDTO;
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
import org.springframework.beans.factory.annotation.Autowired;

/** J12 to J16 (and J9): one two-node cluster on the stand-ins, created, deployed, changed and removed in order. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest extends BaseTest {
    static final String COORD_URL = "http://127.0.0.2:28080";
    static final String BASE = System.getProperty("java.io.tmpdir") + "/vdx-cluster-test/";

    @Autowired
    IVelvedexClusterService clusterService;
    @Autowired
    IVelvedexClusterConfigService configService;
    @Autowired
    IVelveDexService velveDexService;
    @Autowired
    IFileService fileService;

    Ecs coordHost;
    Ecs workerHost;
    SysFile v100;
    SysFile v110;
    String code;

    @BeforeAll
    void setUp() throws Exception {
        user = login(registerNewUser());
        code = user.getId().toString();
        List<Ecs> hosts = addHosts("127.0.0.2", "127.0.0.1");
        coordHost = hosts.get(0);
        workerHost = hosts.get(1);
        List<SysFile> packages = fileService.listFileBySystemUpLoad();
        v110 = packages.get(0);
        v100 = packages.get(1);
        FileUtil.del(BASE);
    }

    @Override
    void loginNewUser() {
        bindToken(user.getToken());
    }

    @Override
    void deleteHosts() {
    }

    @AfterAll
    void tearDown() {
        bindToken(user.getToken());
        super.deleteHosts();
    }

    static VelvedexClusterDTO node(String type, Ecs ecs) {
        VelvedexClusterDTO dto = new VelvedexClusterDTO();
        dto.setNodeType(type);
        dto.setEcsId(ecs.getId());
        dto.setPort(28080);
        return dto;
    }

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

    VelvedexCluster nodeOn(Ecs ecs) {
        return clusterService.getByEcsId(ecs.getId());
    }

    static JSONObject states() {
        try {
            return JSONUtil.parseObj(HttpUtil.get(COORD_URL + Constant.URL_STATE_SUFFIX.getCode(), 2000));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static String nodeState(String uri) {
        JSONObject state = states().getJSONObject(uri);
        return state == null ? null : state.getStr("state");
    }

    static String read(VelvedexCluster node, String file) {
        File f = new File(node.getInstallationPath() + "velvedex-server-" + node.getVersion() + "/" + file);
        return f.isFile() ? FileUtil.readUtf8String(f) : "";
    }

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
        assertEquals("请添加主机等信息!", assertThrows(BizException.class, () -> clusterService.insertCluster(noHosts)).getMessage());
        AddClusterDTO noName = cluster("coord", node("2", coordHost));
        noName.setName(null);
        assertEquals("集群名称不能为空", assertThrows(BizException.class, () -> clusterService.insertCluster(noName)).getMessage());
        AddClusterDTO noPackage = cluster("coord", node("2", coordHost));
        noPackage.setFileId("-5");
        assertEquals("请选择您的安装包!", assertThrows(BizException.class, () -> clusterService.insertCluster(noPackage)).getMessage());

        clusterService.checkGuide();
        clusterService.insertCluster(cluster("coord", node("2", coordHost)));
        assertEquals("当前用户已经创建集群,请勿重复创建", assertThrows(BizException.class, () -> clusterService.checkGuide()).getMessage());
        List<VelvedexCluster> nodes = clusterService.listClusterByCode(code);
        assertEquals(1, nodes.size());
        assertEquals(nodes, clusterService.listCurrentUserCluster());
        VelvedexCluster coord = nodeOn(coordHost);
        assertEquals("1.0.0", coord.getVersion());
        assertEquals(configService.listSysDefaultConfig("1.0.0").size(), configService.listClusterConfig(user.getId(), coord.getId(), "1.0.0").size());
        assertEquals(7, configService.listClusterConfig(user.getId(), -1, "1.0.0").size());

        // another user may neither join without a coordinator nor take this user's cluster code
        String other = login(registerNewUser()).getToken();
        List<Ecs> otherHosts = addHosts("127.0.0.3");
        AddClusterDTO workersOnly = cluster("other", node("1", otherHosts.get(0)));
        assertEquals("请至少设置一个协调节点!", assertThrows(BizException.class, () -> clusterService.insertCluster(workersOnly)).getMessage());
        AddClusterDTO join = cluster("other", node("2", otherHosts.get(0)));
        join.setType(2);
        join.setCode(code);
        assertEquals("当前用户已经创建集群,无法再次创建!", assertThrows(BizException.class, () -> clusterService.insertCluster(join)).getMessage());
        ecsService.delete(otherHosts.stream().map(Ecs::getId).collect(Collectors.toList()));
        bindToken(user.getToken());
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
        assertEquals(ConfigSynStateEnum.UN_SYN.getType(), nodeOn(coordHost).getConfigSynState());
        assertEquals(List.of("1"), configService.listConfigGroup(user.getId(), coord.getId(), "1.0.0"));
        Map<String, Object> display = configService.getClusterConfig(code);
        assertEquals(List.of("config", "jvm", "log", "node"), display.keySet().stream().sorted().toList());
        Map<?, ?> config = (Map<?, ?>) display.get("config");
        assertEquals(COORD_URL, ((Map<?, ?>) config.get("config1")).get("discovery.uri"));
        assertEquals(1, config.get("configTabIndex"));
    }

    @Test
    @Order(3)
    void deployStartsTheCoordinatorAndAddNodeAWorkerItLists() throws Exception {
        velveDexService.deployCluster(v100.getId(), true);
        assertTrue(waitFor(() -> "active".equals(nodeState(COORD_URL)), 60), states().toString());
        VelvedexCluster coord = nodeOn(coordHost);
        assertTrue(read(coord, "etc/config.properties").contains("discovery.uri=" + COORD_URL));
        assertTrue(read(coord, "etc/config.properties").contains("coordinator=true"));
        assertTrue(read(coord, "etc/jvm.config").contains("-Xmx256m"));

        AddClusterDTO worker = cluster("worker", node("1", workerHost));
        assertEquals("操作成功", clusterService.addNode(worker));
        assertTrue(waitFor(() -> "active".equals(nodeState("http://127.0.0.1:28080")), 60), states().toString());
        assertTrue(read(nodeOn(workerHost), "etc/config.properties").contains("coordinator=false"));
        assertEquals(2, clusterService.listClusterNoPage(new com.velvedex.qo.VelvedexClusterQO()).stream()
                .filter(n -> code.equals(n.getClusterCode())).count());
    }

    @Test
    @Order(4)
    void changedConfigIsPushedToTheHost() {
        VelvedexCluster coord = nodeOn(coordHost);
        configService.modifyConfigList(modify(coord.getId(), "node.environment", "staging"));
        assertFalse(read(coord, "etc/node.properties").contains("staging"));
        velveDexService.deployClusterConfigFile(code);
        assertTrue(read(coord, "etc/node.properties").contains("node.environment=staging"));
        assertTrue(read(nodeOn(workerHost), "etc/node.properties").contains("node.environment=production"));
    }
}

/*
 * Drives the application's services directly from main rather than over HTTP. The caller's
 * identity therefore comes from a mock request holding the login token, bound to the current
 * thread before any host or cluster call. Each step feeds the next: the login gives the token and
 * user id, the host listing gives the host id, the system package list gives the file id, and the
 * user id also keys the cluster detail query. Cleanup is split: run deletes the host, and main
 * closes the context, SSH sessions and pool even when a step throws.
 */
package com.velvedex.example;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.thread.GlobalThreadPool;
import cn.hutool.extra.ssh.JschUtil;
import cn.hutool.json.JSONUtil;

import com.velvedex.VelveDexApplication;
import com.velvedex.dto.AddClusterDTO;
import com.velvedex.dto.ClusterConfigModifyDTO;
import com.velvedex.dto.EcsDTO;
import com.velvedex.dto.VelvedexClusterConfigDTO;
import com.velvedex.dto.VelvedexClusterDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.User;
import com.velvedex.service.IEcsService;
import com.velvedex.service.IFileService;
import com.velvedex.service.IUserService;
import com.velvedex.service.IVelveDexService;
import com.velvedex.service.IVelvedexClusterConfigService;
import com.velvedex.service.IVelvedexClusterService;
import com.velvedex.vo.ClusterItemVO;
import com.velvedex.vo.UserVO;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The README's example: on the program's own context, a new user adds the stand-in host 127.0.0.3,
 * creates a one-node cluster on it, deploys and starts it, and prints the cluster's detail.
 */
public class ClusterExample {

    public static void main(String[] args) throws Exception {
        // as command-line arguments, which application.yml does not override
        ConfigurableApplicationContext context = new SpringApplicationBuilder(VelveDexApplication.class)
                .run("--velvedex.downloadUrl=http://127.0.0.1:18080/", "--server.port=0");
        try {
            run(context);
        } finally {
            context.close();
            // the pooled SSH sessions' and the shared pool's threads would keep the JVM alive
            JschUtil.closeAll();
            GlobalThreadPool.shutdown(false);
        }
    }

    private static void run(ConfigurableApplicationContext context) throws Exception {
        IUserService users = context.getBean(IUserService.class);
        IEcsService hosts = context.getBean(IEcsService.class);
        IVelvedexClusterService clusters = context.getBean(IVelvedexClusterService.class);
        IVelvedexClusterConfigService configs = context.getBean(IVelvedexClusterConfigService.class);
        IVelveDexService deployer = context.getBean(IVelveDexService.class);

        User user = new User();
        // The timestamp makes the user name unique for each run, so registration does not meet an
        // existing name.
        user.setUserName("example-" + System.currentTimeMillis());
        user.setPassWord("example");
        users.register(user);
        UserVO login = users.login(user);
        // the caller's part: the request that carries the token
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer " + login.getToken());
        // RequestContextHolder binds this request to the calling thread only, not as inheritable.
        // Service code that reads the current request sees the token on this thread but not on
        // threads it starts.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

        EcsDTO host = new EcsDTO();
        host.setName("example");
        host.setIp("127.0.0.3");
        host.setServiceIp("127.0.0.3");
        host.setPort(2222);
        host.setUserName("vdadmin");
        host.setPassWord("Vdadmin#2026");
        hosts.add(List.of(host));
        // The user is new, so the first host in its list is the one just added.
        Ecs ecs = hosts.listByUserId().get(0);
        Thread.sleep(5000); // the run user is created on the host in the background

        AddClusterDTO cluster = new AddClusterDTO();
        cluster.setType(1);
        cluster.setName("example");
        cluster.setUpgradeWay("offline");
        // Index 1 is taken to be version 1.0.0. This matches the newest-first order checked in
        // PackageTest and the version used for the configs below.
        cluster.setFileId(context.getBean(IFileService.class).listFileBySystemUpLoad().get(1).getId().toString());
        cluster.setInstallationPath("/tmp/velvedex-example/");
        VelvedexClusterDTO node = new VelvedexClusterDTO();
        node.setNodeType("0");
        node.setEcsId(ecs.getId());
        node.setPort(28080);
        cluster.setDtos(List.of(node));
        clusters.insertCluster(cluster);

        ClusterConfigModifyDTO modify = new ClusterConfigModifyDTO();
        modify.setClusterId(-1);
        modify.setVersion("1.0.0");
        modify.setConfigList(configs.listClusterConfig(login.getId(), -1, "1.0.0").stream().map(c -> {
            VelvedexClusterConfigDTO dto = BeanUtil.copyProperties(c, VelvedexClusterConfigDTO.class);
            // The discovery URI is pointed at the host address and node port set above, so it
            // names the cluster's only node.
            if ("discovery.uri".equals(dto.getProKeyName())) {
                dto.setProValue("http://127.0.0.3:28080");
            }
            return dto;
        }).collect(Collectors.toList()));
        configs.modifyConfigList(modify);
        // The first argument is the package file id chosen above, not a cluster id.
        deployer.deployCluster(Integer.valueOf(cluster.getFileId()), true);

        String code = login.getId().toString();
        ClusterItemVO item = clusters.queryClusterItemV2(code);
        // Polls once a second for at most 60 tries, about a minute, then prints the last state
        // read, even if no node is running.
        for (int i = 0; i < 60 && item.getNodeRunNum() == 0; i++) {
            Thread.sleep(1000);
            item = clusters.queryClusterItemV2(code);
        }
        System.out.println("queryClusterItemV2: " + JSONUtil.toJsonPrettyStr(item));

        hosts.delete(List.of(ecs.getId()));
    }
}

/*
 * Covers host management as BaseTest's fresh user against SSH on port 2222: adding and updating by
 * IP, spreadsheet import, probing, paging and detail, deletion, and the host charts. Unreachable
 * hosts are modelled with port 2299 or with addresses that fail to connect. Spreadsheets are built
 * in memory, and the chart tests write samples straight into the Spring caches so that chart
 * points can be predicted.
 */
package com.velvedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.core.boot.utils.Constant;
import com.velvedex.core.tool.Md5Utils;
import com.velvedex.dto.EcsDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.qo.EcsQO;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.mock.web.MockMultipartFile;

/** Hosts on the SSH stand-in. */
class HostTest extends BaseTest {
    @Autowired
    CacheManager cacheManager;

    /**
     * Writes an xlsx workbook with a header row (host name, account, password, port, management
     * IP, service IP) followed by the given rows, flushes it to bytes and wraps them as the
     * multipart part "file".
     */
    private static MockMultipartFile xlsx(Object[]... rows) {
        ExcelWriter writer = ExcelUtil.getWriter(true);
        writer.writeRow(Arrays.asList("主机名", "账号", "密码", "端口", "管理IP", "业务IP"));
        for (Object[] row : rows) {
            writer.writeRow(Arrays.asList(row));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.flush(out, true);
        writer.close();
        return new MockMultipartFile("file", "hosts.xlsx", null, out.toByteArray());
    }

    /**
     * Columns follow the header order; the name is "h-" + ip, and the one address serves as both
     * management and service IP.
     */
    private static Object[] row(String ip, String password, int port) {
        return new Object[]{"h-" + ip, ADMIN, password, port, ip, ip};
    }

    @Test
    void addSavesEncryptedUpdatesByIpAndCreatesRunUser() throws Exception {
        EcsDTO blank = host("127.0.0.3");
        blank.setPassWord(" ");
        Map<?, ?> refused = ecsService.add(Arrays.asList(host("127.0.0.1"), blank));
        assertEquals(List.of("127.0.0.3"), refused.get("账号、密码、管理IP、业务IP不能为空"));
        assertTrue(ecsService.listByUserId().isEmpty());

        Ecs saved = addHosts("127.0.0.1").get(0);
        // The stored password is encrypted, and Md5Utils.decrypt turns it back into the admin
        // password.
        assertNotEquals(ADMIN_PASS, saved.getPassWord());
        assertEquals(ADMIN_PASS, Md5Utils.decrypt(saved.getPassWord()));
        EcsDTO renamed = host("127.0.0.1");
        renamed.setName("renamed");
        // Adding an IP that is already stored updates that row: no refusals, the same id, the new
        // name.
        assertTrue(ecsService.add(List.of(renamed)).isEmpty());
        List<Ecs> hosts = ecsService.listByUserId();
        assertEquals(1, hosts.size());
        assertEquals(saved.getId(), hosts.get(0).getId());
        assertEquals("renamed", hosts.get(0).getName());
        // Adding a host also creates a "velvedex" OS user on it. The host is this machine, so a
        // numeric `id -u velvedex` proves it; polling up to 20 s allows for creation that finishes
        // after add returns.
        assertTrue(waitFor(() -> RuntimeUtil.execForStr("id", "-u", "velvedex").trim().matches("\\d+"), 20));
    }

    @Test
    void importReportsUnreachableInvalidAndDuplicateHosts() throws Exception {
        addHosts("127.0.0.1");
        Map<?, ?> res = ecsService.uploadAndAdd(xlsx(row("127.0.0.2", ADMIN_PASS, SSH_PORT),
                row("127.0.0.1", ADMIN_PASS, SSH_PORT), row("127.0.0.4", ADMIN_PASS, SSH_PORT),
                row("127.0.0.3", "", SSH_PORT)), host("127.0.0.1"));
        assertEquals(List.of("127.0.0.4"), res.get("以下主机连接失败"));
        assertEquals(List.of("127.0.0.3"), res.get("账号、密码、管理IP、业务IP不能为空"));
        assertEquals(List.of("127.0.0.1", "127.0.0.1"), res.get("以下主机重复添加"));
        List<Ecs> hosts = ecsService.listByUserId();
        assertEquals(2, hosts.size());
        Ecs imported = hosts.stream().filter(e -> e.getIp().equals("127.0.0.2")).findFirst().get();
        assertEquals(ADMIN_PASS, Md5Utils.decrypt(imported.getPassWord()));

        List<Ecs> analysed = ecsService.analysisExcel(xlsx(row("127.0.0.2", ADMIN_PASS, SSH_PORT),
                row("127.0.0.2", ADMIN_PASS, SSH_PORT)), new EcsDTO());
        assertEquals(1, analysed.size());
        assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), analysed.get(0).getState());
    }

    @Test
    void probeReadsLiveAndDeadHostsAndCachesFigures() throws Exception {
        EcsDTO dead = host("127.0.0.1");
        dead.setPort(2299);
        // Probing is by SSH reachability: port 2222 gives active and port 2299 shutting-down.
        // checkHost returns its results in input order.
        assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), ecsService.pingIp(host("127.0.0.1")).getState());
        assertEquals(Constant.NODE_STATE_SHUTTING_DOWN.getCode(), ecsService.pingIp(dead).getState());
        List<Ecs> checked = ecsService.checkHost(Arrays.asList(host("127.0.0.2"), dead));
        assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), checked.get(0).getState());
        assertEquals(Constant.NODE_STATE_SHUTTING_DOWN.getCode(), checked.get(1).getState());

        Ecs ecs = addHosts("127.0.0.2").get(0);
        List<Map<String, String>> infos = ecsService.listOsInfo(List.of(ecs));
        Map<String, String> info = infos.get(0);
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), info.get("cpu_num"));
        // The first line of /proc/meminfo is MemTotal; stripping non-digits leaves its kB figure,
        // which must equal mem_total because the host is this machine.
        String memTotal = Files.readAllLines(Path.of("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertEquals(memTotal, info.get("mem_total"));
        assertTrue(info.get("disk_total").startsWith("1K-blocks&"));
        // listOsInfo also fills the cache, so the cached figures equal the ones just read.
        assertEquals(info, ecsService.getOsInfoFromCache(ecs));
        assertTrue(ecsService.cacheAllEcsInfo().stream().anyMatch(m -> String.valueOf(ecs.getId()).equals(m.get("id"))));
    }

    @Test
    void pageAndDetailShowRealFigures() throws Exception {
        List<Ecs> hosts = addHosts("127.0.0.1", "127.0.0.2");
        EcsQO qo = new EcsQO();
        List<Ecs> page = ecsService.selectEcsPage(qo).getRecords();
        assertEquals(2, page.size());
        for (Ecs e : page) {
            assertEquals(Constant.NODE_STATE_ACTIVE.getCode(), e.getState());
            // Memory and disk read as used/total in G, with a total that starts with a non-zero
            // digit, so a zero total fails.
            assertTrue(e.getMemory().matches("[\\d.]+G/[1-9][\\d.]*G"), e.getMemory());
            assertTrue(e.getDiskCapacity().matches("[\\d.]+G/[1-9][\\d.]*G"), e.getDiskCapacity());
        }
        // Both hosts are reachable, so filtering by the disconnected state finds nothing.
        qo.setRunState(Constant.NODE_STATE_DISCONNECTION.getCode());
        assertTrue(ecsService.selectEcsPage(qo).getRecords().isEmpty());

        Ecs one = ecsService.one(hosts.get(0).getId());
        assertFalse(one.getDisks().isEmpty());
        assertEquals(System.getProperty("java.version"), one.getJava());
        // The detail reports shutting-down here although the page shows the host active; in
        // ClusterTest, with a node running and the info cached, it reports active.
        assertEquals(Constant.NODE_STATE_SHUTTING_DOWN.getCode(), one.getState());
        assertEquals(2, ecsService.getEcss(List.of("127.0.0.1", "127.0.0.2")).stream()
                .filter(e -> e.getCreateUserId().equals(user.getId())).count());
        assertEquals(2, ecsService.getAllUnboundHosts().size());
        // Neither host belongs to a cluster, so both count as unbound and the host's cluster page
        // is empty.
        assertEquals(0, ecsService.getCluster(hosts.get(0).getId(), 1, 10).getTotal());

        // the run-state filter pages over all hosts: the one down host is found though it sorts last
        EcsDTO dead = host("127.0.0.3");
        dead.setPort(2299);
        ecsService.add(List.of(dead));
        // qo still filters on the disconnected state set above, now with a page size of 1.
        qo.setPageSize(1);
        IPage<Ecs> down = ecsService.selectEcsPage(qo);
        assertEquals(List.of("127.0.0.3"), down.getRecords().stream().map(Ecs::getIp).toList());
        assertEquals(1, down.getTotal());
    }

    @Test
    void deleteRemovesHosts() throws Exception {
        List<Ecs> hosts = addHosts("127.0.0.1", "127.0.0.2");
        ecsService.delete(List.of(hosts.get(0).getId()));
        assertEquals(List.of("127.0.0.2"), ecsService.listByUserId().stream().map(Ecs::getIp).toList());
    }

    @Test
    void hostChartsHaveThirteenPointsAndFourSeries() throws Exception {
        // Chart types 0 to 7 each yield 13 time keys in ascending string order.
        for (int type = 0; type < 8; type++) {
            List<String> keys = ecsService.getCacheKey(String.valueOf(type));
            assertEquals(13, keys.size());
            assertTrue(keys.get(0).compareTo(keys.get(12)) < 0);
        }
        Ecs ecs = addHosts("127.0.0.1").get(0);
        ecsService.listOsInfo(List.of(ecs));
        Date hourAgo = DateUtil.offsetHour(new Date(), -1);
        // Seeds a sample of 7 from an hour ago under that hour's bucket; cacheNetRate then adds a
        // current sample, which may arrive only after a few seconds, hence the poll on type 1.
        cacheNetRates(ecs.getId(), hourAgo, Map.of(DateUtil.formatDateTime(hourAgo), "7"));
        ecsService.cacheNetRate();
        Map<String, Map<String, String>> items = ecsService.getHostItem("0", String.valueOf(ecs.getId()));
        assertEquals(List.of("cpu", "disk", "netRate", "ram"), items.keySet().stream().sorted().toList());
        items.values().forEach(series -> assertEquals(13, series.size()));
        assertTrue(Double.parseDouble(new ArrayList<>(items.get("ram").values()).get(12)) > 0, items.toString());
        assertTrue(waitFor(() -> !new ArrayList<>(ecsService.getHostItem("1", String.valueOf(ecs.getId())).get("netRate").values())
                .get(12).equals("0"), 10));
        // the sample of the hour before is kept beside the new one
        assertEquals("7", new ArrayList<>(ecsService.getHostItem("4", String.valueOf(ecs.getId())).get("netRate").values()).get(11));
    }

    /** Caches a host's net-rate samples of one hour, as the sampler keeps them. */
    private void cacheNetRates(Integer ecsId, Date hour, Map<String, String> samples) {
        // The cache entry maps one hour string in YMDH format to a map of sample time to value,
        // and put replaces the host's whole entry.
        cacheManager.getCache(Constant.NET_RATE_CACHE_NAME.getCode()).put(Constant.NET_RATE_CACHE_KEY.getCode() + ecsId,
                Map.of(DateUtil.format(hour, Constant.YMDH.getCode()), samples));
    }

    @Test
    void eachChartPointIsComputedOnItsOwn() {
        // Host id -7 is not stored anywhere, so only the two seeded samples from 6 s and 3 s ago
        // feed its chart.
        Date now = new Date();
        String t1 = DateUtil.formatDateTime(DateUtil.offsetSecond(now, -6));
        String t2 = DateUtil.formatDateTime(DateUtil.offsetSecond(now, -3));
        // Memory samples of 10 and 50 used of 100 give 10% and 50%. A point that covers both shows
        // their mean, 30.0, and any other point shows 50.0. Net-rate samples are summed instead:
        // 10 + 20 = 30, otherwise 20.
        cacheManager.getCache(Constant.CHART_ECS_CACHE.getCode()).put(Constant.CHART_ECS_CACHE_KEY.getCode() + -7,
                List.of(Map.of("time", t1, "mem_total", "100", "mem_sys_used", "10"),
                        Map.of("time", t2, "mem_total", "100", "mem_sys_used", "50")));
        cacheNetRates(-7, now, Map.of(t1, "10", t2, "20"));
        Map<String, Map<String, String>> items = ecsService.getHostItem("0", "-7");
        // a point between the two samples counts both, every other point the last one only
        assertTrue(items.get("ram").containsValue("30.0"), items.toString());
        assertTrue(items.get("ram").values().stream().allMatch(v -> v.equals("30.0") || v.equals("50.0")), items.toString());
        assertTrue(items.get("netRate").containsValue("30"), items.toString());
        assertTrue(items.get("netRate").values().stream().allMatch(v -> v.equals("30") || v.equals("20")), items.toString());
    }
}

/*
 * Base for integration tests that boot the whole application on a random port, with package
 * downloads pointed at a local HTTP server and files written under target. Before each test it
 * registers a user with a random name, logs in and binds a mock request carrying that user's
 * bearer token to the current thread, so later service calls act as that user. After each test it
 * rebinds that token and deletes the user's hosts. Helpers build host DTOs for the SSH server on
 * port 2222, add hosts and return them in the order asked for, and poll a condition until a
 * deadline.
 */
package com.velvedex;

import cn.hutool.core.util.IdUtil;

import com.velvedex.dto.EcsDTO;
import com.velvedex.entity.Ecs;
import com.velvedex.entity.User;
import com.velvedex.service.IEcsService;
import com.velvedex.service.IUserService;
import com.velvedex.vo.UserVO;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs on the program's context against the stand-ins that stubs/services.sh starts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"velvedex.downloadUrl=http://127.0.0.1:18080/", "velvedex.fileDir=${user.dir}/target/velvedex-files"})
public abstract class BaseTest {
    // Every host DTO from host() uses this port and the admin account below; tests reach an
    // unreachable host by switching to port 2299.
    public static final int SSH_PORT = 2222;
    public static final String ADMIN = "vdadmin";
    public static final String ADMIN_PASS = "Vdadmin#2026";

    @Autowired
    protected IUserService userService;
    @Autowired
    protected IEcsService ecsService;

    // Set by each login; deleteHosts reads its token afterwards, so subclasses that swap users
    // must leave it pointing at the owner of the hosts to delete.
    protected UserVO user;

    @BeforeEach
    void loginNewUser() throws Exception {
        user = login(registerNewUser());
    }

    /** Another user's hosts on the same addresses would stand in the way of the cluster tests. */
    @AfterEach
    void deleteHosts() {
        // A test may have bound no token, a broken one or another user's, so the owner's token is
        // bound again before listing, or the listing would fail or hit the wrong user.
        bindToken(user.getToken());
        List<Integer> ids = ecsService.listByUserId().stream().map(Ecs::getId).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            ecsService.delete(ids);
        }
    }

    protected String registerNewUser() throws Exception {
        User u = new User();
        // "u" plus 12 characters of a dashless UUID gives a 13-character name, so repeated runs
        // against the same database do not collide on the user name.
        u.setUserName("u" + IdUtil.simpleUUID().substring(0, 12));
        // All users get the same password, which login() depends on because it takes only a name.
        u.setPassWord("secret");
        userService.register(u);
        return u.getUserName();
    }

    /** Logs in and binds the request that carries the token, as the caller does. */
    protected UserVO login(String name) throws Exception {
        User u = new User();
        u.setUserName(name);
        u.setPassWord("secret");
        UserVO vo = userService.login(u);
        bindToken(vo.getToken());
        return vo;
    }

    // Static so that static helpers and tests can switch users. A new request replaces the
    // thread's request attributes on every call; with a null token the request carries no
    // Authorization header at all.
    protected static void bindToken(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (token != null) {
            request.addHeader("Authorization", "Bearer " + token);
        }
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    protected static EcsDTO host(String ip) {
        EcsDTO dto = new EcsDTO();
        dto.setName("host-" + ip);
        dto.setIp(ip);
        dto.setServiceIp(ip);
        dto.setUserName(ADMIN);
        dto.setPassWord(ADMIN_PASS);
        dto.setPort(SSH_PORT);
        return dto;
    }

    /** Adds stand-in hosts for the current user and returns them in the given order. */
    protected List<Ecs> addHosts(String... ips) throws Exception {
        // Adds the hosts in one batch, then reloads them to get the database ids that the DTOs
        // lack.
        ecsService.add(Stream.of(ips).map(BaseTest::host).collect(Collectors.toList()));
        List<Ecs> all = ecsService.listByUserId();
        // Matches by IP and takes the first hit. If a host was refused and not saved, get() throws
        // NoSuchElementException and the test fails here.
        return Stream.of(ips).map(ip -> all.stream().filter(e -> e.getIp().equals(ip)).findFirst().get())
                .collect(Collectors.toList());
    }

    // Checks the condition up to seconds × 2 times, 500 ms apart, then once more after the last
    // sleep. With seconds = 60 that is 121 checks over about 60 s; with 0 it is one check and no
    // wait.
    protected static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(500);
        }
        return condition.getAsBoolean();
    }
}

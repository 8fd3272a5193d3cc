package com.velvedex.service;

import com.velvedex.core.mp.base.BaseService;
import com.velvedex.entity.User;
import com.velvedex.vo.UserVO;

/**
 * <p>
 * openLookeng用户表 服务类
 * </p>
 */
public interface IUserService extends BaseService<User> {

    /**
     * 登录
     *
     * @param loginUserVO 登录信息
     * @return UserVO
     * @throws Exception Exception
     */
    UserVO login(User loginUserVO) throws Exception;

    /**
     * 注册
     *
     * @param registVO 注册信息
     * @throws Exception Exception
     */
    void register(User registVO) throws Exception;
}

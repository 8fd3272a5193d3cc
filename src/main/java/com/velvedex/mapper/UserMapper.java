/*
 * MyBatis-Plus mapper for User rows; BaseMapper supplies the CRUD methods, and selectUserPage
 * returns UserVO rows for one IPage page, filtered by a UserVO.
 */
package com.velvedex.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.velvedex.entity.User;
import com.velvedex.vo.UserVO;

import java.util.List;

public interface UserMapper extends BaseMapper<User> {

    /**
     * 查询用户列表
     * @param page
     * @param vo
     * @return
     */
    List<UserVO> selectUserPage(IPage page, UserVO vo);

}

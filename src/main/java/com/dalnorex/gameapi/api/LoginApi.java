/*
 * Performs an account and password login against the game service's login endpoint and returns the
 * parsed JSON response, turning an empty body or a non-ok code into GameApiException.
 */
package com.dalnorex.gameapi.api;

import com.alibaba.fastjson.JSONObject;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.exception.GameApiException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录相关
 *
 */
@GameApi
public class LoginApi extends AbstractApi {

    private final static Logger log = LoggerFactory.getLogger(LoginApi.class);
    private static final String ACT_LOGIN = "调用账号密码登陆";

    /**
     * 调用登录接口, 账号密码登录
     * @param uid     用户id
     * @param passwd 登录密码
     * @return 游戏服里账号登录信息
     */
    public JSONObject loginByUinAndPasswd(Long uid, String passwd) throws GameApiException {
        // uin and passwd fill the template that getUrl builds from the login base map,
        // apiUrlPros.getLogin(), rather than from the goods map.
        Map<String, Object> uriVariables = new HashMap<>();
        uriVariables.put("uin", uid);
        uriVariables.put("passwd", passwd);
        String url = this.getUrl(apiUrlPros.getLogin(), GameApiConst.LOGIN, uriVariables);
        String resultStr = restTemplate.getForObject(url, String.class, uriVariables);
        log.info("调用 登录接口 url {}", url);
        if (resultStr == null){
            log.error("调用 登录接口 返回值为空 ：url {}", url);
            throw new GameApiException(getErrorMsg(uid, ACT_LOGIN, "返回值为空"));
        } else {
            JSONObject result = JSONObject.parseObject(resultStr);
            log.info("调用 登录接口 返回 code ： {}", result.getString("code"));
            // code is matched case-insensitively, so "OK" and "ok" both succeed; anything else,
            // including a missing code, throws with the raw body.
            if ("ok".equalsIgnoreCase(result.getString("code"))){
                return result;
            } else {
                log.error("调用 登陆接口 请求失败, result: {}", resultStr);
                throw new GameApiException(getErrorMsg(uid, ACT_LOGIN, resultStr));
            }
        }
    }

}

/*
 * Fetches a user's developer level with an HTTP GET. The host is chosen on each call by a
 * per-instance RoundRobin over apiUrlPros.getDeveloper(), and the reply is parsed through parseStr
 * into a map whose "code" decides the outcome.
 */
package com.dalnorex.gameapi.api;

import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.loadbalance.RoundRobin;

import java.util.Map;

@GameApi
public class DeveloperApi extends AbstractApi {

    private static final String ACT_DEVELOPER = "developer";
    private RoundRobin developerLoadBalance = new RoundRobin();

    /**
     * A code of "1001" yields level 0, and a code of "0" yields data.Level. Any other code throws
     * with that code and msg, as do a null body and a missing Level.
     */
    public Integer getLevel(Long uin) throws GameApiException {

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("http://").append(getUrl()).append("/developer/info/?").append("Uin=").append(uin);

        String result = restTemplate.getForObject(stringBuilder.toString(), String.class);

        if (result == null) {
            throw new GameApiException(getErrorMsg(uin, ACT_DEVELOPER, result));
        }

        Map<String, Object> resultMap = parseStr(result, ACT_DEVELOPER, uin);

        if (resultMap.getOrDefault("code", "").toString().equals("1001")) {
            return 0;
        }
        if (!resultMap.getOrDefault("code", "").toString().equals("0")) {
            throw new GameApiException(getErrorMsg(uin, ACT_DEVELOPER, resultMap.get("code").toString(), resultMap.get("msg")));
        }

        //noinspection unchecked
        Integer level = (Integer) ((Map<String, Object>) resultMap.get("data")).get("Level");

        // data must be a map holding Level as an Integer for the cast above to succeed.
        if (level == null) {
            throw new GameApiException(getErrorMsgCauseNull(uin, ACT_DEVELOPER));
        }
        return level;

    }

    /**
     * Asks developerLoadBalance for the host on every call, passing the configured developer
     * addresses.
     */
    private String getUrl() {
        return developerLoadBalance.getReqUrl(apiUrlPros.getDeveloper());
    }
}

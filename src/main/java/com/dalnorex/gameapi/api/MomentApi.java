/*
 * Publishes a user's moment to the posting service. Each overload passes nulls for its missing
 * arguments and ends in the seven-argument method. That method signs the request with an MD5 token
 * over uid and the current second, and sets the action link to either a map id or an encoded
 * source URL. It then posts the text and up to three picture URLs as a URL-encoded form body. A
 * reply whose ret is not 0 raises GameApiException.
 */
package com.dalnorex.gameapi.api;

import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.exception.GameApiException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 发送动态API
 */
@GameApi("momentEmailApi")
public class MomentApi extends AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(MomentApi.class);

    /**
     * Public action label used in error messages.
     */
    public static final String ACT_MOMENT="发送动态";

    /**
     * 发动态
     * @param uid 用户UID
     * @param mapId 地图id
     * @param content 动态文本
     * @param img 分享图片url
     */
    public void publishMoment(Long uid, Long mapId, String content, String img) throws GameApiException {
         // This form links the moment to a map and leaves out extra pictures.
         publishMoment(uid, mapId, null, content, img, null, null);
    }

    /**
     * 发动态
     * @param uid 用户UID
     * @param mapId 地图id
     * @param content 动态文本
     * @param img 分享图片url
     */
    public void publishMoment(Long uid, Long mapId, String content, String img, String img2, String img3) throws GameApiException {
         publishMoment(uid, mapId, null, content, img, img2, img3);
    }

    /**
     * 发动态
     * @param uid 用户UID
     * @param actUrl 源url地址
     * @param content 动态文本
     * @param img 分享图片url
     */
    public void publishMoment(Long uid, String actUrl, String content, String img) throws GameApiException {
        // Passing a null mapId routes to the source-URL branch of the full method.
        publishMoment(uid, null, actUrl, content, img, null, null);
    }

    /**
     * 发动态
     * @param uid 用户UID
     * @param actUrl 源url地址
     * @param content 动态文本
     * @param img 分享图片url
     */
    public void publishMoment(Long uid, String actUrl, String content, String img, String img2, String img3) throws GameApiException {
        publishMoment(uid, null, actUrl, content, img, img2, img3);
    }

    /**
     * 发动态
     * @param uid 用户UID
     * @param mapId 地图id，为空时使用actUrl
     * @param actUrl  源url地址
     * @param content  动态文本
     * @param img    分享图片url
     */
    public void publishMoment(Long uid, Long mapId, String actUrl, String content, String img, String img2, String img3) throws GameApiException {
        // now is in seconds and feeds both the time parameter and the token, keeping them equal.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder stringBuilder  = new StringBuilder();
        stringBuilder.append("http://")
                .append(apiUrlPros.getPosting())
                .append("/dalnorex/posting?cmd=add_posting")
                .append("&json=1")
                .append("&from_type=web")
                .append("&time=").append(now)
                .append("&uin=").append(uid)
                .append("&token=").append(DigestUtils.md5DigestAsHex((uid + "#API_SALT_PLACEHOLDER#" + now + "#add_posting#").getBytes()));
        // A null mapId selects action 99 with the encoded actUrl. Otherwise action 25 is used with
        // the raw map id.
        if (mapId == null) {
            stringBuilder.append("&action=99").append("&action_url=").append(encode(actUrl));
        } else {
            stringBuilder.append("&action=25").append("&action_url=").append(mapId);
        }

        // LinkedMultiValueMap keeps insertion order. web_pic1 is always added, even when null,
        // while the second and third pictures are added only when non-null.
        LinkedMultiValueMap<String, Object> paramMap = new LinkedMultiValueMap<>();
        paramMap.add("content", content);
        paramMap.add("web_pic1", img);

        if (img2 != null) {
            paramMap.add("web_pic2", img2);
        }

        if (img3 != null) {
            paramMap.add("web_pic3", img3);
        }

        HttpHeaders headers = new HttpHeaders();
        // Setting the form content type makes RestTemplate's form converter write the map as a
        // URL-encoded body.
        headers.add("Content-Type", "application/x-www-form-urlencoded");
        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(paramMap, headers);
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(stringBuilder.toString(), httpEntity, String.class);
        if (responseEntity.getBody() == null) {
            throw new GameApiException(getErrorMsgCauseNull(uid, ACT_MOMENT));
        }
        String resultStr = responseEntity.getBody();
        Map<String, Object> resultMap = parseStr(resultStr, ACT_MOMENT, uid);
        // ret is compared through toString(), so both numeric 0 and "0" pass. Any other value
        // throws with that code.
        if (!resultMap.get("ret").toString().equals("0")) {
            throw new GameApiException(getErrorMsgCauseCode(uid, ACT_MOMENT, resultMap.get("ret")));
        }
    }
}

/*
 * Checks the player-facing APIs against the stub server: login, single and batched profiles,
 * account creation time, popularity, developer level, mail and moments. Lookups compare against
 * fixed stub data. Mail and moments are checked through the request lines the stub prints to
 * stdout. An unknown uin 99999 must throw wherever a call takes one.
 */
package com.dalnorex.gameapi.api;

import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GameItem;
import com.dalnorex.gameapi.pojo.dto.UInfoDTO;

import javax.annotation.Resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Login, profiles, creation time, popularity, developer level, mail and moments.
 */
class PlayerApiTest extends StandInTest {

    @Resource
    private LoginApi loginApi;
    @Resource
    private UInfoApi uInfoApi;
    @Resource
    private DeveloperApi developerApi;
    @Resource
    private EmailApi emailApi;
    @Resource
    private MomentApi momentApi;

    @Test
    void loginChecksThePassword() throws Exception {
        // The login result is a fastjson object whose fields are read by name; a wrong password
        // throws.
        assertEquals("Alice", loginApi.loginByUinAndPasswd(10001L, "alice-pass").getString("nickname"));
        assertEquals(10002L, loginApi.loginByUinAndPasswd(10002L, "bob-pass").getLongValue("uin"));
        assertThrows(GameApiException.class, () -> loginApi.loginByUinAndPasswd(10001L, "bob-pass"));
        // the answer to a request without a password has no code
        assertThrows(GameApiException.class, () -> loginApi.loginByUinAndPasswd(10001L, ""));
    }

    @Test
    void profilesComeBackOneByOneAndTwentyUinsARequest() throws Exception {
        // UInfoDTO's generated equals lets the whole profile be compared at once.
        assertEquals(new UInfoDTO(10002L, "Bob", 7), uInfoApi.getUInfoByUid(10002L));
        // 10003 is the 23rd uin: it goes out in the second request
        List<Long> uins = new ArrayList<>(List.of(10001L));
        // 21 unknown uins fill places 2 to 22, so with 10001 first and 10003 last the list holds
        // 23, sent as one request of 20 and one of 3.
        for (long uin = 20001; uin <= 20021; uin++) {
            uins.add(uin);
        }
        uins.add(10003L);
        // Unknown uins are dropped and known ones keep input order, so only Alice and Carol remain
        // across both requests.
        assertEquals(List.of("Alice", "Carol"),
                uInfoApi.getUInfoListByUids(uins).stream().map(UInfoDTO::getNickName).collect(Collectors.toList()));
        // The map form is keyed by uin and holds the same two profiles.
        Map<Long, UInfoDTO> map = uInfoApi.getUInfoMapByUids(uins);
        assertEquals(2, map.size());
        assertEquals(11, map.get(10003L).getHeadId());
    }

    @Test
    void profileOfUnknownOrNullUid() throws Exception {
        assertThrows(GameApiException.class, () -> uInfoApi.getUInfoByUid(99999L));
        // A null uid returns an empty profile with all fields null, where an unknown uid throws.
        assertEquals(new UInfoDTO(), uInfoApi.getUInfoByUid(null));
    }

    @Test
    void accountCreateTime() throws Exception {
        // Creation times are compared in seconds.
        assertEquals(1600000000L, uInfoApi.getUserAccountCreateTime(10001L));
        assertEquals(1610000000L, uInfoApi.getUserAccountCreateTime(10002L));
    }

    @Test
    void popularity() throws Exception {
        assertEquals(120, uInfoApi.getUserPopularValue(10001L));
        assertEquals(45, uInfoApi.getUserPopularValue(10002L));
    }

    @Test
    void developerLevel() throws Exception {
        assertEquals(3, developerApi.getLevel(10001L));
        assertEquals(1, developerApi.getLevel(10003L));
        // code 1001: a player who is no developer
        assertEquals(0, developerApi.getLevel(10002L));
        // Unlike the non-developer 10002, a uin the server doesn't know throws.
        assertThrows(GameApiException.class, () -> developerApi.getLevel(99999L));
    }

    @Test
    void mailInEveryForm(CapturedOutput output) throws Exception {
        // LinkedHashMap keeps insertion order, so the attachments are logged as 1001:2,1002:1.
        Map<Integer, Integer> attachMap = new LinkedHashMap<>();
        attachMap.put(1001, 2);
        attachMap.put(1002, 1);
        GameItem item = GameItem.freeItem(2001, "hat", 3, 1);
        // Six overloads: a text title and body, or a pair of ids sent as loadstringId with an
        // empty title and body, each either without attachments, with a map of id to count, with
        // one item, or with a list of items.
        emailApi.sendEmail(10001L, "Hello", "Welcome", "jump1", "ops");
        emailApi.sendEmail(10002L, "Gift", "Two items", "jump2", attachMap, "ops");
        emailApi.sendEmail(10001L, "Hat", "One hat", "jump3", item, "ops");
        emailApi.sendEmail(10002L, 12, 34, "jump4", "ops");
        emailApi.sendEmail(10001L, 56, 78, "jump5", attachMap, "ops");
        emailApi.sendEmail(10002L, 90, 91, "jump6", List.of(item, GameItem.freeItem(2002, "cape", 1, 1)), "ops");
        String out = output.getOut();
        // Attachments go out as id:count pairs joined by commas, a single item as its own id and
        // count, and null when there are none.
        assertTrue(out.contains("mail to 10001: title=Hello, body=Welcome, loadstringId=null, attach=null, jump_to=jump1"));
        assertTrue(out.contains("mail to 10002: title=Gift, body=Two items, loadstringId=null, attach=1001:2,1002:1, jump_to=jump2"));
        assertTrue(out.contains("mail to 10001: title=Hat, body=One hat, loadstringId=null, attach=2001:3, jump_to=jump3"));
        assertTrue(out.contains("mail to 10002: title=, body=, loadstringId=12,34, attach=null, jump_to=jump4"));
        assertTrue(out.contains("mail to 10001: title=, body=, loadstringId=56,78, attach=1001:2,1002:1, jump_to=jump5"));
        assertTrue(out.contains("mail to 10002: title=, body=, loadstringId=90,91, attach=2001:3,2002:1, jump_to=jump6"));
        assertThrows(GameApiException.class, () -> emailApi.sendEmail(99999L, "Hello", "Welcome", "jump1", "ops"));
    }

    @Test
    void momentWithMapOrUrl(CapturedOutput output) throws Exception {
        momentApi.publishMoment(10001L, 5001L, "my map", "http://img/1.png");
        momentApi.publishMoment(10002L, 5005L, "three pictures", "p1", "p2", "p3");
        momentApi.publishMoment(10001L, "http://act.example/a?b=1", "an event", "p1");
        momentApi.publishMoment(10002L, "http://act.example/c", "two pictures", "p1", "p2", null);
        String out = output.getOut();
        // With a map id the action is 25 and action_url carries the id; with a URL it is 99 and
        // the URL goes out form-encoded; pictures always fill three slots, missing ones as null.
        assertTrue(out.contains("moment of 10001: action=25, action_url=5001, content=my map, pictures=http://img/1.png null null"));
        assertTrue(out.contains("moment of 10002: action=25, action_url=5005, content=three pictures, pictures=p1 p2 p3"));
        assertTrue(out.contains("moment of 10001: action=99, action_url=http%3A%2F%2Fact.example%2Fa%3Fb%3D1, content=an event, pictures=p1 null null"));
        assertTrue(out.contains("moment of 10002: action=99, action_url=http%3A%2F%2Fact.example%2Fc, content=two pictures, pictures=p1 p2 null"));
        assertThrows(GameApiException.class, () -> momentApi.publishMoment(99999L, 5001L, "my map", "p1"));
    }
}

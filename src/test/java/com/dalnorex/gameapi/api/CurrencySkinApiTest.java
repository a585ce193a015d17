/*
 * Checks MiniCoinApi, MiniBeanApi and SkinApi against the stub server. Uins 10001 and 10002 are
 * only read, so their balances and holdings are compared with fixed numbers. 10003 and 10004 are
 * spent from, so those tests read the balance first and compare the difference. Spending is also
 * checked through the lines the stub prints to stdout. Failing inputs must throw a
 * GameApiException.
 */
package com.dalnorex.gameapi.api;

import com.dalnorex.gameapi.enums.BusinessItemTypeEnum;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GameItem;

import javax.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import stubs.GameServerStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mini coins, mini beans, skins and avatars.
 */
class CurrencySkinApiTest extends StandInTest {

    /**
     * One avatar and one skin with different counts, so the logged exdata shows both item types
     * with item_num 1 and 2.
     */
    private static final List<GameItem> ITEMS = List.of(
            GameItem.freeItem(3001, "帽子", 1, BusinessItemTypeEnum.AVT.getCode()),
            GameItem.freeItem(3002, "皮肤", 2, BusinessItemTypeEnum.SKIN.getCode()));

    @Resource
    private MiniCoinApi miniCoinApi;
    @Resource
    private MiniBeanApi miniBeanApi;
    @Resource
    private SkinApi skinApi;

    @Test
    void miniCoinBalance() throws Exception {
        assertEquals(500, miniCoinApi.queryMiniCoin(10001L));
        assertEquals(100, miniCoinApi.queryMiniCoin(10002L));
    }

    @Test
    void spendMiniCoins(CapturedOutput output) throws Exception {
        int carol = miniCoinApi.queryMiniCoin(10003L);
        int dave = miniCoinApi.queryMiniCoin(10004L);
        // The reason text with a space and an ampersand must reach the stub unchanged, as the log
        // line checks.
        miniCoinApi.consumeMiniCoin(10003L, 200, "活动 购买&礼包", ITEMS);
        miniCoinApi.consumeMiniCoin(10004L, 50, "抽奖", ITEMS.subList(0, 1));
        assertEquals(carol - 200, miniCoinApi.queryMiniCoin(10003L));
        assertEquals(dave - 50, miniCoinApi.queryMiniCoin(10004L));
        // exdata is serialised with snake_case keys item_id, item_name and item_num, in list
        // order.
        assertTrue(output.getOut().contains("minicoin -200 of 10003: why=活动 购买&礼包, exdata=[{\"item_id\":3001,\"item_name\":\"帽子\",\"item_num\":1,"));
        assertTrue(output.getOut().contains("minicoin -50 of 10004: why=抽奖, exdata=[{\"item_id\":3001,"));
    }

    @Test
    void miniBeanBalance() throws Exception {
        assertEquals(300, miniBeanApi.queryMiniBean(10001L));
        assertEquals(50, miniBeanApi.queryMiniBean(10002L));
    }

    @Test
    void spendMiniBeans(CapturedOutput output) throws Exception {
        int carol = miniBeanApi.queryMiniBean(10003L);
        int dave = miniBeanApi.queryMiniBean(10004L);
        miniBeanApi.consumeMiniBean(10003L, 300, "兑换", ITEMS);
        miniBeanApi.consumeMiniBean(10004L, 5, "签到", ITEMS.subList(1, 2));
        assertEquals(carol - 300, miniBeanApi.queryMiniBean(10003L));
        assertEquals(dave - 5, miniBeanApi.queryMiniBean(10004L));
        assertTrue(output.getOut().contains("Account.MiniBean -300 of 10003: why=兑换, exdata=[{\"item_id\":3001,"));
        assertTrue(output.getOut().contains("Account.MiniBean -5 of 10004: why=签到, exdata=[{\"item_id\":3002,\"item_name\":\"皮肤\",\"item_num\":2,"));
    }

    @Test
    void spendingMoreThanTheBalanceThrowsAndLeavesIt() throws Exception {
        int coins = miniCoinApi.queryMiniCoin(10004L);
        int beans = miniBeanApi.queryMiniBean(10004L);
        // Asking for one more than the balance throws, and both balances are checked untouched
        // afterwards.
        assertThrows(GameApiException.class, () -> miniCoinApi.consumeMiniCoin(10004L, coins + 1, "抽奖", ITEMS));
        assertThrows(GameApiException.class, () -> miniBeanApi.consumeMiniBean(10004L, beans + 1, "抽奖", ITEMS));
        assertEquals(coins, miniCoinApi.queryMiniCoin(10004L));
        assertEquals(beans, miniBeanApi.queryMiniBean(10004L));
    }

    @Test
    void spendingWithoutItemsThrowsWithoutARequest() {
        int requests = GameServerStub.REQUESTS.get();
        // An empty or null item list is rejected before any request, as the unchanged REQUESTS
        // count shows.
        assertThrows(GameApiException.class, () -> miniCoinApi.consumeMiniCoin(10003L, 1, "抽奖", Collections.emptyList()));
        assertThrows(GameApiException.class, () -> miniBeanApi.consumeMiniBean(10003L, 1, "抽奖", null));
        assertEquals(requests, GameServerStub.REQUESTS.get());
    }

    @Test
    void balanceOfUnknownUinThrows() {
        assertThrows(GameApiException.class, () -> miniCoinApi.queryMiniCoin(99999L));
        assertThrows(GameApiException.class, () -> miniBeanApi.queryMiniBean(99999L));
    }

    @Test
    void skinsOwned() throws Exception {
        // The result has one entry per queried id, with false for ids the player lacks rather than
        // leaving them out.
        assertEquals(Map.of(1, true, 2, true, 3, false), skinApi.querySkinList(10001L, List.of(1, 2, 3)));
        assertEquals(Map.of(3, true, 4, false), skinApi.querySkinList(10002L, List.of(3, 4)));
    }

    @Test
    void avatarsOwned() throws Exception {
        assertEquals(Map.of(101, true, 102, false), skinApi.queryAvatarList(10001L, List.of(101, 102)));
        assertEquals(Map.of(101, false, 102, true, 103, true), skinApi.queryAvatarList(10002L, List.of(101, 102, 103)));
    }

    @Test
    void skinOrAvatarQueryWithoutIdsThrows() {
        // Empty or null id lists throw instead of returning an empty map.
        assertThrows(GameApiException.class, () -> skinApi.querySkinList(10001L, Collections.emptyList()));
        assertThrows(GameApiException.class, () -> skinApi.queryAvatarList(10001L, null));
    }
}

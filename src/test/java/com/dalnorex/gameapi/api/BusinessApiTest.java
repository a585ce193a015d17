/*
 * Exercises BusinessApi against the stub server, using MiniCoinApi and MiniBeanApi to read
 * balances. Orders are created, paid and delivered in that order. The tests check ownership before
 * and after delivery, the order request the stub prints to stdout, and the failure paths. Each
 * test uses its own item ids and reads balances first, since the stub keeps state across tests.
 */
package com.dalnorex.gameapi.api;

import com.dalnorex.gameapi.enums.BusinessItemTypeEnum;
import com.dalnorex.gameapi.enums.PriceTypeEnum;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.BusinessOrder;
import com.dalnorex.gameapi.pojo.dto.GameItem;

import javax.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.context.ApplicationContext;
import stubs.GameServerStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Purchase qualification, activity orders, payment and delivery.
 */
class BusinessApiTest extends StandInTest {

    @Resource
    private BusinessApi businessApi;
    @Resource
    private MiniCoinApi miniCoinApi;
    @Resource
    private MiniBeanApi miniBeanApi;

    /**
     * Free skin items, one of each id, named "item" plus the id; tests pass them through
     * GameItem.unFreeItem when a price is needed.
     */
    private static List<GameItem> items(int... itemIds) {
        List<GameItem> items = new ArrayList<>();
        for (int itemId : itemIds) {
            items.add(GameItem.freeItem(itemId, "item" + itemId, 1, BusinessItemTypeEnum.SKIN.getCode()));
        }
        return items;
    }

    @Test
    void purchaseQualification() throws Exception {
        // In the stub 10001 owns 9001 but not 9002, and one owned item is enough for true; 10002
        // owns neither.
        assertTrue(businessApi.checkItemIfAnyoneOwn(10001L, items(9001, 9002)));
        assertFalse(businessApi.checkItemIfAnyoneOwn(10002L, items(9001, 9002)));
        assertEquals(Map.of(9001, true, 9002, false), businessApi.getAllItemOwnStatus(10001L, items(9001, 9002)));
    }

    @Test
    void createOrderWithSplitPrice(CapturedOutput output) throws Exception {
        // A total of 10 spread over three items is logged as 3.33 per item.
        List<GameItem> priced = GameItem.unFreeItem(items(9201, 9202, 9203), 10F);
        BusinessOrder order = businessApi.createOrder(10005L, 10, PriceTypeEnum.MINI_COIN, priced, false);
        // Free items with price 0 are logged with itemPrice 0.0; the differing game order ids show
        // each order gets its own.
        BusinessOrder other = businessApi.createOrder(10006L, 0, PriceTypeEnum.MINI_BEAN, items(9204), true);
        assertNotNull(order.getExtData());
        assertNotNull(order.getOrderId());
        assertFalse(order.getGameOrderId().equals(other.getGameOrderId()));
        assertTrue(output.getOut().contains("of 10005: payType=10002, payPrice=10, items=[{\"itemId\":9201,\"itemName\":\"item9201\",\"itemNum\":1,\"itemPrice\":3.33,"));
        assertTrue(output.getOut().contains("of 10006: payType=10000, payPrice=0, items=[{\"itemId\":9204,\"itemName\":\"item9204\",\"itemNum\":1,\"itemPrice\":0.0,"));
    }

    @Test
    void wholePurchasePaidByCoinsAndByAnotherPlayersBeans() throws Exception {
        // Balances are read first because other tests also spend for these uins.
        int coins = miniCoinApi.queryMiniCoin(10005L);
        int finnBeans = miniBeanApi.queryMiniBean(10006L);
        BusinessOrder byCoins = businessApi.createOrder(10005L, 90, PriceTypeEnum.MINI_COIN, GameItem.unFreeItem(items(9101, 9102), 90F), false);
        BusinessOrder byBeans = businessApi.createOrder(10005L, 40, PriceTypeEnum.MINI_BEAN, items(9103), false);
        assertTrue(businessApi.orderPay(10005L, null, 90, PriceTypeEnum.MINI_COIN, byCoins));
        // The second uin pays: 10006's beans drop by 40 while the order belongs to 10005.
        assertTrue(businessApi.orderPay(10005L, 10006L, 40, PriceTypeEnum.MINI_BEAN, byBeans));
        assertEquals(coins - 90, miniCoinApi.queryMiniCoin(10005L));
        assertEquals(finnBeans - 40, miniBeanApi.queryMiniBean(10006L));

        // Payment alone grants nothing; items become owned only through deliverItem, and only
        // those of the delivered order.
        assertFalse(businessApi.checkItemIfAnyoneOwn(10005L, items(9101, 9102, 9103)));
        assertTrue(businessApi.deliverItem(10005L, byCoins));
        assertEquals(Map.of(9101, true, 9102, true, 9103, false), businessApi.getAllItemOwnStatus(10005L, items(9101, 9102, 9103)));
        assertTrue(businessApi.deliverItem(10005L, byBeans));
        assertTrue(businessApi.checkItemIfAnyoneOwn(10005L, items(9103)));
    }

    @Test
    void payingFailsWhenShortOrInRealMoneyAndNeedsAnOrder() throws Exception {
        int coins = miniCoinApi.queryMiniCoin(10006L);
        BusinessOrder order = businessApi.createOrder(10006L, coins + 1, PriceTypeEnum.MINI_COIN, items(9301), false);
        // A shortfall or a real-money price type makes orderPay return false rather than throw,
        // and the balance stays unchanged; only a null order throws.
        assertFalse(businessApi.orderPay(10006L, null, coins + 1, PriceTypeEnum.MINI_COIN, order));
        assertFalse(businessApi.orderPay(10006L, null, 1, PriceTypeEnum.RMB, order));
        assertEquals(coins, miniCoinApi.queryMiniCoin(10006L));
        assertThrows(GameApiException.class, () -> businessApi.orderPay(10006L, null, 1, PriceTypeEnum.MINI_COIN, null));
    }

    @Test
    void deliveringNeedsAPaidOrderWithExtData() throws Exception {
        BusinessOrder unpaid = businessApi.createOrder(10006L, 1, PriceTypeEnum.MINI_COIN, items(9401), false);
        // Delivering an unpaid order returns false without granting the item; once extData is
        // removed the same call throws.
        assertFalse(businessApi.deliverItem(10006L, unpaid));
        assertFalse(businessApi.checkItemIfAnyoneOwn(10006L, items(9401)));
        unpaid.setExtData(null);
        assertThrows(GameApiException.class, () -> businessApi.deliverItem(10006L, unpaid));
    }

    @Test
    void eachUserOfACipherHasItsOwn(@Autowired ApplicationContext context) {
        // Both cipher beans yield a new instance per lookup, so no two APIs share one Cipher.
        assertNotSame(context.getBean("aes128CbcEncryptCipher"), context.getBean("aes128CbcEncryptCipher"));
        assertNotSame(context.getBean("aes128CbcDecryptCipher"), context.getBean("aes128CbcDecryptCipher"));
    }

    @Test
    void orderForUnknownUinThrows() {
        assertThrows(GameApiException.class, () -> businessApi.createOrder(99999L, 1, PriceTypeEnum.MINI_COIN, items(9501), false));
    }

    @Test
    void emptyItemListAnswersWithoutARequest() throws Exception {
        // REQUESTS counts calls that reach the stub; an unchanged count shows empty and null lists
        // are answered locally.
        int requests = GameServerStub.REQUESTS.get();
        assertFalse(businessApi.checkItemIfAnyoneOwn(10001L, Collections.emptyList()));
        assertTrue(businessApi.getAllItemOwnStatus(10001L, null).isEmpty());
        assertEquals(requests, GameServerStub.REQUESTS.get());
    }
}

/*
 * Checks MapApi and GoodsApi against the stub server. It covers listing a player's maps and goods
 * by special, looking them up by id, download counts, and setting or cancelling a special. Covers
 * are expected as http URLs built from node, dir and md5 under the stub's image host, with a fixed
 * default URL for a map without its own image. Tests that change a special undo it or use a player
 * no other test lists. Empty id lists must cost no request.
 */
package com.dalnorex.gameapi.api;

import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GameMapDTO;
import com.dalnorex.gameapi.pojo.dto.GoodsDTO;

import javax.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;
import stubs.GameServerStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Maps and goods.
 */
class MapGoodsApiTest extends StandInTest {

    /**
     * Cover the API returns for 5002 instead of a URL built from node, dir and md5.
     */
    private static final String DEFAULT_COVER = "https://image.cdn.example/c/20201105/ed2d21e2582604a1c655ed9b588cc5ef.png";

    @Resource
    private MapApi mapApi;
    @Resource
    private GoodsApi goodsApi;

    private Map<Long, String> covers(List<GameMapDTO> maps) {
        // toMap also throws on a duplicate id, so each map may appear only once.
        return maps.stream().collect(Collectors.toMap(GameMapDTO::getId, GameMapDTO::getCover));
    }

    private List<Long> ids(List<GoodsDTO> goods) {
        // Sorted so the comparisons don't depend on the order the API returns goods in.
        return goods.stream().map(GoodsDTO::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void playerMapsFilteredBySpecial() throws Exception {
        // 5002 is marked 7, 5003 is not open, 5004 is older than the start time (given in milliseconds)
        assertEquals(Map.of(5001L, "http://127.0.0.1:18080/img/n1/d1/6f1ed002ab5595859014ebf0951522d9.png", 5002L, DEFAULT_COVER),
                covers(mapApi.getMapList(10001L, 1600000000000L, 7)));
        // Here the start time is given in seconds; 10002's maps under 9 come back with image URLs
        // built as host/img/node/dir/md5.png.
        assertEquals(Map.of(5005L, "http://127.0.0.1:18080/img/n5/d5/4a8a08f09d37b73795649038408b5f33.png",
                        5006L, "http://127.0.0.1:18080/img/n6/d6/8277e0910d750195b448797616e091ad.png"),
                covers(mapApi.getMapList(10002L, 1600000000L, 9)));
        // A player with no matching maps gets an empty list, not an exception.
        assertTrue(mapApi.getMapList(10003L, 0L, 7).isEmpty());
    }

    @Test
    void markAndUnmarkMap() throws Exception {
        // The last argument false places 5001 under 9, moving it out of 7; true cancels that and
        // returns 5001 to 7, leaving the stub as it was.
        mapApi.setMapSpecial(10001L, 5001L, 9, false);
        assertEquals(List.of(5002L), List.copyOf(covers(mapApi.getMapList(10001L, 1600000000L, 7)).keySet()));
        assertEquals(List.of(5001L), List.copyOf(covers(mapApi.getMapList(10001L, 1600000000L, 9)).keySet()));
        mapApi.setMapSpecial(10001L, 5001L, 9, true);
        assertEquals(2, mapApi.getMapList(10001L, 1600000000L, 7).size());
        // An unknown map id throws.
        assertThrows(GameApiException.class, () -> mapApi.setMapSpecial(10001L, 5999L, 9, false));
    }

    @Test
    void mapsByIds() throws Exception {
        // Ids go in as strings; the unknown 5999 is left out silently, so two of three come back.
        List<GameMapDTO> maps = mapApi.getMapList(List.of("5001", "5005", "5999"));
        assertEquals(2, maps.size());
        GameMapDTO ice = maps.stream().filter(map -> map.getId() == 5005L).findFirst().orElseThrow();
        assertEquals("Ice Cave", ice.getName());
        assertEquals(10002, ice.getUid());
        assertEquals("Bob", ice.getNickName());
    }

    @Test
    void mapDownloads() throws Exception {
        // Downloads come back keyed by map id.
        assertEquals(Map.of(5001L, 42L, 5004L, 300L), mapApi.getMapDownloadByMapIds(List.of(5001L, 5004L), 10001L));
    }

    @Test
    void playerGoodsFilteredBySpecial() throws Exception {
        // 7003 is placed under s2
        List<GoodsDTO> goods = goodsApi.getGoodsList(10001L, "s1");
        assertEquals(List.of(7001L, 7002L), ids(goods));
        GoodsDTO hat = goods.stream().filter(one -> one.getId() == 7001L).findFirst().orElseThrow();
        assertEquals("hat,red", hat.getTags());
        assertEquals(350, hat.getSize());
        assertEquals("http://127.0.0.1:18080/img/g1/gd1/e1671797c52e15f763380b45e841ec32.png", hat.getCover());
        // itemCovers starts with the cover itself and adds the other image URLs after commas.
        assertEquals(hat.getCover() + ",http://127.0.0.1:18080/img/g1/gd1/8fa14cdd754f91cc6554c9e71929cce7.png", hat.getItemCovers());
        assertEquals(List.of(7004L, 7005L), ids(goodsApi.getGoodsList(10002L, "s1")));
        // 7006 has no thumbnail md5
        GoodsDTO scarf = goodsApi.getGoodsList(10003L, "s1").get(0);
        // Without a thumbnail md5 both cover fields are empty strings, not null.
        assertEquals("", scarf.getCover());
        assertEquals("", scarf.getItemCovers());
    }

    @Test
    void oneGoods() throws Exception {
        GoodsDTO boots = goodsApi.getGoods(10001L, "7003");
        assertEquals("Green Boots", boots.getName());
        assertEquals("boots,green,fast", boots.getTags());
        assertEquals(65, boots.getSize());
        assertEquals("s2", boots.getSpecial());
        assertEquals(99, goodsApi.getGoods(10002L, "7004").getCostNum());
        // An unknown goods id gives null instead of an exception.
        assertNull(goodsApi.getGoods(10001L, "7999"));
    }

    @Test
    void goodsDownloads() throws Exception {
        // Download counts are keyed by goods id as longs, although the ids go in as strings.
        assertEquals(Map.of(7001L, 15L, 7002L, 40L), goodsApi.getGoodsDownloads(10001L, List.of("7001", "7002")));
    }

    @Test
    void setAndCancelGoodsSpecial() throws Exception {
        // Setting s3 takes 7004 out of s1; cancelling leaves its special null rather than
        // restoring s1.
        goodsApi.setGoodsSpecial(10002L, 7004L, "s3");
        assertEquals(List.of(7005L), ids(goodsApi.getGoodsList(10002L, "s1")));
        assertEquals("s3", goodsApi.getGoods(10002L, "7004").getSpecial());
        goodsApi.cancelGoodsSpecial(10002L, 7004L);
        assertNull(goodsApi.getGoods(10002L, "7004").getSpecial());
    }

    @Test
    void goodsUnderAnotherSpecialOrWithoutOne(CapturedOutput output) throws Exception {
        GameApiException e = assertThrows(GameApiException.class, () -> goodsApi.setGoodsSpecial(10001L, 7003L, "s1"));
        // Goods already under another special can't be moved; the message names the special they
        // are in.
        assertEquals("该作品已在 [s2] 中投稿", e.getMessage());
        goodsApi.cancelGoodsSpecial(10001L, 7001L);
        assertFalse(output.getOut().contains("goods 10001_7001"));
    }

    @Test
    void emptyIdListsSendNothing() throws Exception {
        // Each empty id list must return an empty result without reaching the stub.
        int requests = GameServerStub.REQUESTS.get();
        assertTrue(mapApi.getMapList(Collections.emptyList()).isEmpty());
        assertTrue(mapApi.getMapDownloadByMapIds(Collections.emptyList(), 10001L).isEmpty());
        assertTrue(goodsApi.getGoodsDownloads(10001L, Collections.emptyList()).isEmpty());
        assertEquals(requests, GameServerStub.REQUESTS.get());
    }
}

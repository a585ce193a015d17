package com.dalnorex.gameapi.consts;

/**
 * {@link GameApiConst}
 * 游戏Api常量
 *
 */
public class GameApiConst {

    /**
     * active的名称
     */
    public static final String CONDITION_ACTIVE_NAME = "gameapi.profiles.active";

    /**
     * 测试
     */
    public static final String ACTIVE_NAME_TEST = "test";

    /**
     * 国内
     */
    public static final String ACTIVE_NAME_INLAND = "inland";

    /**
     * 生产
     */
    public static final String ACTIVE_NAME_PROD = "prod";

    /**
     * 海外
     */
    public static final String ACTIVE_NAME_OVERSEAS = "overseas";

    // -------------------------------------------------------------------------------------------------
    // url constant
    // 登录
    public static final String LOGIN = "/login/auth";

    // 通过手机号获取UID
    public static final String GET_PHONE = "/api/phonenum2uin";

    // 邮件发送
    public static final String SEND_EMAIL = "/dalnorex/mail?cmd=send_mail_to_player";

    // 获取好友列表
    public static final String FRIEND_LIST = "/server/friend?act=query_friend_list";

    // 转发
    public static final String SHARE_FRIEND = "/server/friend?cmd=multi_send_chat_msg";

    // 道具列表
    public static final String GOODS_LIST = "/dalnorex/cm?cmd=getUinGoodsList";

    // 获取道具详情
    public static final String GOODS_DETAIL = "/dalnorex/cm?cmd=getGoodsInfoByList";

    // 装备道具
    public static final String SET_GOODS_SPECIAL = "/dalnorex/cm?cmd=set_special";

    // 获取地图列表
    public static final String MAP_LIST = "/dalnorex/map?act=search_user_maps";

    // 装备地图
    public static final String SET_MAP_SPECIAL = "/dalnorex/map?cmd=set_map_special";

    // 获取其他人地图
    public static final String MAP_INFO = "/dalnorex/map?act=get_map_list_info";

    // GM提审
    public static final String GM_API_URL = "/gm/?cmd=query";

    // 玩家资料
    public static final String UIN_INFO = "/dalnorex/profile?json=1";

    // 查询账号信息
    public static final String ACCOUNT_NEW = "/dalnorex/account/query?cmd=query";

}

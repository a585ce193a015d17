package com.dalnorex.gameapi.api;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.consts.GameApiConst;
import com.dalnorex.gameapi.exception.GameApiException;
import com.dalnorex.gameapi.pojo.dto.GameItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 发送邮件
 */
@GameApi
public class EmailApi extends AbstractApi {

	/**
	 * Every overload below funnels into the nine-argument sendEmail. Overloads that take text pass
	 * a null titleId, and overloads that take ids pass empty title and body.
	 */
	private static final Logger log = LoggerFactory.getLogger(EmailApi.class);

	private static final String ACT = "发送邮件";

	/**
	 * 发送邮件
	 *
	 * @param uid       uin
	 * @param title     标题
	 * @param body      内容
	 * @param actUrl    跳转id
	 * @throws GameApiException   GameApi
	 */
	public void sendEmail(Long uid, String title, String body, String actUrl,String from) throws GameApiException {

		sendEmail(uid,null,null,title,body,null,actUrl,from,null);
	}

	/**
	 * 发送邮件
	 *
	 * @param uid       uin
	 * @param title     标题
	 * @param body      内容
	 * @param actUrl    跳转id
	 * @throws GameApiException   GameApi
	 */
	public void sendEmail(Long uid, String title, String body, String actUrl, Map<Integer, Integer> attachMap, String from) throws GameApiException {

		sendEmail(uid,null,null,title,body,getAttach(attachMap),actUrl,from,null);
	}
	/**
	 * 发送邮件
	 *
	 * @param uid       uin
	 * @param title     标题
	 * @param body      内容
	 * @param actUrl    跳转id
	 * @throws GameApiException   GameApi
	 */
	public void sendEmail(Long uid, String title, String body, String actUrl, GameItem item, String from) throws GameApiException {

		sendEmail(uid,null,null,title,body,getAttach(Collections.singletonList(item)),actUrl,from,null);
	}

	/**
	 * 发送邮件
	 *
	 * @param uid       uin
	 * @param titleId   标题ID
	 * @param bodyId    内容ID
	 * @param actUrl    跳转id
	 * @throws GameApiException   GameApi
	 */
	public void sendEmail(Long uid, Integer titleId,Integer bodyId, String actUrl,String from) throws GameApiException  {

		sendEmail(uid,titleId,bodyId,"","",null,actUrl,from,null);
	}
	/**
	 * 发送邮件
	 *
	 * @param uid       uin
	 * @param titleId   标题ID
	 * @param bodyId    内容ID
	 * @param actUrl    跳转id
	 * @throws GameApiException   GameApi
	 */
	public void sendEmail(Long uid, Integer titleId,Integer bodyId, String actUrl, Map<Integer, Integer> attachMap, String from) throws GameApiException  {

		sendEmail(uid,titleId,bodyId,"","",getAttach(attachMap),actUrl,from,null);
	}
	/**
	 * 发送邮件
	 *
	 * @param uid       uin
	 * @param titleId   标题ID
	 * @param bodyId    内容ID
	 * @param actUrl    跳转id
	 * @throws GameApiException   GameApi
	 */
	public void sendEmail(Long uid, Integer titleId, Integer bodyId, String actUrl,List<GameItem> itemList, String from) throws GameApiException  {

		sendEmail(uid, titleId, bodyId, "", "", getAttach(itemList), actUrl, from, null);
	}

	/**
	 * 发送邮件
	 *
	 * @param uid      uin
	 * @param titleId  邮件title多语言id
	 * @param bodyId   邮件body多语言id
	 * @param title    邮件标题
	 * @param body     邮件内容
	 * @param attach   邮件附件
	 * @param actUrl   跳转id
	 * @param duration 持续时间 默认为30天
	 * @throws GameApiException   GameApi
	 */
	public void sendEmail(Long uid, Integer titleId, Integer bodyId, String title, String body, String attach,
	                      String actUrl, String from, Duration duration) throws GameApiException {
		
		// A null duration means 30 days, so end_time is the current time in seconds plus
		// 2,592,000.
		if (duration == null){
			duration = Duration.of(30,ChronoUnit.DAYS);
		}
		
		// The sender tag becomes "<local host address>:<from>". Failing to resolve the local host
		// aborts the send with no request made.
		try {
			// 拼接上本机服务器IP
			from = InetAddress.getLocalHost().getHostAddress()+":"+from;
		} catch (UnknownHostException e) {
			throw new GameApiException(getErrorMsg(uid, ACT, "获取本机ip出错"));
		}
		
		Map<String,Object> uriVariables = new HashMap<>();
		uriVariables.put("uin",uid);
		uriVariables.put("title",title);
		uriVariables.put("body",body);
		uriVariables.put("end_time",(System.currentTimeMillis()/1000+duration.getSeconds()));
		uriVariables.put("from",from);
		
		// A null or empty attach string leaves the attach parameter out, so the mail carries no
		// items.
		if (!StringUtils.isEmpty(attach)){
			uriVariables.put("attach",attach);
		}
		// Spring's isEmpty on an Integer is true only for null, so loadstringId is sent whenever
		// titleId is set. It is formatted as "titleId,bodyId", for example "12,34".
		if (!StringUtils.isEmpty(titleId)) {
			uriVariables.put("loadstringId",titleId+","+bodyId);
		}
		uriVariables.put("jump_to", actUrl);
		
		String urlStr = getUrl(apiUrlPros.getEmail(),GameApiConst.SEND_EMAIL,uriVariables);
		
		//尝试发送消息
		String resultStr = restTemplate.getForObject(urlStr, String.class,uriVariables);
		
		JSONObject result = JSONObject.parseObject(resultStr);
		// Success requires a "result" field whose string form is exactly "0". Every other reply is
		// logged and thrown.
		if (result.get("result") != null && "0".equals(result.getString("result"))) {
			return;
		}
		log.error("EmailApi.sendEmail fail, url: {}", getCompleteUrl(apiUrlPros.getEmail(),GameApiConst.SEND_EMAIL,uriVariables));
		log.error("EmailApi.sendEmail fail, result: {}", resultStr);
		throw new GameApiException(getErrorMsgCauseCode(uid,ACT,"发送邮件失败"));
	}
	
	/**
	 * Formats items as comma-joined "itemId:itemNum" pairs, for example "1001:2,1002:1". A null or
	 * empty list returns null so no attach parameter is sent.
	 */
	private String getAttach(List<GameItem> itemList) {
		if (ObjectUtil.isEmpty(itemList)) {
			return null;
		}
		StringJoiner attachStr = new StringJoiner(",");
		itemList.forEach(item -> attachStr.add(item.getItemId() + ":" + item.getItemNum()));
		return attachStr.toString();
	}
	
	/**
	 * Same "key:value" format as the list version. The pair order follows the map's iteration
	 * order.
	 */
	private String getAttach(Map<Integer, Integer> attachMap) {
		if (ObjectUtil.isEmpty(attachMap)) {
			return null;
		}
		StringJoiner attachStr = new StringJoiner(",");
		attachMap.forEach((k, v) -> attachStr.add(k + ":" + v));
		return attachStr.toString();
	}
}

package com.alterio.autoupdate;

/**
 * Event names sent as "event_name" with message 202 to SDKManager; changing a value changes the
 * event that gets recorded.
 */
public interface EventCountEnum {
	String AJYWC = "ajywc";//安卓解压完成
	String AJYKS = "ajyks";//安卓解压开始
	String AJYSB = "ajysb";//安卓解压失败
	String AJYSBKJBZ = "ajysbkjbz";//安卓解压空间不足
	String KSXZ = "ksxz";//开始下载
	String WCXZ = "wcxz";//完成下载
	String SBXZ = "sbxz";//下载失败
	String WJFBZC = "wjfbzc";//首次启动
	String XZJDALL = "xzjd_all";//全部下载
	String XZJDSAMLL = "xzjd_small";//部分下载
	String XZJDASSET = "xzjd_assets";//assets拷贝
	String WJTZREGWEB = "wjtzregweb";//进入游戏用户中心
	String WJZC = "wjzc";//注册玩家
	String WJPUID = "wjpuid";//本机pui
	String WJLEVEL17 =  "wjlevel17";//等级17L
	String WJZCALL = "wjzcall";//注册玩家2
	String WJLEVEL = "wjlevel";//角色等级
	String JYKS = "jyks";//解压开始
	String JYWC = "jywc";//解压完成
	String JYSB = "jysb";//解压失败
	String JYSBKJBZ = "jysbkjbz";//解压失败空间不足
	String GXKS = "gxks";//更新下载开始
	String GXWC = "gxwc";//更新下载完成
	String SCAZ = "scaz";
	String QD = "qd";
	String QDYX = "qdyx";
	
	
	
}

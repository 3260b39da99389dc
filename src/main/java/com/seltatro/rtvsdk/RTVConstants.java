/*
 * Collects the string names shared between callers and RTVModule implementations: the context key,
 * payment method names, query keys grouped by payment method, payment states and lifecycle event
 * names. Queriers match keys with String.equals, so both sides must use these exact values,
 * spelled as written.
 */
package com.seltatro.rtvsdk;

public final class RTVConstants {

	/**
	 * Every Querier built in RTVApi, RTVApplication and RTVActivity answers this key with a
	 * Context, Application or Activity.
	 */
	public static final String KEY_CONTEXT = "context";
	
	/**
	 * Method identifiers; code compares the string values, not the constant names.
	 */
	public static final String METHOD_RUULAI = "ruulai";
	public static final String METHOD_IFLYTEK = "iflytek";
	public static final String METHOD_YSTEN = "ysten";
	public static final String METHOD_XIAOMI = "xiaomi";
	public static final String METHOD_SHIBOYUN = "shiboyun";
	public static final String METHOD_EGAMETV = "egametv";
	public static final String METHOD_DANGBEI = "dabgbei";
	public static final String METHOD_QIANXUN = "qianxun";
	public static final String METHOD_LETV = "letv";
	public static final String METHOD_SHAFA = "shafa";
	public static final String METHOD_DAMAI = "damai";
	public static final String METHOD_ALIPLAY = "aliplay";
	public static final String METHOD_GOOGLE = "google";
	public static final String METHOD_HAIXIN = "haixin";
	public static final String METHOD_WANGSU = "wangsu";
	
	/**
	 * These three names match the request code, result code and Intent arguments of
	 * Activity.onActivityResult, which lines up with EVENT_ACTIVITY_RESULT below.
	 */
	public static final String PARAMS_RESULT_REQUEST_CODE = "pay.result.requestcode";
	public static final String PARAMS_RESULT_RESULT_CODE = "pay.result.resultcode";
	public static final String PARAMS_RESULT_INTENT = "pay.result.intent";
	
	/**
	 * Product fields for a purchase request that carry no payment method in their prefix.
	 */
	public static final String PARAMS_PAY_NAME = "pay.name";
	public static final String PARAMS_PAY_DESCRIPTION = "pay.description";
	public static final String PARAMS_PAY_PRODUCTID = "pay.productid";
	
	/**
	 * STATE_PAY is the key name "state"; the STATE_PAY_* strings beside it are the state values.
	 */
	public static final String STATE_PAY = "state";
	public static final String STATE_PAY_SUCCESS = "success";
	public static final String STATE_PAY_BINDED = "binded";
	public static final String STATE_PAY_OPENED = "opened";
	public static final String STATE_PAY_TIMEOUT = "timeout";
	public static final String STATE_PAY_CANCELED = "canceled";
	public static final String STATE_PAY_FAILED = "failed";
	public static final String STATE_PAY_CLOSED = "closed";
	
	/**
	 * Entries for the ruulai method; the RUULAI_* keys below use a com.seltatro. prefix instead of
	 * pay.
	 */
	public static final String RUULAI_MAP_AUTH_METHOD = "auth";
	public static final String RUULAI_MAP_AUTH_ID = "authid";
	
	public static final String RUULAI_AMOUNT = "com.seltatro.amount";
	public static final String RUULAI_CHANNEL = "UMENG_CHANNEL";
	public static final String RUULAI_GAMEID = "com.seltatro.gameid";
	public static final String RUULAI_GAMENAME = "com.seltatro.gamename";
	public static final String RUULAI_ITEM = "com.seltatro.item";
	public static final String RUULAI_METHOD = "com.seltatro.method";
	public static final String RUULAI_NOTIFY = "com.seltatro.notify";
	public static final String RUULAI_ORDERID = "com.seltatro.orderid";
	public static final String RUULAI_PAY_ALIPAY = "com.seltatro.pay.alipay";
	public static final String RUULAI_PAY_WEIXIN = "com.seltatro.pay.weixin";
	public static final String RUULAI_PAY_DEBUG = "com.seltatro.pay.debug";
	public static final String RUULAI_PRICE = "com.seltatro.price";
	public static final String RUULAI_PRODUCT_NAME = "com.seltatro.product.name";
	public static final String RUULAI_PRODUCT_DESCRIPTION = "com.seltatro.product.description";
	public static final String RUULAI_PRODUCT_PRICE = "com.seltatro.product.price";
	
	/**
	 * From here on, every key starts with pay. followed by the method name, one block per payment
	 * method.
	 */
	public static final String IFLYTEK_CHANNEL = "pay.iflytek.channel";
	public static final String IFLYTEK_CHANNEL_ALIPAY = "pay.iflytek.channel.alipay";
	public static final String IFLYTEK_CHANNEL_WEIXIN = "pay.iflytek.channel.weixin";
	public static final String IFLYTEK_TJLT_APPID = "pay.iflytek.channel.tjlt.appid";
	public static final String IFLYTEK_TJLT_APPKEY = "pay.iflytek.channel.tjlt.appkey";
	public static final String IFLYTEK_TJLT_ID = "pay.iflytek.channel.tjlt.productid";
	public static final String IFLYTEK_FEECODE = "pay.iflytek.feecode";
	public static final String IFLYTEK_TJLT_FEECODE = "pay.iflytek.tjlt.feecode";
	
	public static final String YSTEN_PRODUCTINDEX = "pay.ysten.productindex";
	public static final String YSTEN_PROVIDER = "pay.ysten.provider";
	public static final String YSTEN_TELEPHONE = "pay.ysten.telephone";
	public static final String YSTEN_APPID = "pay.ysten.id";
	
	public static final String XIAOMI_APPKEY = "pay.xiaomi.key";
	public static final String XIAOMI_APPID = "pay.xiaomi.id";
	
	public static final String SHIBOYUN_FEECODE = "pay.shiboyun.feecode";
	
	/**
	 * EGAMETV and QIANXUN each carry their own product id, name and price keys alongside the
	 * generic PARAMS_PAY_* fields.
	 */
	public static final String EGAMETV_PRODUCT_ID = "pay.egametv.productid";
	public static final String EGAMETV_PRODUCT_NAME = "pay.egametv.productname";
	public static final String EGAMETV_PRODUCT_PRICE = "pay.egametv.productprice";
	
	public static final String QIANXUN_ID = "pay.qianxun.id";
	public static final String QIANXUN_NAME = "pay.qianxun.name";
	public static final String QIANXUN_PRICE = "pay.qianxun.price";
	
	public static final String DAMAI_KEY = "pay.damai.key";
	public static final String DAMAI_ID = "pay.damai.id";
	
	public static final String SHAFA_KEY = "pay.shafa.key";
	public static final String SHAFA_SECRET = "pay.shafa.secret";
	
	public static final String ALIPLAY_APPKEY = "pay.aliplay.appkey";
	public static final String ALIPLAY_APPSECRET = "pay.aliplay.appsecret";
	
	public static final String GOOGLE_KEY = "pay.google.appkey";
	public static final String HAIXIN_APPKEY = "pay.haixin.key";
	public static final String WANGSU_KEY = "pay.wangsu.appkey";
	
	/**
	 * Event names passed to RTVModule.event; RTVActivity sends the created, destory, start,
	 * resume, stop and pause names with the activity under KEY_CONTEXT.
	 */
	public static final String EVENT_ACTIVITY_CREATED = "onActivityCreated";
	public static final String EVENT_ACTIVITY_DESTORY = "onActivityDestory";
	public static final String EVENT_ACTIVITY_RESULT = "onActivityResult";
	public static final String EVENT_ACTIVITY_START = "onActivityStart";
	public static final String EVENT_ACTIVITY_RESUME = "onActivityResume";
	public static final String EVENT_ACTIVITY_STOP = "onActivityStop";
	public static final String EVENT_ACTIVITY_PAUSE = "onActivityPause";
	
	/**
	 * RTVApplication sends all four of these, each with the application under KEY_CONTEXT; the
	 * attach and configuration events add one literal key each.
	 */
	public static final String EVENT_APPLICATION_ATTACH_BASE_CONTEXT = "onApplicationAttachBaseContext";
	public static final String EVENT_APPLICATION_CONFIGURATION_CHANGED = "onApplicationConfigurationChanged";
	public static final String EVENT_APPLICATION_CREATED = "onApplicationCreated";
	public static final String EVENT_APPLICATION_LOW_MEMORY = "onApplicationLowMemory";
}

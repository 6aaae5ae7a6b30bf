/*
 * Shared SDK constants: preference and intent-extra key strings, result, request and status codes,
 * and helpers that look up resource ids by name at run time through the app's Resources.
 */
package com.evdavan.sdk.common;

import android.content.Context;

public class Constant {
	/**
	 * Preference keys; values ending in %d are String.format patterns, e.g.
	 * PREFERENCE_SESSION_DRAFT with 12 gives "preference_session_draft_12".
	 */
	public static final String PREFERENCE_DRAFT_CONTENT = "preference_draft_content";
	public static final String PREFERENCE_SESSION_DRAFT = "preference_session_draft_%d";
	public static final String PREFERENCE_DRAFT_TARGET_USER = "preference_draft_target_user";
	public static final String PREFERENCE_APP_ID = "preference_app_id";
	public static final String PREFERENCE_APP_KEY = "preference_app_key";
	public static final String PREFERENCE_APP_CHANNEL_ID = "preference_app_channel_id";
	public static final String PREFERENCE_CUSTOMER_FID = "customer_fid";
	public static final String PREFERENCE_COOKIE = "cookie";
	public static final String PREFERENCE_MEMBER_ID = "memberId";
	public static final String PREFERENCE_MEMBER_NAME = "memberName";
	public static final String PREFERENCE_GAME_ICON = "gameIcon";
	/**
	 * Shares the literal "fid" with EXTRA_FID; changing one leaves the other unchanged.
	 */
	public static final String PREFERENCE_FID = "fid";//发贴时 默认板块用到的fid
	public static final String PREFERENCE_APP_FID = "appfid";//快速发贴时 默认板块用到的fid
	/**
	 * Also a one-integer format pattern, separate from the session draft key.
	 */
	public static final String PREFERENCE_DRAFT = "preference_draft_%d";
	public static final String PREFERENCE_APP_INFO = "preference_app_info";
	public static final String NEW_MESSAGE_STATE = "newMessageState";
	public static final String PREFERENCE_LAST_LOGIN_TIME = "lastLoginTime";
	public static final String PREFERENCE_FORMHASH = "formhash";//发贴时用到的

	/**
	 * 给客服私信是否发送失败的提示key
	 */
	public static final String PREFERENCE_SEND_FAIL_MESSAGE= "preference_send_fail_message_%d_%d";
	/**
	 * 给广西联通提示的state
	 */
	public static final String PREFERENCE_GUANGXI_UNICOM_ALERT_STATE = "preference_guangxi_unicom_alert_state_%d";

	public static final int GUANG_XI_CHANNEL_ID = 165;
	
	/**
	 * EXTRA键值
	 */
	public static final String EXTRA_ACCOUNT = "account";
	/**
	 * Intent extra keys must match on sender and receiver; several are short plain words such as
	 * "session" or "refresh", so two extras in one Intent must not reuse the same word.
	 */
	public static final String EXTRA_BIND_TYPE = "extra_bind_type";
	public static final String EXTRA_SHARE_TITLE = "share_title";
	public static final String EXTRA_SHARE_CONTENT = "share_content";
	public static final String EXTRA_SHARE_PIC_URL = "share_pic_url";
	public static final String EXTRA_SHARE_URL = "share_url";
	public static final String EXTRA_SHARE_PIC_PATH = "share_pic_path";
	public static final String EXTRA_SHARE_INFO = "extra_share_info";
	public static final String EXTRA_SHARE_SUMMARY = "share_summary";
	public static final String EXTRA_ACTION_TYPE = "action_type";
	public static final String EXTRA_SESSION = "session";
	public static final String EXTRA_IS_AUTO_LOGIN = "isAutoLogin";
	public static final String EXTRA_IS_EVDAVAN_LOGIN_UNIQUE = "isEvdavanLoginUnique";
	public static final String EXTRA_IS_WANMEI_LOGIN_UNIQUE = "isWanmeiLoginUnique";
	public static final String EXTRA_PLATEFORM = "platform";
	public static final String EXTRA_FRAGMENT_TAG = "fragmentTag";
	/**
	 * The value is "showDialog", not a form of the constant name, so use the constant rather than
	 * typing the string.
	 */
	public static final String EXTRA_SHOW_SELECT_DIALOG = "showDialog";
	public static final String EXTRA_REFRESH = "refresh";
	public static final String EXTRA_UPDATE_TEMP_ACCOUNT_TYPE = "update_temp_account_type";
	public static final String EXTRA_SUBJECT = "subject";
	public static final String EXTRA_THEME = "theme";
	public static final String EXTRA_FID = "fid";//发贴时 板块选择后需要的fid
	public static final String EXTRA_UID = "uid";//通知中心绑定时回调需要到用户
	public static final String EXTRA_FORUM_SHOW_TYPE = "forum_show_type";
	public static final String EXTRA_FORUM_USER_NAME = "forumUserName";
	public static final String EXTRA_BIND_EMAIL_OR_PHONE_STATE = "bindEmailOrPhoneState";
	public static final String EXTRA_BITMAP_PATH = "BITMAP_PATH";

	public static final String ACCOUNT_TYPE_COMPLETE = "account_type_complete";
	public static final String ACCOUNT_TYPE_LOGIN = "account_type_login";
	/**
	 * 是否显示临时帐号的key
	 */
	public static final String KEY_IS_TEMP_ACCOUNT_SHOW = "is_temp_account_show";
	/**
	 * 活动接口返回的方案号和版本号，用于请求执行code时的参数
	 */
	public static final String JS_TEMP_CODE = "js_temp_code";
	public static final String JS_TEMP_VERSION = "js_temp_version";
	
	/**
	 * 绑定邮箱或绑定手机都返回的是这个值
	 */
	public final static int RESULT_CODE_BIND_EMAIL_OR_PHONE_SUCCESS = 1;
	
	/**
	 * 第三方登录提示页面，成功后返回的值
	 */
	public final static int RESULT_CODE_LIB_UPDATE_BY_THIRD_PARTY_SUCCESS = 2;
	
	/**
	 * 发帖成功返回的值
	 */
	public final static int RESULT_CODE_PUBLISH_SUCCESS = 3;
	
	/**
	 * 回复成功返回的值
	 */
	public final static int RESULT_CODE_REPLY_SUCCESS = 4;

	/**
	 * 第三方帐号进入提示页面，用户没有选择修改帐号
	 */
	public final static short NO_ACCOUNT = 3;

	/**
	 * 第三方帐号进入提示页面，用户选择过修改帐号
	 */
	public final static short HAS_ACCOUNT_LIST = 2;
	
	/**
	 * 登录成功
	 */
	public final static short LOGIN_SUCCESS = 1;
	
	/**
	 * 登录失败
	 */
	public final static short LOGIN_FAIL = 0;
	
	/**
	 * Generic status values; they reuse 1 and 0 like the short LOGIN_SUCCESS and LOGIN_FAIL codes,
	 * so only the type and context tell them apart.
	 */
	public final static int SUCCESS = 1;
	
	public final static int FAIL = 0;
	
	public final static int NO_CONTENT = 2;
	
	/**
	 * Negative, so it cannot collide with the other statuses 0, 1 and 2.
	 */
	public final static int NETWORK_ERROR = -1;
	
	/**
	 * 请求码
	 */
	public final static int REQUEST_CODE_LIB_LOGIN = 1;

	/**
	 * Request codes run from 1 to 11 with no repeats, so a result handler can tell them apart by
	 * value; they reuse numbers of the RESULT_CODE values, so the two sets must not be mixed.
	 */
	public final static int REQUEST_CODE_LIB_REGISTER = 2;

	public final static int REQUEST_CODE_LIB_UPDATE_BY_THIRD_PARTY = 3;

	public final static int REQUEST_CODE_LIB_BIND_EMAIL = 4;

	public final static int REQUEST_CODE_LIB_BIND_PHONE = 5;

	public final static int REQUEST_CODE_LIB_PUBLISH_THEME = 6;

	public final static int REQUEST_CODE_LIB_THEME_DETAIL = 7;

	/**
	 * A new request code should take 12 or higher to keep the set free of repeats.
	 */
	public static final int REQUEST_CODE_LAUNCH_CAMERA = 8;
	public static final int REQUEST_CODE_LAUNCH_ALBUM = 9;
	public static final int REQUEST_CODE_PHOTO_PICKED = 10;
	
	public final static int REQUEST_CODE_ACTIVE_GAME = 11;
	
	/**
	 * 绑定手机或绑定邮箱的构造类型，目前支持手机和邮箱两种
	 */
	public static final int UPDATE_THROUGH_PHONE = 1;
	/**
	 * Only these two build types exist, so any other value matches neither.
	 */
	public static final int UPDATE_THROUGH_EMAIL = 2;


	/**
	 * Two forum display modes held as strings and compared by value, so each must stay distinct
	 * from the other.
	 */
	public static final String FORUM_SHOW_NORMAL = "forum_show_normal";
	public static final String FORUM_SHOW_CUSTOMER = "forum_show_customer";
	

	/**
	 * 获取资源id
	 */
	public static int getResId(Context context, String id, String resType) {
		// Looks the name up within the app's own package; getIdentifier returns 0 when no resource
		// has that name and type, and 0 is not a valid resource id.
		return context.getResources().getIdentifier(id, resType,
				context.getPackageName());
	}
	/**
	 * 获取style的id
	 */
	public static int getResStyleId(Context context, String id) {
		// Each typed helper only fixes the type argument, e.g. getResStyleId(context, "AppTheme")
		// looks up style/AppTheme.
		return getResId(context, id, "style");
	}
	
	/**
	 * 获取布局文件的id
	 */
	public static int getResLayoutId(Context context, String id) {
		return getResId(context, id, "layout");
	}
	
	/**
	 * 获取图片的id
	 */
	public static int getResDrawableId(Context context, String id) {
		return getResId(context, id, "drawable");
	}
	
	/**
	 * 获取控件的id
	 */
	public static int getResViewId(Context context, String id) {
		// Type "id" resolves view ids declared in layouts or resource files.
		return getResId(context, id, "id");
	}

	/**
	 * 获取颜色的id
	 */
	public static int getResColorId(Context context, String id) {
		return getResId(context, id, "color");
	}
	
	/**
	 * 获取动画的id
	 */
	public static int getResAnimId(Context context, String id) {
		return getResId(context, id, "anim");
	}
	
	public static String getResString(Context context, String inString) {
		int id = getResId(context, inString, "string");
		// Unlike the id helpers, this returns the text itself; a missing name gives id 0, and
		// getString(0) throws Resources.NotFoundException.
		return context.getResources().getString(id);
	}
}

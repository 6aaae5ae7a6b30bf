/*
 * Converts raw server response strings into the SDK's bean objects for accounts, bindings, games,
 * private messages and forum data. Most fields are mapped by hand with org.json, and Gson is used
 * for generic typed results. Many forum parsers first read the "Variables" object and pass it
 * through updateCommonData, which stores cookies, the form hash and the new-message flag on
 * CorePlatform and PreferencesManager before list fields are read, so parsing also updates shared
 * session state. Post bodies go through parseAttachment, which rewrites attachment tags into HTML
 * links. Most parsers catch JSONException and return null, an empty or partly filled bean, or a
 * default code instead of throwing.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Attachment;
import com.evdavan.sdk.bean.AvatarUploadResult;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.Credit;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.MessageList;
import com.evdavan.sdk.bean.PersonalCollection;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SessionList;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeType;
import com.evdavan.sdk.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//json通用解析类
public class JsonHelper {

	/**
	 * Log tag shared by the LogUtil and Log calls below.
	 */
	private static final String TAG = "JsonHelper";

	/** 帖子图片附件转化为链接 方便解析 imageUrl 为大图 src 为缩略图 **/
	private static String ATTACHMENT_IMAGE = "<a href=\"http://imageurl=%s\"><img src=\"%s\" /></a>";
	/** 帖子附件转化为链接 方便解析 **/
	private static String ATTACHMENT_FILE = "<a href=\"%s\">%s</a>";
	/** 正则匹配附件 **/
	private static String ATTACHMENT_TAG_REGEX = "\\[attach\\]\\d+\\[/attach\\]";
	/**
	 * Filled with "url" then "attachment". For example "forum/" and "a/b.jpg" give BBS_HOST +
	 * "/forum/a/b.jpg". The thumbnail is that URL with ".thumb_evdavan.jpg" appended.
	 */
	private static String ATTACHMENT_HOST = DownloadParams.BBS_HOST + "/%s%s";

	// 返回通过gson转化的json对象
	// T 转化对象 TypeToken 泛型对象
	public static <T> T getResultBean(String content, TypeToken<T> typeToken) {
		// Only fields marked with Gson's @Expose annotation are filled, and a new Gson is built on
		// every call. Gson parse errors are not caught here, so they reach the caller.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.fromJson(content, typeToken.getType());
	}

	/**
	 * Returns the top-level "code", or HttpResponseCode.FAILED when the text is not a JSON object
	 * or has no code.
	 */
	public static int getResultCode(String content) {
		int code = HttpResponseCode.FAILED;
		try {
			JSONObject object = new JSONObject(content);
			// org.json's getInt also accepts numeric strings, so both 200 and "200" give 200.
			code = object.getInt("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}

	// 解析登陆返回
	public static Account getLoginAccount(String content) {
		try {
			JSONObject object = new JSONObject(content);
			int code = object.getInt("code");

			if (code == HttpResponseCode.SUCCEED) {
				// getString returns a nested object as its JSON text, which getAccount parses
				// again.
				return getAccount(object.getString("get_info"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A non-success code and malformed input both end here with null.
		return null;
	}

	// 解析账号信息
	public static Account getAccount(String json) {
		// Null or empty input gives null, and every key is optional. A key that is present but has
		// the wrong type throws, and the whole account is discarded.
		Account account = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject object = new JSONObject(json);
				account = new Account();
				if (object.has("user_name")) {
					account.setNick(object.getString("user_name"));
				}
				if (object.has("user_account")) {
					account.setUserName(object.getString("user_account"));
				}
				if (object.has("user_imageUrl")) {
					account.setAvatar(object.getString("user_imageUrl"));
				}
				if (object.has("user_credit")) {
					account.setCredit(object.getInt("user_credit"));
				}
				if (object.has("user_id")) {
					account.setUserId(object.getInt("user_id"));
				}
				if (object.has("user_games")) {
					account.setGames(object.getString("user_games"));
				}
				if (object.has("email")) {
					account.setEmail(object.getString("email"));
				}
				if (object.has("mobile_number")) {
					account.setPhone(object.getString("mobile_number"));
				}
				if (object.has("source")) {
					// The int is narrowed to short, so a value outside the short range wraps; for
					// example, 70000 becomes 4464.
					account.setPlatform((short) object.getInt("source"));
				}
				if (object.has("access_token")) {
					account.setToken(object.getString("access_token"));
				}
				if (object.has("isActive")) {
					// getBoolean accepts JSON booleans or the strings "true"/"false". A number
					// such as 1 throws, which makes the method return null.
					account.setActiveState(object.getBoolean("isActive"));
				}
				if (object.has("havePwd")) {
					account.setHasPwd(object.getBoolean("havePwd"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				account = null;
			}
		}
		return account;
	}

	// 解析绑定帐号信息
	public static BindInfo getBindInfo(String content) {
		// Unlike getAccount, a JSONException here keeps the partly filled bean instead of nulling
		// it. Only empty content returns null.
		BindInfo bindInfo = null;
		try {
			if (!TextUtils.isEmpty(content)) {
				JSONObject object = new JSONObject(content);
				bindInfo = new BindInfo();
				if (object.has("code")) {
					bindInfo.setCode(object.getInt("code"));
				}
				if (object.has("msg")) {
					bindInfo.setMsg(object.getString("msg"));
				}
				if (object.has("sina")) {
					bindInfo.setSinaBind(object.getBoolean("sina"));
				}
				if (object.has("sina_name")) {
					bindInfo.setSinaNickname(object.getString("sina_name"));
				}
				if (object.has("qq")) {
					bindInfo.setQQBind(object.getBoolean("qq"));
				}
				if (object.has("qq_name")) {
					bindInfo.setQQNickName(object.getString("qq_name"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bindInfo;
	}
	
	//是否需要弹出新手引导
	public static boolean checkRemind(String content){
		
		boolean flag = false;
		try {
			JSONObject object = new JSONObject(content);
			// The check short-circuits, so "remind" is read only when code is SUCCEED. A missing
			// "remind" throws and the result stays false.
			if(object.getInt("code") == HttpResponseCode.SUCCEED && object.getInt("remind") == 1){
				flag = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/** 登录论坛 */
	public static ForumAccount loginBBS(String content, Context context) {
		// Success requires Message.messageval to be exactly "login_succeed". The keys formhash,
		// member_newpm, icon and fid are required, and any other value or missing key gives null.
		try {
			JSONObject object = new JSONObject(content);
			JSONObject messageObject = object.getJSONObject("Message");
			String messageval = messageObject.getString("messageval");

			if (messageval.equals("login_succeed")) {
				JSONObject variables = object.getJSONObject("Variables");
				ForumAccount account = new ForumAccount();

				HashMap<String, String> cookies = parseCookie(variables);

				PreferencesManager.getInstance().getCookieManager().setCookie(context, cookies);
				// The account cookie is the string read back from the cookie manager after
				// storing, not the map that was just parsed.
				String cookie = PreferencesManager.getInstance().getCookieManager().getCookie(context);

				account.setCookie(cookie);// 设置坛子Cookie
				account.setFormHash(variables.getString("formhash"));
				// 设置消息提醒
				updateNewMessageState(context, variables);
				account.setGameIcon(variables.getString("icon"));
				account.setfId(variables.getInt("fid"));

				if (variables.has("appfid")) {
					account.setAppFid(variables.getInt("appfid")); // 官方fid
				}
				if (variables.has("customer_fid")) {
					account.setCustomerFid(variables.getInt("customer_fid")); // 客服fid
				}
				if (variables.has("member_uid")) {
					account.setMemberUid(variables.getString("member_uid")); // 坛子uid
				} else {
					// Without member_uid, the user id of the SDK's current account is used. If
					// there is no current account, the uid stays unset.
					Account loginAccount = CorePlatform.getInstance().getCurrentAccount(context);
					if(loginAccount != null){
						account.setMemberUid(Integer.toString(loginAccount.getUserId()));
					}
				}
				if (variables.has("member_username")) {
					account.setMemberUserName(variables.getString("member_username")); // 坛子用户名称
				}
				// 验证数据
				JSONObject tempObject = variables.optJSONObject("temp");
				if (tempObject != null) {
					account.setTempCode(tempObject.optString("temp_code"));
					account.setTempVersion(tempObject.optInt("temp_version"));
					account.setMsg(tempObject.optString("message"));
				}
				return account;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 解析游戏列表
	public static ArrayList<Game> getGames(String content) {
		// Empty content gives null rather than an empty list. A malformed element stops the loop,
		// but the games parsed before it are still returned.
		ArrayList<Game> list = null;
		if (!TextUtils.isEmpty(content)) {
			list = new ArrayList<>();
			try {
				JSONArray array = new JSONArray(content);
				for (int i = 0; i < array.length(); i++) {
					Game game = new Game();
					JSONObject object = array.getJSONObject(i);
					if (object.has("icon")) {
						game.setIcon(object.getString("icon"));
					}
					if (object.has("description")) {
						// The game's name comes from the "description" key.
						game.setName(object.getString("description"));
					}
					if (object.has("appId")) {
						game.setAppId(object.getInt("appId"));
					}
					if (object.has("userId")) {
						game.setUserId(object.getInt("userId"));
					}
					if (object.has("ip")) {
						game.setIp(object.getString("ip"));
					}
					if (object.has("createTime")) {
						game.setCreateTime(object.getString("createTime"));
					}
					list.add(game);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**解析会话列表*/
	public static SessionList getSessionList(Context context, String content) {
		// The bean is never null. On error, any counts already set remain, and the session list is
		// only attached after every entry parses, so one bad entry drops the whole list.
		SessionList sessionListBean = new SessionList();
		try {
			JSONObject jsObject = new JSONObject(content);
			JSONObject jsVariables = jsObject.getJSONObject("Variables");
			// updateCommonData requires formhash and member_newpm in Variables. If either is
			// missing, nothing below is parsed.
			updateCommonData(context, jsVariables);
			sessionListBean.setTotalCount(jsVariables.getInt("count"));
			sessionListBean.setPerPageCount(jsVariables.getInt("perpage"));
			sessionListBean.setCurrentPage(jsVariables.getInt("page"));
			
			List<Session> sessionList = new ArrayList<>();
			JSONArray jsSessionArray = jsVariables.getJSONArray("list");
			for (int i = 0; i < jsSessionArray.length(); i++) {
				Session session = new Session();
				JSONObject jsSession = jsSessionArray.getJSONObject(i);
				session.setSessionId(jsSession.getInt("plid"));
				session.setHasNewMessage(jsSession.getInt("isnew") != 0);
				// Server times are in seconds and are stored as milliseconds; for example, 1500
				// becomes 1500000.
				session.setLastUpdateTime(jsSession.getLong("lastupdate") * 1000);
				session.setFromAuthorId(jsSession.getInt("authorid"));
				session.setToUserId(jsSession.getInt("touid"));
				session.setSessionType(jsSession.getInt("pmtype"));
				session.setSessionSubject(jsSession.getString("subject"));
				session.setSessionTime(jsSession.getLong("dateline") * 1000);
				session.setMemberCount(jsSession.getInt("members"));
				session.setMessageCount(jsSession.getInt("pmnum"));
				session.setToUserName(jsSession.getString("tousername"));
				session.setFromAuthorHead(jsSession.getString("myavatarurl"));
				session.setToUserHead(jsSession.getString("toavatarurl"));
				
				// The session's last message is built from the session-level fields, and its time
				// comes from lastdateline rather than dateline.
				Message message = new Message();
				message.setMessageId(jsSession.getInt("pmid"));
				message.setFromUserId(jsSession.getInt("msgfromid"));
				message.setFromUser(jsSession.getString("msgfrom"));
				message.setToUserId(jsSession.getInt("msgtoid"));
				message.setDateline(jsSession.getLong("lastdateline")*1000);
				message.setMessage(jsSession.getString("message"));
				session.setLastMessage(message);
				
				sessionList.add(session);
			}
			sessionListBean.setSessionList(sessionList);
		} catch (JSONException e) {
			LogUtil.d(TAG, "getSessionList:" + e.getMessage());
		}
		return sessionListBean;
	}
	
	/** 解析消息列表 */
	public static MessageList getMessageList(Context context, String content) {
		// Follows the same pattern as getSessionList: the bean is always returned, and the list is
		// attached only after every entry parses and the sort has run.
		MessageList messageListBean = new MessageList();
		try {
			JSONObject jsObject = new JSONObject(content);
			JSONObject jsVariables = jsObject.getJSONObject("Variables");
			updateCommonData(context, jsVariables);
			messageListBean.setTotalCount(jsVariables.getInt("count"));
			messageListBean.setPerPageCount(jsVariables.getInt("perpage"));
			messageListBean.setCurrentPage(jsVariables.getInt("page"));

			List<Message> messageList = new ArrayList<>();
			JSONArray jsMessageArray = jsVariables.getJSONArray("list");
			for (int i = 0; i < jsMessageArray.length(); i++) {
				Message message = new Message();
				JSONObject jsMessage = jsMessageArray.getJSONObject(i);
				message.setMessage(jsMessage.getString("message"));
				message.setFromUser(jsMessage.getString("msgfrom"));
				message.setFromUserId(jsMessage.getInt("msgfromid"));
				message.setMessageId(jsMessage.getInt("pmid"));
				message.setType(jsMessage.getInt("pmtype"));
				message.setSubject(jsMessage.getString("subject"));
				message.setSessionId(jsMessage.getInt("plid"));
				message.setToUserId(jsMessage.getInt("msgtoid"));
				message.setDateline(jsMessage.getLong("dateline") * 1000);
				message.setMembers(jsMessage.getInt("members"));
				messageList.add(message);
			}
			// 按照message时间先后，进行排序
			Collections.sort(messageList, new Comparator<Message>() {
				@Override
				public int compare(Message lhs, Message rhs) {
					// Sorting is ascending by dateline, so the oldest message comes first.
					// Explicit comparisons keep results in -1..1 with no long-to-int narrowing.
					// Equal times give 0, and the stable Collections.sort keeps their server
					// order.
					return (lhs.getDateline() > rhs.getDateline()) ? 1 : (lhs.getDateline() < rhs.getDateline() ? -1 : 0);
				}
			});
			messageListBean.setMessageList(messageList);
		} catch (JSONException e) {
			LogUtil.d(TAG, "getMessageList:" + e.getMessage());
		}
		return messageListBean;
	}
	
	/** 修改头像返回结果 */
	public static AvatarUploadResult getUploadAvatarResult(String content){
		AvatarUploadResult bean = new AvatarUploadResult();
		try {
			JSONObject object = new JSONObject(content);
			// Both code and msg are required. The avatar URL is read only when the code is
			// SUCCEED.
			bean.setCode(object.getInt("code"));
			bean.setMsg(object.getString("msg"));
			if(object.getInt("code") == HttpResponseCode.SUCCEED){
				bean.setAvatar(object.getString("avatar"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/** 解析版块类型 */
	public static List<Section> getSection(Context context, String content, int fid) {
		// The first entry is the forum itself, using the fid passed in by the caller, followed by
		// one entry per "sublist" item. Any parse error discards everything and returns null.
		List<Section> sectionList = null;
		try {
			JSONObject jsObject = new JSONObject(content);
			JSONObject jsVariables = jsObject.getJSONObject("Variables");
			updateCommonData(context, jsVariables);
			Section sectionOne = new Section();
			sectionOne.setFid(fid);
			sectionOne.setForumName(jsVariables.getString("forum_name"));
			sectionOne.setTotalThreads(jsVariables.getInt("threads"));
			sectionOne.setTotalPosts(jsVariables.getInt("posts"));
			sectionOne.setTodayPosts(jsVariables.getInt("todayposts"));
			sectionList = new ArrayList<Section>();
			sectionList.add(sectionOne);

			JSONArray jsSectionArray = jsVariables.getJSONArray("sublist");
			for (int i = 0; i < jsSectionArray.length(); i++) {
				Section sectionTwo = new Section();
				JSONObject jsSection = jsSectionArray.getJSONObject(i);
				sectionTwo.setFid(jsSection.getInt("fid"));
				sectionTwo.setForumName(jsSection.getString("name"));
				sectionTwo.setTotalThreads(jsSection.getInt("threads"));
				sectionTwo.setTotalPosts(jsSection.getInt("posts"));
				sectionTwo.setTodayPosts(jsSection.getInt("todayposts"));
				sectionList.add(sectionTwo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sectionList = null;
		}
		return sectionList;
	}

	/** 更新版块的属性  如帖子总数，今日回复数等 */
	public static void updateSectionAttribute(Section section,String content){
		// Updates the given section in place without touching shared session data. A failure
		// partway leaves the earlier counts already applied.
		try {
			JSONObject jsVariables = new JSONObject(content).getJSONObject("Variables");
			section.setTotalThreads(jsVariables.getInt("threads"));
			section.setTotalPosts(jsVariables.getInt("posts"));
			section.setTodayPosts(jsVariables.getInt("todayposts"));
		} catch (JSONException e) {
			LogUtil.v(TAG, "updateSectionAttribute:" + e.getMessage());
		}
	}
	
	/**
	 * Any top-level "error" key skips parsing and returns an empty list. Themes parsed before a
	 * bad entry are kept, and a missing subject becomes "".
	 */
	public static ArrayList<Theme> getThemes(String content, Context context) {
		ArrayList<Theme> list = new ArrayList<Theme>();
		try {
			JSONObject object = new JSONObject(content);
			if (!object.has("error")) {
				JSONObject variables = object.getJSONObject("Variables");
				updateCommonData(context, variables);
				JSONArray array = variables.getJSONArray("forum_threadlist");
				for (int i = 0; i < array.length(); i++) {
					Theme theme = new Theme();
					JSONObject subObject = array.getJSONObject(i);
					theme.setId(subObject.getInt("tid"));
					theme.setCommentNum(subObject.getString("replies"));
					theme.setPublishName(subObject.getString("author"));
					theme.setPublishTime(subObject.getLong("dbdateline") * 1000);
					theme.setTitle(subObject.optString("subject"));
					list.add(theme);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	// 每一页最多有多少条帖子
	public static int getThemeCount(String content) {
		// Returns 0 when Variables or perpage is missing.
		int maxCount = 0;
		try {
			JSONObject object = new JSONObject(content);
			JSONObject variables = object.getJSONObject("Variables");
			maxCount = variables.getInt("perpage");
		} catch (JSONException e) {
			LogUtil.d(TAG, "getThemeCount:" + e.getMessage());
		}
		return maxCount;
	}

	// 获取个人论坛信息
	public static ForumInformation getForumInformation(String content, Context context) {
		ForumInformation bbsInformation = new ForumInformation();
		// With dealMessage false, any non-empty content gets code SUCCEED and the raw content,
		// without reading Message.
		ForumResult baseResult = JsonHelper.getForumBaseResult(content, false);
		bbsInformation.setCode(baseResult.getCode());
		bbsInformation.setResultMsg(baseResult.getResultMsg());
		bbsInformation.setContent(baseResult.getContent());

		try {
			JSONObject object = new JSONObject(content);
			JSONObject variables = object.getJSONObject("Variables");
			updateCommonData(context, variables);
			JSONObject userObject = variables.getJSONObject("userinfo");

			if (userObject.has("avatarurl")) {
				bbsInformation.setAvatar(userObject.getString("avatarurl"));
			}
			if (userObject.has("lastpost")) {
				bbsInformation.setLastPublishTime(userObject.getString("lastpost"));
			}
			if (userObject.has("lastvisit")) {
				bbsInformation.setLastVisitTime(userObject.getString("lastvisit"));
			}
			if (userObject.has("oltime")) {
				bbsInformation.setOnlineTime(userObject.getString("oltime"));
			}
			if (userObject.has("regdate")) {
				bbsInformation.setRegisterTime(userObject.getString("regdate"));
			}
			if (userObject.has("username")) {
				bbsInformation.setUserName(userObject.getString("username"));
			}
			if (userObject.has("grouptitle")) {
				bbsInformation.setUserGroup(userObject.getString("grouptitle"));
			}

			// The first credit is the total from userinfo.credits under a fixed label, followed by
			// one entry per extcredits key in the order the keys iterate.
			JSONObject creditObject = variables.getJSONObject("extcredits");
			ArrayList<Credit> creditList = new ArrayList<Credit>();
			Credit credit0 = new Credit();
			credit0.setCreditName("积分");
			credit0.setScore(userObject.getInt("credits"));
			creditList.add(credit0);

			// An error inside the credit loop stops adding credits but keeps the ones already
			// added, and the information is still returned.
			try {
				for (Iterator<String> iter = creditObject.keys(); iter.hasNext();) {
					Credit credit = new Credit();
					String key = iter.next();
					credit.setCreditName(creditObject.getJSONObject(key).getString("title"));
					credit.setScore(creditObject.getJSONObject(key).getInt("count"));
					creditList.add(credit);
				}
			} catch (JSONException e) {
				LogUtil.v(TAG, "getForumInformation:creditObject：" + e.getMessage());
			}

			bbsInformation.setCreditList(creditList);
			return bbsInformation;
		} catch (JSONException e) {
			LogUtil.v(TAG, "getForumInformation:" + e.getMessage());
		}
		// Reached when Variables, userinfo, extcredits or credits fails to parse. In that case the
		// result fields copied above are lost as well.
		return null;
	}

	// 解析个人收藏
	public static ArrayList<PersonalCollection> getPersonalCollection(String content, Context context) {
		// An "error" key gives an empty list. Each item needs favid, id, title and dateline.
		ArrayList<PersonalCollection> list = new ArrayList<PersonalCollection>();

		try {
			JSONObject object = new JSONObject(content);
			if (!object.has("error")) {
				JSONObject variables = object.getJSONObject("Variables");
				updateCommonData(context, variables);
				JSONArray array = variables.getJSONArray("forum_threadlist");
				for (int i = 0; i < array.length(); i++) {
					PersonalCollection theme = new PersonalCollection();
					JSONObject subObject = array.getJSONObject(i);
					theme.setFavId(subObject.getInt("favid"));
					theme.setTid(subObject.getInt("id"));
					theme.setTitle(subObject.getString("title"));

					try {
						// dateline must match the pattern "yyyy-MM-dd HH:mm:ss" and is read in the
						// device's default time zone. A ParseException leaves the time unset, but
						// the item is still added.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateline = subObject.getString("dateline");
						theme.setTime(format.parse(dateline).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					list.add(theme);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static ArrayList<ThemeType> getThemeType(String content, Context context) {
		ArrayList<ThemeType> list = new ArrayList<ThemeType>();
		try {
			JSONObject object = new JSONObject(content);
			JSONObject variables = object.getJSONObject("Variables");
			updateCommonData(context, variables);
			// An error before the loop gives an empty list, and an error inside it keeps the types
			// parsed so far.
			JSONArray array = variables.getJSONArray("types");
			for (int i = 0; i < array.length(); i++) {
				JSONObject subObject = array.getJSONObject(i);
				ThemeType type = new ThemeType();
				type.setId(subObject.getInt("typeid"));
				type.setName(subObject.getString("typename"));
				list.add(type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Both size limits are required, otherwise the result is null. This parser does not update the
	 * shared session data.
	 */
	public static ReplyLimit getReplyLimit(String content) {
		ReplyLimit limit = null;
		try {
			JSONObject object = new JSONObject(content);
			JSONObject variables = object.getJSONObject("Variables");
			limit = new ReplyLimit();
			limit.setMaxpostsize(variables.getInt("maxpostsize"));
			limit.setMinpostsize(variables.getInt("minpostsize"));
		} catch (JSONException e) {
			e.printStackTrace();
			limit = null;
		}
		return limit;
	}

	/**
	 * Returns "" when subject is absent or the content cannot be parsed.
	 */
	public static String getThemeTitle(String content) {
		try {
			JSONObject jsVariables = new JSONObject(content).getJSONObject("Variables");
			if (jsVariables.has("subject")) {
				return jsVariables.getString("subject");
			}
		} catch (JSONException e) {
			LogUtil.v(TAG, "getThemeTitle:" + e.getMessage());
		}
		return "";
	}

	/**
	 * A single malformed post makes the whole result null. Each post's HTML is rewritten by
	 * parseAttachment before it is stored.
	 */
	public static ArrayList<Comment> getCommentList(String content, Context context) {
		ArrayList<Comment> commentList = null;
		try {
			JSONObject object = new JSONObject(content);
			JSONObject variables = object.getJSONObject("Variables");
			updateCommonData(context, variables);
			JSONArray array = variables.getJSONArray("postlist");
			commentList = new ArrayList<Comment>();
			for (int i = 0; i < array.length(); i++) {
				Comment comment = new Comment();
				JSONObject subObject = array.getJSONObject(i);
				comment.setPid(subObject.getInt("pid"));
				comment.setTid(subObject.getInt("tid"));
				comment.setAuthor(subObject.getString("author"));
				comment.setAuthorid(subObject.getInt("authorid"));
				comment.setAvatar(subObject.getString("avatarurl"));
				comment.setDbdateline(subObject.getLong("dbdateline") * 1000);
				comment.setNumber(subObject.getString("number"));

				String html = subObject.getString("message");
				html = parseAttachment(subObject, html);
				comment.setMessage(html);
				commentList.add(comment);
			}
		} catch (JSONException e) {
			LogUtil.v(TAG, "getCommentList:" + e.getMessage());
			commentList = null;
		}
		return commentList;
	}

	/**
	 * Collects the post's attachments by aid, then replaces each [attach]N[/attach] tag in the
	 * body with an image or file link. Attachments that are not referenced are appended at the
	 * end. With no attachments, or on a JSON error, all such tags are removed instead.
	 */
	private static String parseAttachment(JSONObject subObject, String html) {
		String result = html;
		Pattern pattern = Pattern.compile(ATTACHMENT_TAG_REGEX);
		// The matcher scans the original html, while replacements are applied to result.
		// replaceAll resets the matcher before it strips tags.
		Matcher matcher = pattern.matcher(html);
		try {
			// Extracts the first run of digits from a matched tag; for example,
			// "[attach]123[/attach]" gives "123".
			Pattern patternAtt = Pattern.compile("\\d+");
			if (subObject.has("attachments")) {
				JSONObject jsAttachObject = subObject.getJSONObject("attachments");
				Iterator<String> iterator = jsAttachObject.keys();
				if (!iterator.hasNext()) { // 数据空
					result = matcher.replaceAll("");
				} else { // 数据不空
					SparseArray<Attachment> attachList = new SparseArray<Attachment>();
					for (; iterator.hasNext();) {
						String key = iterator.next();
						JSONObject jsSubObject = jsAttachObject.getJSONObject(key);
						Attachment attachment = new Attachment();
						// The SparseArray is keyed by aid, so a duplicate aid overwrites the
						// earlier attachment.
						attachment.setId(jsSubObject.getInt("aid"));
						if (jsSubObject.has("filename")) {
							attachment.setName(jsSubObject.getString("filename"));
						} else {
							attachment.setName("");
						}
						// url and attachment are both required, and a missing one sends control to
						// the catch block.
						attachment.setUrl(String.format(ATTACHMENT_HOST, jsSubObject.getString("url"), jsSubObject.getString("attachment")));
						attachment.setThumbUrl(attachment.getUrl() + ".thumb_evdavan.jpg");
						// The flag stays an int. Both 1 and -1 count as images because of the
						// Math.abs checks below.
						attachment.setImageStateValue(jsSubObject.getInt("isimage"));
						attachList.put(attachment.getId(), attachment);
					}
					// Without an opening tag the search is skipped, and every attachment falls
					// through to the append step.
					if (html.contains("[attach]")) {
						// 正则查找
						while (matcher.find()) {
							String group = matcher.group();
							Matcher matcherAtt = patternAtt.matcher(group);
							if (matcherAtt.find()) {
								String replace = matcherAtt.group();
								// The tag's digits must match both a JSON key and an aid in the
								// array. If key "123" holds a different aid, the tag is left
								// unchanged.
								if (jsAttachObject.has(replace)) {
									int id = Integer.parseInt(replace);
									if (attachList.get(id) != null) {
										// htmlEncode escapes &, <, > and quotes so that the URL
										// and name are safe inside the attributes.
										String attachUrl = TextUtils.htmlEncode(attachList.get(id).getUrl());
										if (Math.abs(attachList.get(id).getImageStateValue()) == 1) {
											result = result.replace(group, String.format(ATTACHMENT_IMAGE, attachUrl, TextUtils.htmlEncode(attachList.get(id).getThumbUrl())));
										} else {
											result = result.replace(group, String.format(ATTACHMENT_FILE, attachUrl, TextUtils.htmlEncode(attachList.get(id).getName())));
										}
										// A used attachment is removed so it is not appended
										// again. String.replace has already swapped every copy of
										// the same tag, so a repeated tag finds nothing to do.
										attachList.remove(id);
									}
								}
							}
						}
					}
					// 未在正文中引用的附件追加到末尾
					if (attachList.size() > 0) {
						StringBuilder builder = new StringBuilder();
						builder.append(result);
						// valueAt walks the attachments in ascending aid order, because
						// SparseArray keeps its keys sorted.
						for (int i = 0; i < attachList.size(); i++) {
							Attachment attach = attachList.valueAt(i);
							String attachUrl = TextUtils.htmlEncode(attach.getUrl());
							String attachName = TextUtils.htmlEncode(attach.getName());
							// A leftover image gets a text link labelled with its file name plus a
							// thumbnail link, while a leftover file gets only the text link.
							if (Math.abs(attach.getImageStateValue()) == 1) {
								builder.append("<br />");
								builder.append("<a href=\"http://imageurl=").append(attachUrl).append("\">[附件:").append(attachName).append("]</a><br />");
								builder.append("<a href=\"http://imageurl=").append(attachUrl).append("\">");
								builder.append("<img src=\"").append(TextUtils.htmlEncode(attach.getThumbUrl())).append("\" /></a>");
							} else {
								builder.append("<br />");
								builder.append("<a href=\"").append(attachUrl).append("\">[附件:").append(attachName).append("]</a>").append("<br />");
							}
						}
						result = builder.toString();
					}
				}

			} else { // 数据空
				result = matcher.replaceAll("");
			}
		} catch (JSONException e) {
			LogUtil.v(TAG, "parseAttachment:" + e.getMessage());
			// The tags are stripped from the original html, so any replacements already made in
			// result are dropped.
			result = matcher.replaceAll("");
		}
		return result;
	}

	/**
	 * 根据帖子详情返回帖子section
	 * */
	public static Section getThemeDetailSection(String content) {
		// Returns null when fid or forum_name is missing.
		Section section = null;
		try {
			JSONObject jsVariables = new JSONObject(content).getJSONObject("Variables");
			section = new Section();
			section.setFid(jsVariables.getInt("fid"));
			section.setForumName(jsVariables.getString("forum_name"));
		} catch (JSONException e) {
			e.printStackTrace();
			section = null;
		}
		return section;
	}

	/**
	 * Page count is ceil((replies + 1) / ppp), where the +1 counts the opening post. For example,
	 * 19 replies with ppp 10 gives 2 pages, and 20 replies gives 3. If either key is missing, 0 is
	 * returned.
	 */
	public static int getThemeMaxPage(String content) {
		try {
			JSONObject jsVariables = new JSONObject(content).getJSONObject("Variables");
			if (jsVariables.has("replies") && jsVariables.has("ppp")) {
				LogUtil.test("replies:" + jsVariables.getDouble("replies"));
				LogUtil.test("page:" + Math.ceil((jsVariables.getDouble("replies") + 1) / jsVariables.getDouble("ppp")));
				return (int) Math.ceil((jsVariables.getDouble("replies")+1) / jsVariables.getDouble("ppp"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 解析返回基本结果，需要处理Message内容
	 * */
	public static ForumResult getForumBaseResult(String content) {
		// The one-argument form always inspects Message to decide the code.
		return getForumBaseResult(content,true);
	}

	/**
	 * 解析返回基本结果
	 * 
	 * @param dealMessage
	 *            是否需要处理Message内容
	 * */
	public static ForumResult getForumBaseResult(String content, boolean dealMessage) {
		// Empty content gives NETWORK_ERROR. With dealMessage false, the code is SUCCEED and the
		// content is copied. Otherwise the code comes from messageval, and a value that matches
		// neither check leaves the bean's initial code.
		ForumResult baseResult = new ForumResult();

		if(TextUtils.isEmpty(content)){
			baseResult.setCode(HttpResponseCode.NETWORK_ERROR);
			baseResult.setResultMsg("网络请求失败，请稍后再试");
		}else{
			if (!dealMessage) {
				baseResult.setCode(HttpResponseCode.SUCCEED);
				baseResult.setContent(content);
			} else {
				try {
					JSONObject object = new JSONObject(content);
					JSONObject messageObject = object.getJSONObject("Message");
					String resultPost = messageObject.getString("messageval");

					baseResult.setResultValue(resultPost);
					// These are substring checks: "succe" matches both a "..._succeed" and a
					// "...success" value, and "mod" matches anywhere in the text.
					if (TextUtils.isEmpty(resultPost) || !resultPost.contains("succe")) {
						if (!TextUtils.isEmpty(resultPost) && resultPost.contains("mod")) {
							baseResult.setCode(HttpResponseCode.NEED_EXAMINE);
						}
					} else {
						baseResult.setCode(HttpResponseCode.SUCCEED);
					}
					// messagestr is required. If it is missing, the code is already set, but the
					// message becomes the parse-error text and no content is stored.
					baseResult.setResultMsg(messageObject.getString("messagestr"));
					baseResult.setContent(content);
				} catch (JSONException e) {
					baseResult.setResultMsg("数据解析错误");
					LogUtil.v(TAG, "getForumBaseResult:" + e.getMessage());
				}
			}
		}
		return baseResult;
	}

	/**
	 * The steps run in order: cookies, form hash, then the new-message flag. A missing formhash
	 * throws after the cookies are stored and before the flag is updated.
	 */
	private static void updateCommonData(Context context, JSONObject jsonObject) throws JSONException {
		updateCookie(context, jsonObject);
		updateFormHash(context, jsonObject);
		updateNewMessageState(context, jsonObject);
	}

	private static void updateCookie(Context context, JSONObject jsonObject) throws JSONException {
		// When the response has no cookie data, an empty map is still passed to setCookie.
		HashMap<String, String> cookies = parseCookie(jsonObject);
		if (cookies != null) {
			PreferencesManager.getInstance().getCookieManager().setCookie(context, cookies);
			String cookie = PreferencesManager.getInstance().getCookieManager().getCookie(context);
			CorePlatform.getInstance().setForumAccountCookie(cookie);
		}
	}

	/**
	 * Prefixes each cookie name with cookiepre; for example, prefix "ab_" and key "auth" give
	 * "ab_auth". Both keys must be present, and on an error the entries collected so far are
	 * returned.
	 */
	private static HashMap<String, String> parseCookie(JSONObject jsonObject) {
		String key;
		String value;
		HashMap<String, String> cookies = new HashMap<String, String>();
		try {
			if (jsonObject.has("cookiepre")) {
				String pre = jsonObject.getString("cookiepre");
				if (jsonObject.has("cookie")) {
					JSONObject jsObject = jsonObject.getJSONObject("cookie");
					for (Iterator<String> iter = jsObject.keys(); iter.hasNext();) {
						key = iter.next();
						value = jsObject.getString(key);
						cookies.put(pre + key, value);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "error when decode cookie String : " + e.getMessage());
		}
		return cookies;
	}

	private static void updateFormHash(Context context, JSONObject jsonObject) throws JSONException {
		// formhash is required, and a missing one propagates to the calling parser's catch block.
		String formHash = jsonObject.getString("formhash");
		CorePlatform.getInstance().updateForumFormHash(context, formHash);
	}

	private static void updateNewMessageState(Context context, JSONObject jsonObject) throws JSONException {
		int state = jsonObject.getInt("member_newpm");
		// Only 0 clears the flag; any other value, including a negative one, marks new messages.
		if (state == 0) {
			CorePlatform.getInstance().setNewMessageState(context, false);
		} else {
			CorePlatform.getInstance().setNewMessageState(context, true);
		}
	}

	/**
	 * Copies each notice key with its value as text, since getString turns numbers into strings.
	 * On an error, the entries already copied are returned.
	 */
	public static HashMap<String, String> getReplyNotice(String content, Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsObject = new JSONObject(content);
			JSONObject jsVariables = jsObject.getJSONObject("Variables");
			updateCommonData(context, jsVariables);
			JSONObject jsNotice = jsVariables.getJSONObject("notice");
			for (Iterator<String> iter = jsNotice.keys(); iter.hasNext();) {
				String key = iter.next();
				map.put(key, jsNotice.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/** 解析基本结果 */
	public static BaseResult getBaseResult(String content){

		BaseResult result = new BaseResult();
		
		// "message" is read after "msg", so it wins when both are present. A JSON error returns
		// whatever was already set.
		if(!TextUtils.isEmpty(content)){
			try {
				JSONObject object = new JSONObject(content);
				if(object.has("code")){
					result.setCode(object.getInt("code"));
				}
				if(object.has("msg")){
					result.setMsg(object.getString("msg"));
				}
				if(object.has("message")){
					result.setMsg(object.getString("message"));
				}
				// 返回剩余单位数
				if(object.has("leaveUnit")){
					result.setResult(object.getInt("leaveUnit"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			result.setCode(HttpResponseCode.NETWORK_ERROR);
			result.setMsg("网络请求失败，请稍后重试！");
		}
		return result;
	}
	
	
	//解析Js直接更新应用结果
	//1、若能解析为JSON数组，则返回空串；2、否则返回原内容
	public static String parseJavaScriptUpdateResult(String content){
		
		// Returns "" when the content parses as a JSON array, and the original content in any
		// other case.
		String result = null;
		try{
			new JSONArray(content);
			result = "";
		}catch(JSONException e){
			LogUtil.d(TAG, "parseJavaScriptUpdateResult " + e.getMessage());
			result = content;
		}
		return result;
	}
}

/*
 * Persists SDK state in Android SharedPreferences. App-wide settings live in one shared file.
 * Per-user data (cookies, drafts, forum account, message flags, session drafts and failed
 * messages) live in files whose names include the current account's user id, which is looked up
 * through CorePlatform on every call. One eager singleton hands out four lazily built inner
 * managers, and the methods that need an account bail out with nothing, null or false when no
 * account is current. ForumAccountManager reads its cookie through CookieManager, and failed
 * messages are keyed by their dateline and pruned after one week whenever they are read.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.bean.Draft;
import com.evdavan.sdk.bean.FailMessageRecord;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.common.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 偏好数据管理器.
 */
public class PreferencesManager {

	/**
	 * Created eagerly at class load; with the private constructor this is the only instance,
	 * reachable either directly or through getInstance.
	 */
	public static final PreferencesManager INSTANCE = new PreferencesManager();

	private PreferencesManager() {
	}

	public static PreferencesManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The four manager fields start null and are filled on first request. Each is a non-static
	 * inner class, so every instance is bound to INSTANCE.
	 */
	private MessageManager mMessageManager;
	private DraftManager mDraftManager;
	private ForumAccountManager mForumAccountManager;
	private CookieManager mCookieManager;

	/**
	 * Synchronized so that two threads asking at the same time cannot each build a separate
	 * MessageManager. The same pattern is repeated in the three getters below.
	 */
	public synchronized MessageManager getMessageManager() {
		if (mMessageManager == null) {
			mMessageManager = new MessageManager();
		}
		return mMessageManager;
	}

	public synchronized DraftManager getDraftManager() {
		if (mDraftManager == null) {
			mDraftManager = new DraftManager();
		}
		return mDraftManager;
	}

	public synchronized ForumAccountManager getForumAccountManager() {
		if (mForumAccountManager == null) {
			mForumAccountManager = new ForumAccountManager();
		}
		return mForumAccountManager;
	}

	public synchronized CookieManager getCookieManager() {
		if (mCookieManager == null) {
			mCookieManager = new CookieManager();
		}
		return mCookieManager;
	}

	/**
	 * 存储应用信息（与用户账号无关）.
	 * 
	 * @param context
	 *            {@link Context}.
	 * @param appInfo
	 *            {@link AppInfo}.
	 */
	public void setAppInfo(Context context, AppInfo appInfo) {
		// To access appInfo Behalf app.
		SharedPreferences preference = context.getSharedPreferences(
				Constant.PREFERENCE_APP_INFO, Context.MODE_PRIVATE);
		// Unlike the readers below, this writes through the given context rather than the
		// application context. The file name and MODE_PRIVATE are the same, so it resolves to the
		// same preferences file.
		Editor editor = preference.edit();
		editor.putInt(Constant.PREFERENCE_APP_ID, appInfo.getAppId());
		editor.putString(Constant.PREFERENCE_APP_KEY, appInfo.getAppKey());
		editor.putInt(Constant.PREFERENCE_APP_CHANNEL_ID, appInfo.getChannelId());
		// commit writes synchronously, so a getAppInfo call made right after returns the new
		// values.
		editor.commit();
	}

	public AppInfo getAppInfo(Context context) {
		// To access appInfo Behalf app.
		SharedPreferences preference = context.getApplicationContext()
				.getSharedPreferences(Constant.PREFERENCE_APP_INFO,
						Context.MODE_PRIVATE);
		AppInfo result = null;
		// The app id key acts as the marker that setAppInfo has run. Without it the method returns
		// null rather than an AppInfo filled with defaults of 0 and null.
		if (preference.contains(Constant.PREFERENCE_APP_ID)) {
			result = new AppInfo();
			result.setAppId(preference.getInt(Constant.PREFERENCE_APP_ID, 0));
			result.setAppKey(preference.getString(Constant.PREFERENCE_APP_KEY, null));
			result.setChannelId(preference
					.getInt(Constant.PREFERENCE_APP_CHANNEL_ID, 0));
		}
		return result;
	}

	/**
	 * Generic boolean flag in the app-info file. It is not tied to any account, and the caller's
	 * defaultValue is returned when the key was never set.
	 */
	public boolean getInfoWithoutAccount(Context context, String key,
			boolean defaultValue) {
		SharedPreferences preference = context.getApplicationContext()
				.getSharedPreferences(Constant.PREFERENCE_APP_INFO,
						Context.MODE_PRIVATE);
		return preference.getBoolean(key, defaultValue);
	}

	public void setInfoWithoutAccount(Context context, String key, boolean value) {
		SharedPreferences preference = context.getApplicationContext()
				.getSharedPreferences(Constant.PREFERENCE_APP_INFO,
						Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 广西联通专用判断是否提示报错.
	 */
	public boolean isGuangxiUincomCanAlert(Context context, int userId) {
		SharedPreferences preference = context.getApplicationContext()
				.getSharedPreferences(Constant.PREFERENCE_APP_INFO,
						Context.MODE_PRIVATE);
		// The key is the constant pattern formatted with userId, so each user has a separate flag
		// in the shared app-info file. Defaulting to true means alerts are allowed until
		// setGuangxiUincomAlertState stores false.
		return preference.getBoolean(
				String.format(Constant.PREFERENCE_GUANGXI_UNICOM_ALERT_STATE, userId),
				true);
	}
	
	/**
	 * 广西联通专用设置是否可以提示报错.
	 */
	public void setGuangxiUincomAlertState(Context context, int userId, boolean state) {
		SharedPreferences preference = context.getApplicationContext()
				.getSharedPreferences(Constant.PREFERENCE_APP_INFO,
						Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putBoolean(
				String.format(Constant.PREFERENCE_GUANGXI_UNICOM_ALERT_STATE, userId),
				state);
		editor.commit();
	}

	public class CookieManager {

		/**
		 * One cookie file per user, e.g. userId 42 gives "forumAccount_42_cookie". It is distinct
		 * from the "forumAccount_42" file used by ForumAccountManager.
		 */
		private String getPreferenceCookie(int userId) {
			return String.format("forumAccount_%d_cookie", userId);
		}

		/**
		 * Merges rather than replaces: each map entry overwrites the key of the same name, and
		 * cookies already stored but absent from the map stay. A null map or no current account
		 * writes nothing.
		 */
		public void setCookie(Context context, Map<String, String> cookieMap) {

			if (cookieMap == null) {
				return;
			}

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null) {
				return;
			}
			// To access cookie Behalf account.
			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(getPreferenceCookie(account.getUserId()),
							Context.MODE_PRIVATE);
			Editor editor = preference.edit();

			for (String cookieName : cookieMap.keySet()) {
				editor.putString(cookieName, cookieMap.get(cookieName));
			}

			editor.commit();
		}

		/**
		 * Joins every stored cookie as name=value pairs separated by ';'; e.g. a=1 and b=2 give
		 * "a=1;b=2", in whatever order getAll yields. With no account or no stored cookies it
		 * returns "".
		 */
		public String getCookie(Context context) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			String result = "";
			if (account != null) {
				
				SharedPreferences preference = context.getApplicationContext()
						.getSharedPreferences(
								getPreferenceCookie(account.getUserId()),
								Context.MODE_PRIVATE);
				
				Map<String, ?> cookieMap = preference.getAll();
				
				StringBuilder cookieBuilder = new StringBuilder();
				
				for (String cookieName : cookieMap.keySet()) {
					cookieBuilder.append(cookieName).append("=").append(cookieMap.get(cookieName)).append(";");
				}
				
				// Only a non-empty builder can end in ';'; once one pair is appended the length is
				// at least 3, so the trailing separator is dropped.
				if (cookieBuilder.length() > 1) {
					// 删除最后一个字符(";")
					cookieBuilder.deleteCharAt(cookieBuilder.length() - 1);
				}
				
				result = cookieBuilder.toString();
			}
			return result;
		}
	}

	public class DraftManager {

		/**
		 * Overwrites the single stored draft of the current user with both fields.
		 */
		public void setDraft(Context context, String targetUser, String content) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							String.format(Constant.PREFERENCE_DRAFT,
									account.getUserId()), Context.MODE_PRIVATE);

			// When both values are empty nothing is written, so an earlier draft survives;
			// clearDraft is the way to erase it.
			if (TextUtils.isEmpty(targetUser) && TextUtils.isEmpty(content)) {
				return;
			} else {
				Editor editor = preference.edit();
				editor.putString(Constant.PREFERENCE_DRAFT_TARGET_USER,
						targetUser);
				editor.putString(Constant.PREFERENCE_DRAFT_CONTENT, content);
				editor.commit();
			}
		}

		public Draft getDraft(Context context) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return null;
			}
			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							String.format(Constant.PREFERENCE_DRAFT,
									account.getUserId()), Context.MODE_PRIVATE);
			String targetUser = preference
					.getString(Constant.PREFERENCE_DRAFT_TARGET_USER, "");
			String content = preference.getString(
					Constant.PREFERENCE_DRAFT_CONTENT, "");
			// Both fields default to "" when missing, so a user with no saved draft, or one whose
			// fields were cleared, gets null.
			if (TextUtils.isEmpty(targetUser) && TextUtils.isEmpty(content)) {
				return null;
			} else {
				Draft draft = new Draft();
				draft.setTargetUser(targetUser);
				draft.setContent(content);
				return draft;
			}
		}

		public void clearDraft(Context context) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return;
			}
			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							String.format(Constant.PREFERENCE_DRAFT,
									account.getUserId()), Context.MODE_PRIVATE);
			Editor editor = preference.edit();
			// Clears the whole per-user draft file, removing both the target user and the content.
			editor.clear();
			editor.commit();
		}
	}

	public class ForumAccountManager {

		/**
		 * Per-user file name, e.g. userId 42 gives "forumAccount_42".
		 */
		private String getPreferenceForumAccount(int userId) {
			return String.format("forumAccount_%d", userId);
		}

		/**
		 * Saves every field together with the current time as last-login time. That timestamp is
		 * later handed to ForumAccount for its validity check and is zeroed by
		 * setForumCookieInvalid. A null account or null forumAccount writes nothing.
		 */
		public void setForumAccount(Context context, ForumAccount forumAccount) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null || forumAccount == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceForumAccount(account.getUserId()),
							Context.MODE_PRIVATE);

			// Save forum account.
			preference
					.edit()
					.putString(Constant.PREFERENCE_COOKIE,
							forumAccount.getCookie())
					.putString(Constant.PREFERENCE_GAME_ICON,
							forumAccount.getGameIcon())
					.putInt(Constant.PREFERENCE_FID, forumAccount.getfId())
					.putInt(Constant.PREFERENCE_APP_FID, forumAccount.getAppFid())
					.putInt(Constant.PREFERENCE_CUSTOMER_FID,
							forumAccount.getCustomerFid())
					.putString(Constant.PREFERENCE_FORMHASH,
							forumAccount.getFormHash())
					.putString(Constant.PREFERENCE_MEMBER_ID,
							forumAccount.getMemberUid())
					.putString(Constant.PREFERENCE_MEMBER_NAME,
							forumAccount.getMemberUserName())
					.putLong(Constant.PREFERENCE_LAST_LOGIN_TIME,
							System.currentTimeMillis()).commit();
		}

		public ForumAccount getForumAccount(Context context) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null) {
				return null;
			}

			SharedPreferences sharedPreference = context
					.getApplicationContext()
					.getSharedPreferences(
							getPreferenceForumAccount(account.getUserId()),
							Context.MODE_PRIVATE);

			ForumAccount forumAccount = null;

			// Both the form hash and the fid must be present, which in practice means a
			// setForumAccount happened for this user. Otherwise null is returned.
			if (sharedPreference.contains(Constant.PREFERENCE_FORMHASH)
					&& sharedPreference.contains(Constant.PREFERENCE_FID)) {
				forumAccount = new ForumAccount();

				// cookie Must be put first.
				forumAccount.setLastCookieTime(sharedPreference.getLong(
						Constant.PREFERENCE_LAST_LOGIN_TIME, 0));

				// When ForumAccount judges the cookie invalid from the stored time, the method
				// returns null instead of a partly filled object.
				if (forumAccount.isCookieInvalid()) {
					return null;
				} else {
					// The cookie comes from CookieManager's separate per-user file, not from the
					// PREFERENCE_COOKIE value that setForumAccount writes into this file.
					forumAccount.setCookie(getCookieManager().getCookie(
							context));
				}

				forumAccount.setGameIcon(sharedPreference.getString(
						Constant.PREFERENCE_GAME_ICON, ""));
				forumAccount.setfId(sharedPreference.getInt(
						Constant.PREFERENCE_FID, 0));

				forumAccount.setAppFid(sharedPreference.getInt(
						Constant.PREFERENCE_APP_FID, 0));

				forumAccount.setCustomerFid(sharedPreference.getInt(
						Constant.PREFERENCE_CUSTOMER_FID, 0));

				forumAccount.setFormHash(sharedPreference.getString(
						Constant.PREFERENCE_FORMHASH, ""));

				forumAccount.setMemberUid(sharedPreference.getString(
						Constant.PREFERENCE_MEMBER_ID, ""));

				forumAccount.setMemberUserName(sharedPreference.getString(
						Constant.PREFERENCE_MEMBER_NAME, ""));
			}

			return forumAccount;
		}

		/**
		 * Persists and applies the new form hash only when it differs from the stored one. E.g.
		 * stored "" (absent) and new "abc" causes the value to be written and forumAccount
		 * updated; an equal value changes nothing.
		 */
		public void updateFormHash(Context context, String newFormHash,
				ForumAccount forumAccount) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null || forumAccount == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceForumAccount(account.getUserId()),
							Context.MODE_PRIVATE);

			String formhash = preference.getString(
					Constant.PREFERENCE_FORMHASH, "");

			if (!formhash.equals(newFormHash)) {
				preference.edit()
						.putString(Constant.PREFERENCE_FORMHASH, newFormHash)
						.commit();
				forumAccount.setFormHash(newFormHash);
			}

		}

		/**
		 * Zeroes only the last-login time and keeps all other fields. The next getForumAccount
		 * then checks validity against time 0.
		 */
		public void setForumCookieInvalid(Context context) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceForumAccount(account.getUserId()),
							Context.MODE_PRIVATE);

			Editor editor = preference.edit();

			editor.putLong(Constant.PREFERENCE_LAST_LOGIN_TIME, 0);

			editor.commit();
		}

		/**
		 * Compares the account's JavaScript temp code and version with the stored ones; missing
		 * stored values read as "" and 0.
		 */
		public boolean checkForumJavaScriptUpdate(Context context,
				ForumAccount forumAccount) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null || forumAccount == null) {
				return false;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceForumAccount(account.getUserId()),
							Context.MODE_PRIVATE);

			String tempCode = preference.getString(
					Constant.JS_TEMP_CODE, "");

			int tempVersion = preference.getInt(
					Constant.JS_TEMP_VERSION, 0);

			// && binds tighter than ||, so a version difference alone returns true even when the
			// incoming code is empty. E.g. stored ("x",3) vs account ("",3) gives false, ("",4)
			// gives true, and ("y",3) gives true.
			if (!TextUtils.isEmpty(forumAccount.getTempCode())
					&& !tempCode.equals(forumAccount.getTempCode())
					|| tempVersion != forumAccount.getTempVersion()) {
				return true;
			}

			return false;
		}

		/**
		 * Records the account's code and version so that later checkForumJavaScriptUpdate calls
		 * compare against them.
		 */
		public void updateForumJavaScriptAttribute(Context context,
				ForumAccount forumAccount) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null || forumAccount == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceForumAccount(account.getUserId()),
							Context.MODE_PRIVATE);

			Editor editor = preference.edit();

			editor.putString(Constant.JS_TEMP_CODE,
					forumAccount.getTempCode());

			editor.putInt(Constant.JS_TEMP_VERSION,
					forumAccount.getTempVersion());

			editor.commit();
		}
	}

	public class MessageManager {

		/**
		 * Per-user file, e.g. "message_42", holding only the new-message flag.
		 */
		private String getPreferenceMessage(int userId) {
			return String.format("message_%d", userId);
		}

		private String getPreferenceSessionDraft(int userId) {
			return String.format(Constant.PREFERENCE_SESSION_DRAFT, userId);
		}

		/**
		 * One file per user and session, so each session's failed messages are stored and pruned
		 * on their own.
		 */
		private String getPreferenceSendFailMessage(int userId, int sessionId) {
			return String.format(Constant.PREFERENCE_SEND_FAIL_MESSAGE,
					userId, sessionId);
		}

		/**
		 * Returns false both when no account is current and when the flag was never set.
		 */
		public boolean getNewMessageState(Context context) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return false;
			}
			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceMessage(account.getUserId()),
							Context.MODE_PRIVATE);
			return preference
					.getBoolean(Constant.NEW_MESSAGE_STATE, false);
		}

		public void setNewMessageState(Context context, boolean state) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);

			if (account == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceMessage(account.getUserId()),
							Context.MODE_PRIVATE);

			// Reads the current flag first and returns early when it already matches, which avoids
			// a synchronous disk commit for a no-op change.
			boolean old = getNewMessageState(context);
			if (state == old) {
				return;
			}

			preference.edit()
					.putBoolean(Constant.NEW_MESSAGE_STATE, state)
					.commit();
		}

		public void setSessionDraft(Context context, int sessionId,
				String replyMessage) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return;
			}
			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceSessionDraft(account.getUserId()),
							Context.MODE_PRIVATE);
			// The session id as a decimal string is the key, e.g. 17 gives "17", so each session
			// keeps one draft in the user's file.
			preference.edit().putString(Integer.toString(sessionId), replyMessage).commit();
		}

		public String getSessionDraft(Context context, int sessionId) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return null;
			}
			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceSessionDraft(account.getUserId()),
							Context.MODE_PRIVATE);
			// A session with no draft yields "" rather than null; null is returned only when there
			// is no current account.
			String draft = preference.getString(Integer.toString(sessionId), "");
			
			return draft;
		}

		public void clearSessionDraft(Context context, int sessionId) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return;
			}
			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceSessionDraft(account.getUserId()),
							Context.MODE_PRIVATE);
			// Removes just this session's key and leaves the other sessions' drafts in place.
			preference.edit().remove(Integer.toString(sessionId)).commit();
		}

		public void saveFailMessage(Context context, int sessionId,
				Message message) {
			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return;
			}
			// Session id 0 is treated as no session, and nothing is stored for it.
			if (sessionId == 0 || message == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceSendFailMessage(account.getUserId(),
									sessionId), Context.MODE_PRIVATE);

			// The dateline as a decimal string is the key and the message text the value. Two
			// failed messages with the same dateline therefore overwrite each other.
			preference.edit()
					.putString(Long.toString(message.getDateline()),
							message.getMessage()).commit();
		}

		public void saveFailMessage(Context context, int sessionId,
				List<Message> sendFailList) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return;
			}
			if (sessionId == 0 || sendFailList == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceSendFailMessage(account.getUserId(),
									sessionId), Context.MODE_PRIVATE);

			// The whole list goes through one editor and a single commit. Entries with equal
			// datelines collapse to the last one in list order.
			Editor editor = preference.edit();
			for (Message sendFail : sendFailList) {
				editor.putString(Long.toString(sendFail.getDateline()),
						sendFail.getMessage());
			}
			editor.commit();
		}

		public void deleteFailMessage(Context context, int sessionId,
				Message message) {

			// Only the dateline matters for removal. The text is copied into the record but never
			// compared.
			FailMessageRecord record = new FailMessageRecord();
			record.setTime(message.getDateline());
			record.setMessage(message.getMessage());

			deleteFailMessage(context, sessionId, record);
		}

		private void deleteFailMessage(Context context, int sessionId,
				FailMessageRecord record) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return;
			}

			if (sessionId == 0) {
				return;
			}

			if (record == null) {
				return;
			}

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceSendFailMessage(account.getUserId(),
									sessionId), Context.MODE_PRIVATE);

			// Removal is by time key alone, so any message stored under the same dateline is
			// deleted.
			preference.edit().remove(Long.toString(record.getTime())).commit();

		}

		/**
		 * A record expires once it is strictly older than one week. E.g. a time eight days ago
		 * returns true, while a time exactly one week ago returns false.
		 */
		private boolean checkFailMessageExpire(FailMessageRecord failMsgRecord) {
			long span = DateUtils.WEEK_IN_MILLIS;
			long currentTime = System.currentTimeMillis();

			if (currentTime - failMsgRecord.getTime() > span) {
				return true;
			}

			return false;
		}

		private List<FailMessageRecord> getFailMessageRecordList(
				Context context, int sessionId) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return null;
			}
			if (sessionId == 0) {
				return null;
			}

			List<FailMessageRecord> sendFailList = new ArrayList<FailMessageRecord>();

			SharedPreferences preference = context.getApplicationContext()
					.getSharedPreferences(
							getPreferenceSendFailMessage(account.getUserId(),
									sessionId), Context.MODE_PRIVATE);

			// The cast relies on every value in this file being a String and every key a decimal
			// long, which is how saveFailMessage writes them.
			Map<String, String> keyMap = (Map<String, String>) preference
					.getAll();

			Iterator<Entry<String, String>> iterator = keyMap.entrySet()
					.iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> failMsg = iterator.next();

				FailMessageRecord failMsgRecord = new FailMessageRecord();
				failMsgRecord.setTime(Long.parseLong(failMsg.getKey()));
				failMsgRecord.setMessage(failMsg.getValue());

				// Reading doubles as cleanup: expired records are removed from storage here and
				// left out of the returned list.
				if (this.checkFailMessageExpire(failMsgRecord)) {
					deleteFailMessage(context, sessionId, failMsgRecord);
				} else {
					sendFailList.add(failMsgRecord);
				}
			}

			return sendFailList;
		}

		/**
		 * Returns null when there is no account, no session, or the session id is 0. Otherwise it
		 * returns a possibly empty list of rebuilt messages from the current user to the session's
		 * peer.
		 */
		public List<Message> getFailMessageList(Context context, Session session) {

			Account account = CorePlatform.getInstance()
					.getCurrentAccount(context);
			if (account == null) {
				return null;
			}

			if (session == null) {
				return null;
			}

			List<Message> messageList = new ArrayList<Message>();

			List<FailMessageRecord> failMessageRecordList = getFailMessageRecordList(
					context, session.getSessionId());
			if (failMessageRecordList == null) {
				return null;
			}

			for (FailMessageRecord failMessageRecord : failMessageRecordList) {
				Message failMessage = new Message();

				failMessage.setSessionId(session.getSessionId());
				failMessage.setFromUserId(account.getUserId());
				failMessage.setToUserId(session.getToUserId());
				failMessage.setDateline(failMessageRecord.getTime());
				failMessage.setMessage(failMessageRecord.getMessage());
				// 1: send failed
				failMessage.setState(1);

				messageList.add(failMessage);
			}

			// Preference maps carry no order, so the messages are sorted by ascending dateline.
			// The longs are compared directly instead of being subtracted, which avoids an
			// overflowing int result.
			Collections.sort(messageList, new Comparator<Message>() {

				@Override
				public int compare(Message lhs, Message rhs) {
					if (lhs.getDateline() > rhs.getDateline()) {
						return 1;
					} else if (lhs.getDateline() < rhs.getDateline()) {
						return -1;
					} else {
						return 0;
					}
				}
			});

			return messageList;
		}
	}
}

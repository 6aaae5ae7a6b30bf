// Stands in for the SDK's forum server: an in-memory forum answering the forum module calls.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.PlatformServer.hex;
import static server.PlatformServer.nz;
import static server.PlatformServer.v;

/**
 * The forum part of the platform server (host bbs, path /api/sdk/index.php). Everything lives in
 * memory: sections seeded at start, then the themes, replies, attachments, favourites and private
 * messages the clients send. Answers have the shapes the SDK's JsonHelper parses.
 */
public class ForumHandler {

    /** Attachments are served under BBS_HOST + "/" + ATTACHMENT_URL + file. */
    public static final String ATTACHMENT_URL = "api/sdk/attachment/";
    /** The client asks for a thumbnail by adding this to an attachment URL. */
    private static final String THUMB_SUFFIX = ".thumb_evdavan.jpg";

    private static final String COOKIE_PRE = "bbs_";
    private static final String TEMP_CODE = "themedetail";
    private static final int TEMP_VERSION = 1;

    private static final int THEMES_PER_PAGE = 20;
    private static final int POSTS_PER_PAGE = 10;
    private static final int PMS_PER_PAGE = 10;
    private static final int MIN_POST_SIZE = 10;
    private static final int MAX_POST_SIZE = 10000;
    private static final int MAX_SUBJECT_LENGTH = 80;
    private static final int MAX_ATTACHMENT_SIZE = 2 * 1024 * 1024;

    private static final int ROOT_FID = 1;
    private static final int NEWS_FID = 2;
    private static final int SERVICE_FID = 3;
    /** Theme types of every section: typeid is the index + 1. Announcements are sticky. */
    private static final String[] TYPE_NAMES = {"讨论", "求助", "公告"};
    private static final int STICKY_TYPE = 3;

    private static final Charset POST_CHARSET =
            Charset.isSupported("GBK") ? Charset.forName("GBK") : StandardCharsets.UTF_8;
    private static final Pattern ATTACH_KEY = Pattern.compile("^attachnew\\[(\\d+)\\]\\[description\\]$");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Theme detail page script, see ThemeDetailFragment.showWebViewNextPage and HtmlGenerator. */
    private static final String SCRIPT = String.join("\n",
            "// Theme detail page: appends pages of posts and shows the next-page link.",
            "var page = window.page || 1;",
            "var maxPage = window.maxPage || 1;",
            "var data = window.data || '';",
            "function threadbox() {",
            "    return document.getElementById('threadcontent') || document.body;",
            "}",
            "function shownext() {",
            "    var link = document.getElementById('nextpage');",
            "    if (!link) {",
            "        link = document.createElement('a');",
            "        link.id = 'nextpage';",
            "        link.href = 'http://nextpage/?type=nextpage';",
            "        link.innerHTML = '\\u52a0\\u8f7d\\u66f4\\u591a';",
            "        threadbox().appendChild(link);",
            "    }",
            "    link.style.display = page < maxPage ? 'block' : 'none';",
            "}",
            "function setdata(append) {",
            "    var box = threadbox();",
            "    var link = document.getElementById('nextpage');",
            "    if (!append) {",
            "        box.innerHTML = '';",
            "        link = null;",
            "    }",
            "    if (link && link.parentNode === box) {",
            "        link.insertAdjacentHTML('beforebegin', data);",
            "    } else {",
            "        box.insertAdjacentHTML('beforeend', data);",
            "    }",
            "    data = '';",
            "    shownext();",
            "}",
            "// Taps on a post are handled by the links inside it (imageindex, replyindex).",
            "function viewuserinfo(uid, name) {",
            "    return false;",
            "}",
            "function replybypid(pid) {",
            "    return false;",
            "}",
            "window.addEventListener('load', shownext);",
            "");

    private final PlatformServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Section> sections = new LinkedHashMap<>();
    private final Map<Integer, Member> members = new HashMap<>();
    private final Map<Integer, Theme> themes = new LinkedHashMap<>();
    private final Map<Integer, Attachment> attachments = new HashMap<>();
    private final Map<Integer, Favorite> favorites = new LinkedHashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private int nextTid = 1;
    private int nextPid = 1;
    private int nextAid = 1;
    private int nextFavid = 1;
    private int nextPlid = 1;
    private int nextPmid = 1;

    public ForumHandler(PlatformServer server) {
        this.server = server;
        addSection(ROOT_FID, 0, "游戏论坛");
        addSection(NEWS_FID, ROOT_FID, "官方公告");
        addSection(SERVICE_FID, ROOT_FID, "客服中心");
        addSection(4, ROOT_FID, "玩家交流");
    }

    private void addSection(int fid, int parent, String name) {
        sections.put(fid, new Section(fid, parent, name));
    }

    /**
     * Answers one forum request. params hold query and form fields, files the multipart files,
     * cookie the request's Cookie header (or null).
     */
    public synchronized String handle(Map<String, String> params, Map<String, byte[]> files, String cookie) {
        String module = v(params, "module");
        if ("viewthreadjs".equals(module)) {
            // The client asks with the code and version login gave it; anything else is no update.
            return TEMP_CODE.equals(params.get("temp_code"))
                    && Integer.toString(TEMP_VERSION).equals(params.get("temp_version")) ? SCRIPT : "[]";
        }
        PlatformServer.User user = currentUser(params, cookie);
        if ("forumupload".equals(module)) {
            return Integer.toString(user == null ? -3 : upload(user, files));
        }
        if (user == null) {
            return message("to_login", "请先登录后再继续操作", null);
        }
        Member me = member(user.id);
        me.lastVisit = now();
        switch (module) {
            case "login":
                return login(user);
            case "forumdisplay":
                return forumDisplay(user, params);
            case "search":
                return search(user, params);
            case "mythread":
                return myThreads(user, params);
            case "myfavthread":
                return myFavorites(user, params);
            case "favthread":
                return addFavorite(user, params);
            case "canfavthread":
                return removeFavorite(user, params);
            case "profile":
                return profile(user, params);
            case "getthreadtype":
                return threadTypes(user, params);
            case "newthread":
                return newThread(user, params);
            case "viewthreadflow":
                return viewThread(user, params);
            case "getreplycontent":
                return replyNotice(user, params);
            case "sendreply":
                return sendReply(user, params);
            case "mypm":
                return "view".equals(params.get("subop")) ? conversation(user, params) : sessions(user, params);
            case "sendpm":
                return sendPm(user, params);
            default:
                return message("undefined_action", "未定义操作", null);
        }
    }

    /** The bytes of an uploaded attachment (or its thumbnail) by request path, or null. */
    public synchronized byte[] attachment(String path) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (file.endsWith(THUMB_SUFFIX)) {
            file = file.substring(0, file.length() - THUMB_SUFFIX.length());
        }
        Matcher matcher = Pattern.compile("^(\\d+)\\.").matcher(file);
        if (matcher.find()) {
            Attachment attachment = attachments.get(Integer.parseInt(matcher.group(1)));
            if (attachment != null && attachment.file().equals(file)) {
                return attachment.bytes;
            }
        }
        return null;
    }

    // ---- requests

    /** The user of the access token; a forum cookie, when sent, must be the one issued to them. */
    private PlatformServer.User currentUser(Map<String, String> params, String cookie) {
        PlatformServer.User user = server.userForToken(params.get("access_token"));
        if (user == null) {
            return null;
        }
        String userId = params.get("user_id");
        if (userId != null && !userId.equals(Integer.toString(user.id))) {
            return null;
        }
        String auth = cookieValue(cookie, COOKIE_PRE + "auth");
        if (auth != null && !auth.equals(member(user.id).auth)) {
            return null;
        }
        return user;
    }

    private String login(PlatformServer.User user) {
        JsonObject v = common(user);
        v.addProperty("icon", "");
        v.addProperty("fid", ROOT_FID);
        v.addProperty("appfid", NEWS_FID);
        v.addProperty("customer_fid", SERVICE_FID);
        JsonObject temp = new JsonObject();
        temp.addProperty("temp_code", TEMP_CODE);
        temp.addProperty("temp_version", TEMP_VERSION);
        temp.addProperty("message", "");
        v.add("temp", temp);
        return message("login_succeed", "欢迎您回来，" + name(user), v);
    }

    private String forumDisplay(PlatformServer.User user, Map<String, String> params) {
        Section section = sections.get(intValue(params, "fid", 0));
        if (section == null) {
            return message("forum_nonexistence", "版块不存在", null);
        }
        JsonObject v = common(user);
        v.addProperty("fid", section.fid);
        v.addProperty("forum_name", section.name);
        addStats(v, section.fid);
        JsonArray sublist = new JsonArray();
        for (Section child : sections.values()) {
            if (child.parent == section.fid) {
                JsonObject item = new JsonObject();
                item.addProperty("fid", child.fid);
                item.addProperty("name", child.name);
                addStats(item, child.fid);
                sublist.add(item);
            }
        }
        v.add("sublist", sublist);
        boolean sticky = "sticky".equals(params.get("ac"));
        List<Theme> list = new ArrayList<>();
        for (Theme theme : themes.values()) {
            if (theme.fid == section.fid && theme.isSticky() == sticky) {
                list.add(theme);
            }
        }
        return themeList(v, list, params);
    }

    private String search(PlatformServer.User user, Map<String, String> params) {
        if (!formHashValid(user, params)) {
            return invalidSubmit();
        }
        String key = v(params, "srchtxt").trim().toLowerCase();
        if (key.isEmpty()) {
            return message("search_keyword_isnull", "请输入搜索关键字", null);
        }
        List<Theme> list = new ArrayList<>();
        for (Theme theme : themes.values()) {
            if (theme.subject.toLowerCase().contains(key)) {
                list.add(theme);
            }
        }
        return themeList(common(user), list, params);
    }

    private String myThreads(PlatformServer.User user, Map<String, String> params) {
        List<Theme> list = new ArrayList<>();
        for (Theme theme : themes.values()) {
            if (theme.first().authorId == user.id) {
                list.add(theme);
            }
        }
        return themeList(common(user), list, params);
    }

    /** Newest activity first, one page of it; perpage carries the total, as the client reads it. */
    private String themeList(JsonObject v, List<Theme> list, Map<String, String> params) {
        list.sort(Comparator.comparingLong((Theme t) -> t.lastPost).thenComparingInt(t -> t.tid).reversed());
        int page = Math.max(1, intValue(params, "page", 1));
        JsonArray items = new JsonArray();
        for (Theme theme : page(list, page, THEMES_PER_PAGE)) {
            PlatformServer.User author = server.userById(theme.first().authorId);
            JsonObject item = new JsonObject();
            item.addProperty("tid", theme.tid);
            item.addProperty("fid", theme.fid);
            item.addProperty("author", name(author));
            item.addProperty("authorid", theme.first().authorId);
            item.addProperty("subject", theme.subject);
            item.addProperty("dbdateline", theme.first().dateline);
            item.addProperty("replies", Integer.toString(theme.replies()));
            items.add(item);
        }
        v.addProperty("page", page);
        v.addProperty("perpage", list.size());
        v.add("forum_threadlist", items);
        return answer(v);
    }

    private String myFavorites(PlatformServer.User user, Map<String, String> params) {
        List<Favorite> list = new ArrayList<>();
        for (Favorite favorite : favorites.values()) {
            if (favorite.uid == user.id && themes.containsKey(favorite.tid)) {
                list.add(0, favorite);
            }
        }
        int page = Math.max(1, intValue(params, "page", 1));
        JsonArray items = new JsonArray();
        for (Favorite favorite : page(list, page, THEMES_PER_PAGE)) {
            JsonObject item = new JsonObject();
            item.addProperty("favid", favorite.favid);
            item.addProperty("id", favorite.tid);
            item.addProperty("idtype", "tid");
            item.addProperty("title", themes.get(favorite.tid).subject);
            item.addProperty("dateline", format(favorite.dateline, DATE_TIME));
            items.add(item);
        }
        JsonObject v = common(user);
        v.addProperty("page", page);
        v.addProperty("perpage", list.size());
        v.add("forum_threadlist", items);
        return answer(v);
    }

    private String addFavorite(PlatformServer.User user, Map<String, String> params) {
        if (!formHashValid(user, params)) {
            return invalidSubmit();
        }
        int tid = intValue(params, "id", 0);
        if (!themes.containsKey(tid)) {
            return message("thread_nonexistence", "主题不存在或已被删除", null);
        }
        for (Favorite favorite : favorites.values()) {
            if (favorite.uid == user.id && favorite.tid == tid) {
                return message("favorite_repeat", "您已收藏过该主题", null);
            }
        }
        Favorite favorite = new Favorite(nextFavid++, user.id, tid, now());
        favorites.put(favorite.favid, favorite);
        JsonObject v = common(user);
        v.addProperty("favid", favorite.favid);
        return message("favorite_do_success", "收藏成功", v);
    }

    private String removeFavorite(PlatformServer.User user, Map<String, String> params) {
        if (!formHashValid(user, params)) {
            return invalidSubmit();
        }
        Favorite favorite = favorites.get(intValue(params, "favorite", 0));
        if (favorite == null || favorite.uid != user.id) {
            return message("favorite_nonexistence", "收藏不存在", null);
        }
        favorites.remove(favorite.favid);
        return message("favorite_delete_succeed", "已取消收藏", common(user));
    }

    private String profile(PlatformServer.User user, Map<String, String> params) {
        PlatformServer.User target = server.userById(intValue(params, "uid", user.id));
        if (target == null) {
            return message("space_does_not_exist", "用户不存在", null);
        }
        Member member = member(target.id);
        int threads = 0;
        int replies = 0;
        for (Theme theme : themes.values()) {
            for (Post post : theme.posts) {
                if (post.authorId == target.id) {
                    if (post == theme.first()) {
                        threads++;
                    } else {
                        replies++;
                    }
                }
            }
        }
        int credits = threads * 2 + replies;
        JsonObject info = new JsonObject();
        info.addProperty("uid", target.id);
        info.addProperty("username", name(target));
        info.addProperty("avatarurl", nz(target.avatar));
        info.addProperty("credits", credits);
        info.addProperty("grouptitle", credits >= 200 ? "中级会员" : credits >= 50 ? "注册会员" : "新手上路");
        info.addProperty("regdate", format(member.regDate, DATE));
        info.addProperty("lastvisit", format(member.lastVisit, DATE_TIME));
        info.addProperty("lastpost", member.lastPost == 0 ? "" : format(member.lastPost, DATE_TIME));
        info.addProperty("oltime", Long.toString((member.lastVisit - member.regDate) / 3600));
        JsonObject extcredits = new JsonObject();
        extcredits.add("1", credit("主题", threads));
        extcredits.add("2", credit("回复", replies));
        JsonObject v = common(user);
        v.add("userinfo", info);
        v.add("extcredits", extcredits);
        return answer(v);
    }

    private static JsonObject credit(String title, int count) {
        JsonObject credit = new JsonObject();
        credit.addProperty("title", title);
        credit.addProperty("count", count);
        return credit;
    }

    private String threadTypes(PlatformServer.User user, Map<String, String> params) {
        if (!sections.containsKey(intValue(params, "fid", 0))) {
            return message("forum_nonexistence", "版块不存在", null);
        }
        JsonArray types = new JsonArray();
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            JsonObject type = new JsonObject();
            type.addProperty("typeid", i + 1);
            type.addProperty("typename", TYPE_NAMES[i]);
            types.add(type);
        }
        JsonObject v = common(user);
        v.add("types", types);
        addPostLimits(v);
        return answer(v);
    }

    /** Keeps an uploaded file: its aid, or -1 (no file), -2 (too large). */
    private int upload(PlatformServer.User user, Map<String, byte[]> files) {
        byte[] bytes = files == null ? null : files.get("Filedata");
        if (bytes == null || bytes.length == 0) {
            return -1;
        }
        if (bytes.length > MAX_ATTACHMENT_SIZE) {
            return -2;
        }
        Attachment attachment = new Attachment(nextAid++, user.id, bytes);
        attachments.put(attachment.aid, attachment);
        return attachment.aid;
    }

    private String newThread(PlatformServer.User user, Map<String, String> params) {
        if (!formHashValid(user, params)) {
            return invalidSubmit();
        }
        Section section = sections.get(intValue(params, "fid", 0));
        if (section == null) {
            return message("forum_nonexistence", "版块不存在", null);
        }
        String subject = v(params, "subject").trim();
        if (subject.isEmpty()) {
            return message("post_sm_isnull", "请输入标题", null);
        }
        if (subject.length() > MAX_SUBJECT_LENGTH) {
            return message("post_subject_toolong", "标题超过 " + MAX_SUBJECT_LENGTH + " 个字符", null);
        }
        String error = checkPostSize(v(params, "message"));
        if (error != null) {
            return error;
        }
        int typeId = intValue(params, "typeid", 0);
        if (typeId < 0 || typeId > TYPE_NAMES.length) {
            return message("post_type_invalid", "主题分类无效", null);
        }
        Theme theme = new Theme(nextTid++, section.fid, typeId, subject);
        Post post = addPost(user, theme, v(params, "message"), null, params);
        themes.put(theme.tid, theme);
        JsonObject v = common(user);
        v.addProperty("tid", theme.tid);
        v.addProperty("pid", post.pid);
        v.addProperty("fid", theme.fid);
        return message("post_newthread_succeed", "主题发布成功", v);
    }

    private String viewThread(PlatformServer.User user, Map<String, String> params) {
        Theme theme = themes.get(intValue(params, "tid", 0));
        if (theme == null) {
            return message("thread_nonexistence", "主题不存在或已被删除", null);
        }
        // The opening post comes first, then the replies in the order asked (1 newest first).
        List<Post> order = new ArrayList<>(theme.posts.subList(1, theme.posts.size()));
        if ("1".equals(params.get("ordertype"))) {
            Collections.reverse(order);
        }
        order.add(0, theme.first());
        int from = 0;
        String lastPid = params.get("last_pid");
        if (lastPid != null) {
            from = order.size();
            for (int i = 0; i < order.size(); i++) {
                if (Integer.toString(order.get(i).pid).equals(lastPid)) {
                    from = i + 1;
                    break;
                }
            }
        }
        JsonArray postlist = new JsonArray();
        for (Post post : order.subList(from, Math.min(from + POSTS_PER_PAGE, order.size()))) {
            postlist.add(postJson(post));
        }
        JsonObject v = common(user);
        v.addProperty("tid", theme.tid);
        v.addProperty("fid", theme.fid);
        v.addProperty("forum_name", sections.get(theme.fid).name);
        v.addProperty("subject", theme.subject);
        v.addProperty("replies", theme.replies());
        v.addProperty("ppp", POSTS_PER_PAGE);
        addPostLimits(v);
        v.add("postlist", postlist);
        return answer(v);
    }

    /** The fields a reply quoting a post sends back with sendreply. */
    private String replyNotice(PlatformServer.User user, Map<String, String> params) {
        Theme theme = themes.get(intValue(params, "tid", 0));
        if (theme == null) {
            return message("thread_nonexistence", "主题不存在或已被删除", null);
        }
        JsonObject notice = new JsonObject();
        Post post = theme.post(intValue(params, "repquote", 0));
        if (post != null) {
            notice.addProperty("reppid", Integer.toString(post.pid));
            notice.addProperty("noticeauthor", name(server.userById(post.authorId)));
            notice.addProperty("noticetrimstr", excerpt(post.text));
        }
        JsonObject v = common(user);
        v.add("notice", notice);
        return answer(v);
    }

    private String sendReply(PlatformServer.User user, Map<String, String> params) {
        if (!formHashValid(user, params)) {
            return invalidSubmit();
        }
        Theme theme = themes.get(intValue(params, "tid", 0));
        if (theme == null) {
            return message("thread_nonexistence", "主题不存在或已被删除", null);
        }
        String error = checkPostSize(v(params, "message"));
        if (error != null) {
            return error;
        }
        Post quoted = theme.post(intValue(params, "reppid", 0));
        String quote = quoted == null ? null
                : name(server.userById(quoted.authorId)) + ": " + excerpt(quoted.text);
        Post post = addPost(user, theme, v(params, "message"), quote, params);
        JsonArray postlist = new JsonArray();
        postlist.add(postJson(post));
        JsonObject v = common(user);
        v.addProperty("tid", theme.tid);
        v.addProperty("pid", post.pid);
        v.addProperty("fid", theme.fid);
        v.add("postlist", postlist);
        return message("post_reply_succeed", "回复发布成功", v);
    }

    private String sessions(PlatformServer.User user, Map<String, String> params) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.has(user.id)) {
                list.add(conversation);
            }
        }
        list.sort(Comparator.comparingInt((Conversation c) -> c.last().pmid).reversed());
        int page = Math.max(1, intValue(params, "page", 1));
        JsonArray items = new JsonArray();
        for (Conversation conversation : page(list, page, PMS_PER_PAGE)) {
            Pm last = conversation.last();
            PlatformServer.User other = server.userById(conversation.other(user.id));
            JsonObject item = new JsonObject();
            item.addProperty("plid", conversation.plid);
            item.addProperty("isnew", conversation.unread.contains(user.id) ? 1 : 0);
            item.addProperty("lastupdate", last.dateline);
            item.addProperty("authorid", conversation.authorId);
            item.addProperty("touid", conversation.other(user.id));
            item.addProperty("pmtype", 1);
            item.addProperty("subject", excerpt(conversation.pms.get(0).message));
            item.addProperty("dateline", conversation.pms.get(0).dateline);
            item.addProperty("members", 2);
            item.addProperty("pmnum", conversation.pms.size());
            item.addProperty("tousername", name(other));
            item.addProperty("myavatarurl", nz(user.avatar));
            item.addProperty("toavatarurl", other == null ? "" : nz(other.avatar));
            item.addProperty("pmid", last.pmid);
            item.addProperty("msgfromid", last.fromId);
            item.addProperty("msgfrom", name(server.userById(last.fromId)));
            item.addProperty("msgtoid", last.toId);
            item.addProperty("lastdateline", last.dateline);
            item.addProperty("message", last.message);
            items.add(item);
        }
        JsonObject v = common(user);
        v.addProperty("count", list.size());
        v.addProperty("perpage", PMS_PER_PAGE);
        v.addProperty("page", page);
        v.add("list", items);
        return answer(v);
    }

    /** The messages with touid older than last_pmid (0: the newest ones); marks them read. */
    private String conversation(PlatformServer.User user, Map<String, String> params) {
        Conversation conversation = find(user.id, intValue(params, "touid", 0));
        List<Pm> pms = conversation == null ? new ArrayList<>() : conversation.pms;
        int lastPmid = intValue(params, "last_pmid", 0);
        int end = pms.size();
        if (lastPmid > 0) {
            end = 0;
            while (end < pms.size() && pms.get(end).pmid < lastPmid) {
                end++;
            }
        }
        int start = Math.max(0, end - PMS_PER_PAGE);
        JsonArray items = new JsonArray();
        for (Pm pm : pms.subList(start, end)) {
            JsonObject item = new JsonObject();
            item.addProperty("plid", conversation.plid);
            item.addProperty("pmid", pm.pmid);
            item.addProperty("pmtype", 1);
            item.addProperty("subject", excerpt(pms.get(0).message));
            item.addProperty("message", pm.message);
            item.addProperty("msgfrom", name(server.userById(pm.fromId)));
            item.addProperty("msgfromid", pm.fromId);
            item.addProperty("msgtoid", pm.toId);
            item.addProperty("dateline", pm.dateline);
            item.addProperty("members", 2);
            items.add(item);
        }
        if (conversation != null) {
            conversation.unread.remove(user.id);
        }
        JsonObject v = common(user);
        v.addProperty("count", pms.size());
        v.addProperty("perpage", PMS_PER_PAGE);
        v.addProperty("page", (pms.size() - end) / PMS_PER_PAGE + 1);
        v.add("list", items);
        return answer(v);
    }

    /** Sends to users[] (nicks, or uids with is_userid=on; several split by , or ;). */
    private String sendPm(PlatformServer.User user, Map<String, String> params) {
        if (!formHashValid(user, params)) {
            return invalidSubmit();
        }
        String text = v(params, "message").trim();
        if (text.isEmpty()) {
            return message("pm_message_isnull", "请输入消息内容", null);
        }
        boolean byId = "on".equals(params.get("is_userid"));
        Map<Integer, PlatformServer.User> targets = new LinkedHashMap<>();
        for (String name : v(params, "users[]").split("[,;]")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            PlatformServer.User target = null;
            if (byId) {
                try {
                    target = server.userById(Integer.parseInt(name));
                } catch (NumberFormatException e) {
                    target = null;
                }
            } else {
                target = server.userByNick(name);
            }
            if (target == null) {
                return message("pm_user_nonexistence", "收件人不存在：" + name, null);
            }
            if (target.id == user.id) {
                return message("pm_send_self_ignore", "不能给自己发送消息", null);
            }
            targets.put(target.id, target);
        }
        if (targets.isEmpty()) {
            return message("pm_send_user_isnull", "请输入收件人", null);
        }
        long now = now();
        for (PlatformServer.User target : targets.values()) {
            Conversation conversation = find(user.id, target.id);
            if (conversation == null) {
                conversation = new Conversation(nextPlid++, user.id, target.id);
                conversations.add(conversation);
            }
            conversation.pms.add(new Pm(nextPmid++, user.id, target.id, text, now));
            conversation.unread.add(target.id);
            conversation.unread.remove(user.id);
        }
        return message("do_success", "消息发送成功", common(user));
    }

    // ---- helpers

    private Member member(int uid) {
        Member member = members.get(uid);
        if (member == null) {
            member = new Member(randomHex(8), randomHex(16), now());
            members.put(uid, member);
        }
        return member;
    }

    /** The block every forum parser reads: cookie, formhash, new-message count. */
    private JsonObject common(PlatformServer.User user) {
        Member member = member(user.id);
        JsonObject v = new JsonObject();
        v.addProperty("cookiepre", COOKIE_PRE);
        JsonObject cookie = new JsonObject();
        cookie.addProperty("auth", member.auth);
        v.add("cookie", cookie);
        v.addProperty("formhash", member.formHash);
        v.addProperty("member_uid", Integer.toString(user.id));
        v.addProperty("member_username", name(user));
        int newPm = 0;
        for (Conversation conversation : conversations) {
            if (conversation.unread.contains(user.id)) {
                newPm++;
            }
        }
        v.addProperty("member_newpm", newPm);
        return v;
    }

    private boolean formHashValid(PlatformServer.User user, Map<String, String> params) {
        return member(user.id).formHash.equals(params.get("formhash"));
    }

    private static String invalidSubmit() {
        return message("submit_invalid", "您的请求来路不正确或表单验证串不符，无法提交", null);
    }

    /** Size in bytes as the client counts it (GBK), or the error answer. */
    private static String checkPostSize(String text) {
        int size = text.trim().getBytes(POST_CHARSET).length;
        if (size < MIN_POST_SIZE) {
            return message("post_message_tooshort", "内容不能少于 " + MIN_POST_SIZE + " 个字节", null);
        }
        if (size > MAX_POST_SIZE) {
            return message("post_message_toolong", "内容不能超过 " + MAX_POST_SIZE + " 个字节", null);
        }
        return null;
    }

    private static void addPostLimits(JsonObject v) {
        v.addProperty("maxpostsize", MAX_POST_SIZE);
        v.addProperty("minpostsize", MIN_POST_SIZE);
    }

    private Post addPost(PlatformServer.User user, Theme theme, String text, String quote,
                         Map<String, String> params) {
        Post post = new Post(nextPid++, theme.tid, user.id, now(), theme.posts.size() + 1, text.trim(), quote);
        // Own uploads named by attachnew[aid][description] that no post holds yet.
        for (String key : params.keySet()) {
            Matcher matcher = ATTACH_KEY.matcher(key);
            if (matcher.matches()) {
                Attachment attachment = attachments.get(Integer.parseInt(matcher.group(1)));
                if (attachment != null && attachment.ownerId == user.id && !attachment.used) {
                    attachment.used = true;
                    post.aids.add(attachment.aid);
                }
            }
        }
        post.aids.sort(null);
        theme.posts.add(post);
        theme.lastPost = post.dateline;
        member(user.id).lastPost = post.dateline;
        return post;
    }

    private JsonObject postJson(Post post) {
        PlatformServer.User author = server.userById(post.authorId);
        JsonObject item = new JsonObject();
        item.addProperty("pid", post.pid);
        item.addProperty("tid", post.tid);
        item.addProperty("author", name(author));
        item.addProperty("authorid", post.authorId);
        item.addProperty("avatarurl", author == null ? "" : nz(author.avatar));
        item.addProperty("dbdateline", post.dateline);
        item.addProperty("number", Integer.toString(post.number));
        String html = escape(post.text).replace("\r\n", "\n").replace("\n", "<br />");
        if (post.quote != null) {
            html = "<blockquote>" + escape(post.quote) + "</blockquote>" + html;
        }
        item.addProperty("message", html);
        if (!post.aids.isEmpty()) {
            JsonObject list = new JsonObject();
            for (int aid : post.aids) {
                Attachment attachment = attachments.get(aid);
                JsonObject a = new JsonObject();
                a.addProperty("aid", aid);
                a.addProperty("filename", attachment.file());
                a.addProperty("filesize", attachment.bytes.length);
                a.addProperty("url", ATTACHMENT_URL);
                a.addProperty("attachment", attachment.file());
                a.addProperty("isimage", attachment.isImage() ? 1 : 0);
                list.add(Integer.toString(aid), a);
            }
            item.add("attachments", list);
        }
        return item;
    }

    /** threads, posts and today's posts of one section. */
    private void addStats(JsonObject v, int fid) {
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int threads = 0;
        int posts = 0;
        int todayPosts = 0;
        for (Theme theme : themes.values()) {
            if (theme.fid == fid) {
                threads++;
                for (Post post : theme.posts) {
                    posts++;
                    if (post.dateline >= today) {
                        todayPosts++;
                    }
                }
            }
        }
        v.addProperty("threads", threads);
        v.addProperty("posts", posts);
        v.addProperty("todayposts", todayPosts);
    }

    private Conversation find(int uid, int otherUid) {
        for (Conversation conversation : conversations) {
            if (conversation.has(uid) && conversation.other(uid) == otherUid) {
                return conversation;
            }
        }
        return null;
    }

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private static String answer(JsonObject variables) {
        JsonObject answer = new JsonObject();
        answer.add("Variables", variables);
        return answer.toString();
    }

    /** A message result; with variables the common block goes along. */
    private static String message(String val, String str, JsonObject variables) {
        JsonObject answer = new JsonObject();
        JsonObject message = new JsonObject();
        message.addProperty("messageval", val);
        message.addProperty("messagestr", str);
        answer.add("Message", message);
        if (variables != null) {
            answer.add("Variables", variables);
        }
        return answer.toString();
    }

    private static String name(PlatformServer.User user) {
        if (user == null) {
            return "";
        }
        return user.nick != null && !user.nick.isEmpty() ? user.nick : nz(user.userName);
    }

    private static int intValue(Map<String, String> params, String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String cookieValue(String cookie, String name) {
        if (cookie == null) {
            return null;
        }
        for (String pair : cookie.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private static String excerpt(String text) {
        return text.length() > 80 ? text.substring(0, 80) + "..." : text;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String format(long seconds, DateTimeFormatter formatter) {
        return formatter.format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    // ---- the forum's records

    private static class Section {
        final int fid;
        final int parent;
        final String name;

        Section(int fid, int parent, String name) {
            this.fid = fid;
            this.parent = parent;
            this.name = name;
        }
    }

    /** Forum state of one platform user. */
    private static class Member {
        final String formHash;
        final String auth;
        final long regDate;
        long lastVisit;
        long lastPost;

        Member(String formHash, String auth, long regDate) {
            this.formHash = formHash;
            this.auth = auth;
            this.regDate = regDate;
            this.lastVisit = regDate;
        }
    }

    private static class Theme {
        final int tid;
        final int fid;
        final int typeId;
        final String subject;
        final List<Post> posts = new ArrayList<>();
        long lastPost;

        Theme(int tid, int fid, int typeId, String subject) {
            this.tid = tid;
            this.fid = fid;
            this.typeId = typeId;
            this.subject = subject;
        }

        Post first() {
            return posts.get(0);
        }

        int replies() {
            return posts.size() - 1;
        }

        boolean isSticky() {
            return typeId == STICKY_TYPE;
        }

        Post post(int pid) {
            for (Post post : posts) {
                if (post.pid == pid) {
                    return post;
                }
            }
            return null;
        }
    }

    private static class Post {
        final int pid;
        final int tid;
        final int authorId;
        final long dateline;
        final int number;
        final String text;
        final String quote;
        final List<Integer> aids = new ArrayList<>();

        Post(int pid, int tid, int authorId, long dateline, int number, String text, String quote) {
            this.pid = pid;
            this.tid = tid;
            this.authorId = authorId;
            this.dateline = dateline;
            this.number = number;
            this.text = text;
            this.quote = quote;
        }
    }

    private static class Attachment {
        final int aid;
        final int ownerId;
        final byte[] bytes;
        boolean used;

        Attachment(int aid, int ownerId, byte[] bytes) {
            this.aid = aid;
            this.ownerId = ownerId;
            this.bytes = bytes;
        }

        /** Kind from the file's first bytes. */
        String extension() {
            if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
                return ".jpg";
            }
            if (bytes.length > 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
                return ".png";
            }
            if (bytes.length > 4 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8') {
                return ".gif";
            }
            return ".dat";
        }

        boolean isImage() {
            return !".dat".equals(extension());
        }

        String file() {
            return aid + extension();
        }
    }

    private static class Favorite {
        final int favid;
        final int uid;
        final int tid;
        final long dateline;

        Favorite(int favid, int uid, int tid, long dateline) {
            this.favid = favid;
            this.uid = uid;
            this.tid = tid;
            this.dateline = dateline;
        }
    }

    /** A private-message session between two users. */
    private static class Conversation {
        final int plid;
        final int authorId;
        final int toId;
        final List<Pm> pms = new ArrayList<>();
        /** Members with unread messages. */
        final Set<Integer> unread = new HashSet<>();

        Conversation(int plid, int authorId, int toId) {
            this.plid = plid;
            this.authorId = authorId;
            this.toId = toId;
        }

        boolean has(int uid) {
            return uid == authorId || uid == toId;
        }

        int other(int uid) {
            return uid == authorId ? toId : authorId;
        }

        Pm last() {
            return pms.get(pms.size() - 1);
        }
    }

    private static class Pm {
        final int pmid;
        final int fromId;
        final int toId;
        final String message;
        final long dateline;

        Pm(int pmid, int fromId, int toId, String message, long dateline) {
            this.pmid = pmid;
            this.fromId = fromId;
            this.toId = toId;
            this.message = message;
            this.dateline = dateline;
        }
    }
}

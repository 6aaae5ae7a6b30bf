/*
 * Builds the HTML page for a thread's comments. The constructor loads a template from the app's
 * assets once. getCommentHtml fills the title, max-page and script-path placeholders, formats each
 * comment through COMMENT_TEMPLATE, and puts the joined blocks at the content placeholder. Indexes
 * inside the comment links let the page say which avatar or reply was tapped, and
 * getCommentSubString can also be called by itself with an offset to build further comment blocks.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

/**
 * Generates the HTML for forum comments from the bundled template.
 */
public class HtmlGenerator {

	/**
	 * Format arguments in order are author id, escaped author name, image index, avatar, author,
	 * date, floor number, reply index, post id and message.
	 */
	private static final String COMMENT_TEMPLATE = "<div class=\"reply\">"
			+ "<div class=\"title\" onclick=\"viewuserinfo('%d','%s');\">"
			+ "<div class=\"imgbox\">"
			+ "<a href=\"http://imageindex=%d\">"
			+ "<img src=\"%s\" onError=\"javascript:this.style.backgroundImage='url(file:///android_asset/images/sitestyle/tx.jpg)';\"/>"
			+ "</a>" + "</div>" + "<div class=\"info\">" + "<h2>%s</h2>"
			+ "<p><span>%s</span></p>" + "</div>" + "<div class=\"floor\">"
			+ "<span>%s<sup>#</sup></span>"
			+ "<a class=\"order\" href=\"http://replyindex=%d\"></a>" + "</div>"
			+ "</div>"
			+ "<div class=\"con\" onclick=\"replybypid('%d');\">"
			+ "<p>%s</p>" + "</div>" + "</div>";

	private Context mContext;
	private Theme mTheme;
	private String mForumTemplate;
	private CorePlatform mCorePlatform;

	HtmlGenerator(Context context, Theme theme, CorePlatform corePlatform) {
		mContext = context;
		mTheme = theme;
		mCorePlatform = corePlatform;
		openTemplate();
	}

	private void openTemplate() {
		InputStream is = null;
		try {
			is = mContext.getAssets().open("forum/forumWebView.html");
			// Reads the number of bytes available into one buffer and decodes it as UTF-8. On an
			// IOException the stack trace is printed and mForumTemplate stays null.
			int length = is.available();
			byte[] buffer = new byte[length];
			is.read(buffer);
			mForumTemplate = EncodingUtils.getString(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private String getDateString(long milliseconds) {
        // A new formatter is made on each call, using the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(milliseconds));
	}

	public String getCommentSubString(ArrayList<Comment> commentList, int startIndex) {
		StringBuilder commentBuilder = new StringBuilder();
		String itemStr;
		for (int i = 0; i < commentList.size(); i++) {
			// Removing '#' leaves an empty sup element after the floor number.
			String commentStr = COMMENT_TEMPLATE.replace("#", "");
			Comment comment = commentList.get(i);
			String author = htmlEncode(comment.getAuthor());
			String avatar = htmlEncode(comment.getAvatar());
			// In the onclick handler the name is also inside a single-quoted JavaScript string.
			String authorArg = comment.getAuthor() == null ? null
					: htmlEncode(comment.getAuthor().replace("\\", "\\\\").replace("'", "\\'"));
			// Replies get image index -1 and reply index 0. Other comments get i plus startIndex
			// for both, so the third comment (i = 2) with startIndex 20 gets 22.
			if (comment.isReply()) {
				itemStr = String.format(commentStr, comment.getAuthorid(),
						authorArg, -1, avatar,
						author, getDateString(comment.getDbdateline()),
						comment.getNumber(), 0, comment.getPid(), comment.getMessage());
			} else {
				itemStr = String.format(commentStr, comment.getAuthorid(),
						authorArg, i + startIndex, avatar,
						author, getDateString(comment.getDbdateline()),
						comment.getNumber(), i + startIndex, comment.getPid(), comment.getMessage());
			}
			commentBuilder.append(itemStr);
		}
		return fixContent(commentBuilder.toString());
	}

	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	private String fixContent(String webString) {
		// An empty list gives "", which getCommentHtml treats as nothing to insert.
		if (TextUtils.isEmpty(webString)) {
			return "";
		}
		try {
			return webString.replaceAll(
					"=http://",
					URLEncoder.encode("=http://", "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return webString;
	}

	private String getForumTemplate(int maxPage) {
		return prepareTemplate(maxPage);
	}

	public String getCommentHtml(ArrayList<Comment> commentList, int maxPage) {
		String commentString = getCommentSubString(commentList, 0);
		String template = getForumTemplate(maxPage);
		// If either string is empty, the template is returned with the content placeholder left
		// in.
		if (!TextUtils.isEmpty(template) && !TextUtils.isEmpty(commentString)) {
			template = template.replace("[WMDiscuzThreadContext]",
					commentString);
		}
		return template;
	}

	private String prepareTemplate(int maxPage) {
		// String.replace swaps every occurrence, and only the title is HTML-encoded.
		String template = mForumTemplate.replace("[WMDiscuzThreadName]", htmlEncode(mTheme.getTitle()));
		template = template.replace("[WMDiscuzThreadMaxPage]", Integer.toString(maxPage));
		return template.replace("[WMDiscuzThreadJSPath]", mCorePlatform.getForumJSPath());
	}
}

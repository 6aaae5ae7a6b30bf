// Stands in for the SDK's platform server: its pay host (orders, payment and top-up pages, pay records).
package server;

import server.PlatformServer.Fail;
import server.PlatformServer.Reply;
import server.PlatformServer.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.PlatformServer.decode;
import static server.PlatformServer.escape;
import static server.PlatformServer.html;
import static server.PlatformServer.intOf;
import static server.PlatformServer.obj;
import static server.PlatformServer.ok;
import static server.PlatformServer.result;
import static server.PlatformServer.v;

/**
 * The pay host. Payment is billing: an order stays unpaid, and only a test's own call
 * (PlatformServer.markOrderPaid) marks it paid. Runs under the PlatformServer's lock.
 */
class PayHandler {
    private static final String HOST = "http://" + PlatformServer.PAY_HOST;
    private static final int CALL_TYPE_PLUGIN = 3;
    private static final int PAY_TYPE_ALIPAY = 6;

    private static class Order {
        int id;
        int userId;
        int appId;
        String appOrder;
        int amount;
        int platform;
        int callType;
        String ext;
        String desc;
        long createTime;
        boolean paid;
        long chargeTime;
    }

    private final PlatformServer mServer;
    private final List<Order> mOrders = new ArrayList<>();
    private int mNextOrderId = 1;

    PayHandler(PlatformServer server) {
        mServer = server;
    }

    Reply handle(String path, String rawQuery, Map<String, String> form) {
        try {
            switch (path) {
                case "/m/charge/v1":
                    return Reply.json(createOrder(query(rawQuery)));
                case "/m/charge/v2":
                    return Reply.html(orderPage(query(rawQuery)));
                case "/m/charge/evdavan/v1":
                    return Reply.html(topUpPage(query(rawQuery)));
                case "/m/charge/back": {
                    // The page's way back: the ret URL carries the order's state at the time of the tap.
                    Order order = find(intOf(form, "orderId"));
                    return Reply.redirect(ret(order != null && order.paid ? 0 : 1, order));
                }
                case "/m/charge/ret":
                    return Reply.html(page("0".equals(v(form, "code")) ? "notice success" : "notice", ""));
                case "/m/api/myOrderByPage":
                    return Reply.json(records(form, true));
                case "/m/api/myOrder":
                    return Reply.json(records(form, false));
                default:
                    return Reply.notFound();
            }
        } catch (Fail f) {
            return Reply.json(result(f.code, f.getMessage()));
        }
    }

    void markPaid(String appOrder) {
        for (int i = mOrders.size() - 1; i >= 0; i--) {
            Order order = mOrders.get(i);
            if (order.appOrder.equals(appOrder)) {
                order.paid = true;
                order.chargeTime = System.currentTimeMillis();
                return;
            }
        }
        throw new IllegalArgumentException("no order " + appOrder);
    }

    /** The query of a charge URL: the client encodes only ext and desc, and signs the raw ext. */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String key = pair.substring(0, eq);
                    String value = pair.substring(eq + 1);
                    params.put(key, key.equals("ext") || key.equals("desc") ? decode(value) : value);
                }
            }
        }
        return params;
    }

    private Map<String, Object> createOrder(Map<String, String> q) throws Fail {
        User user = mServer.sorted(q, "desc");
        int amount = intOf(q, "amount");
        if (amount <= 0) {
            throw new Fail(1, "订单金额错误");
        }
        String appOrder = v(q, "appOrder");
        if (appOrder.isEmpty()) {
            throw new Fail(1, "缺少订单号");
        }
        int appId = intOf(q, "appId");
        for (Order order : mOrders) {
            if (order.appId == appId && order.appOrder.equals(appOrder)) {
                // Asking again for the same unpaid order gives it back; anything else is a clash.
                if (order.paid || order.userId != user.id || order.amount != amount) {
                    throw new Fail(10013, "订单已存在");
                }
                return ok("下单成功", "orderId", order.id);
            }
        }
        Order order = new Order();
        order.id = mNextOrderId++;
        order.userId = user.id;
        order.appId = appId;
        order.appOrder = appOrder;
        order.amount = amount;
        order.platform = intOf(q, "platform");
        order.callType = intOf(q, "callType");
        order.ext = v(q, "ext");
        order.desc = v(q, "desc");
        order.createTime = System.currentTimeMillis();
        mOrders.add(order);
        return ok("下单成功", "orderId", order.id);
    }

    private String orderPage(Map<String, String> q) {
        User user;
        try {
            user = mServer.sorted(q, "channelId");
        } catch (Fail f) {
            return failPage(f);
        }
        Order order = find(intOf(q, "orderId"));
        if (order == null || order.userId != user.id) {
            return page("notice", "<p>订单不存在</p>" + link(ret(1, null), "返回游戏"));
        }
        String info = "<p>订单号：" + escape(order.appOrder) + "</p><p>商品：" + escape(order.desc) + "</p><p>金额："
                + yuan(order.amount) + " 元</p>";
        if (order.paid) {
            return page("notice success", "<p>支付成功</p>" + info + link(ret(0, order), "返回游戏"));
        }
        String pay = order.callType == CALL_TYPE_PLUGIN
                ? "<script>var orderInfo = \"" + js(alipayInfo(order)) + "\";</script>"
                        + link("javascript:window.pay.callAlipayPlugin(orderInfo)", "支付宝支付")
                : "<p>请安装支付宝客户端后支付</p>";
        return page("notice", "<p>订单未支付</p>" + info + pay + link(HOST + "/m/charge/back?orderId=" + order.id, "返回游戏"));
    }

    private String topUpPage(Map<String, String> q) {
        User user;
        try {
            user = mServer.sorted(q);
        } catch (Fail f) {
            return failPage(f);
        }
        return page("notice", "<p>账户余额：" + user.leaveUnit + "</p><p>充值未完成</p>" + link(ret(1, null), "返回游戏"));
    }

    /** A refused page; a token the server did not issue tells the client through its bridge. */
    private static String failPage(Fail f) {
        String script = f.code == 10004
                ? "<script>if (window.pay) { window.pay.callbackOnTokenInvalid(); }</script>" : "";
        return page("notice", "<p>" + escape(f.getMessage()) + "</p>" + script + link(ret(f.code, null), "返回游戏"));
    }

    private Map<String, Object> records(Map<String, String> p, boolean byPage) throws Fail {
        User user = mServer.general(p, "user_id", "access_token");
        List<Order> mine = new ArrayList<>();
        for (int i = mOrders.size() - 1; i >= 0; i--) {
            if (mOrders.get(i).userId == user.id) {
                mine.add(mOrders.get(i));
            }
        }
        int count = mine.size();
        if (byPage) {
            int size = intOf(p, "page_size") > 0 ? intOf(p, "page_size") : 10;
            int from = Math.min((Math.max(1, intOf(p, "page")) - 1) * size, count);
            mine = mine.subList(from, Math.min(from + size, count));
        }
        List<Map<String, Object>> records = new ArrayList<>();
        for (Order o : mine) {
            long paidAt = o.paid ? o.chargeTime : 0;
            records.add(obj("appOrder", o.appOrder, "createTime", o.createTime, "chargeTime", paidAt,
                    "callbackTime", paidAt, "amount", o.amount, "realAmount", o.paid ? o.amount : 0,
                    "description", o.desc, "platform", o.platform, "callType", o.callType,
                    "payType", o.paid ? PAY_TYPE_ALIPAY : 0, "payStatus", o.paid ? 1 : 0, "chargeStatus", o.paid ? 1 : 0,
                    "userId", o.userId, "appId", o.appId, "ext", o.ext));
        }
        return ok("", "count", count, "result", records);
    }

    private Order find(int orderId) {
        for (Order order : mOrders) {
            if (order.id == orderId) {
                return order;
            }
        }
        return null;
    }

    private static String ret(int code, Order order) {
        return HOST + "/m/charge/ret?code=" + code + (order == null ? "" : "&orderId=" + order.id);
    }

    private static String alipayInfo(Order order) {
        return "out_trade_no=\"" + order.id + "\"&subject=\"" + order.desc + "\"&total_fee=\"" + yuan(order.amount) + "\"";
    }

    private static String yuan(int cents) {
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    private static String js(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) && c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static String link(String url, String text) {
        return "<p><a href=\"" + escape(url) + "\">" + escape(text) + "</a></p>";
    }

    /** The first section's class is what the client reads: "notice success" paid, "notice" not. */
    private static String page(String sectionClass, String body) {
        return html("支付", "<section class=\"" + sectionClass + "\">" + body + "</section>");
    }
}

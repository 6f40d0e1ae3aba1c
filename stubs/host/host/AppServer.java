// Stand-in for the app's server, a PhalApi-style API on loopback: it answers Apply.subinfo_form,
// Apply.pic_form and Apply.sub_info from what it keeps for each member, and checks each request's
// sign. Every reply is {"ret":...,"data":...,"msg":"..."}; ret 200 means success.
package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    public static final List<String> LOAN_USES = Arrays.asList("个人消费", "教育培训", "房屋装修", "旅游出行", "其他");
    public static final List<String> JOB_CLASSES = Arrays.asList("学生", "个体户", "上班族");

    /** What the server keeps for a member. */
    public static class Member {
        public volatile String real_name = "";
        public volatile String idcard = "";
        public volatile String loan_use = "";
        public volatile String job_class = "";
        public volatile String pic_face = "";
        public volatile String pic_opposite = "";
        public volatile String pic_hold = "";
    }

    private final Map<String, Member> members = new ConcurrentHashMap<>();
    /** The services answered, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final String key;
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public AppServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The member's record, made empty when the server has none. */
    public Member member(String memberId) {
        return members.computeIfAbsent(memberId, id -> new Member());
    }

    public boolean hasMember(String memberId) {
        return members.containsKey(memberId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        Map<String, Object> reply;
        try {
            reply = answer(params);
        } catch (JsonSyntaxException e) {
            reply = reply(400, null, "非法请求：datajson有误");
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(Map<String, String> params) {
        String service = params.getOrDefault("service", "");
        if (!sign(params).equals(params.get("sign")))
            return reply(400, null, "非法请求：签名错误");
        String memberId = params.getOrDefault("member_id", "");
        Member member = members.getOrDefault(memberId, new Member());
        calls.add(service);
        switch (service) {
            case "Apply.subinfo_form":
                List<Map<String, Object>> form = new ArrayList<>();
                form.add(Collections.singletonMap("value", member.real_name));
                form.add(Collections.singletonMap("value", member.idcard));
                form.add(Collections.singletonMap("value1", options(LOAN_USES, member.loan_use)));
                form.add(Collections.singletonMap("value1", options(JOB_CLASSES, member.job_class)));
                return reply(200, form, "");
            case "Apply.pic_form":
                Map<String, String> pics = new LinkedHashMap<>();
                pics.put("pic_face", member.pic_face);
                pics.put("pic_opposite", member.pic_opposite);
                pics.put("pic_hold", member.pic_hold);
                return reply(200, pics, "");
            case "Apply.sub_info":
                Map<String, String> data = gson.fromJson(params.getOrDefault("datajson", ""),
                        new TypeToken<Map<String, String>>() { }.getType());
                if (data == null)
                    return reply(400, null, "非法请求：缺少datajson");
                if ("1".equals(params.get("type")))
                    return keepInfo(member(memberId), data);
                if ("2".equals(params.get("type")))
                    return keepPictures(member(memberId), data);
                return reply(400, null, "非法请求：type有误");
            default:
                return reply(400, null, "非法请求：服务" + service + "不存在");
        }
    }

    private Map<String, Object> keepInfo(Member member, Map<String, String> data) {
        member.real_name = data.getOrDefault("real_name", "");
        member.idcard = data.getOrDefault("idcard", "");
        member.loan_use = data.getOrDefault("loan_use", "");
        member.job_class = data.getOrDefault("job_class", "");
        return reply(200, null, "提交成功");
    }

    /** Uploads finish in any order, so each form carries the keys known so far: keep the non-empty ones. */
    private Map<String, Object> keepPictures(Member member, Map<String, String> data) {
        member.pic_face = keep(member.pic_face, data.get("pic_face"));
        member.pic_opposite = keep(member.pic_opposite, data.get("pic_opposite"));
        member.pic_hold = keep(member.pic_hold, data.get("pic_hold"));
        return reply(200, null, "提交成功");
    }

    private static String keep(String old, String sent) {
        return sent == null || sent.isEmpty() ? old : sent;
    }

    /** The options, the saved choice first. */
    private static List<Map<String, String>> options(List<String> names, String saved) {
        List<String> ordered = new ArrayList<>();
        if (!saved.isEmpty())
            ordered.add(saved);
        for (String name : names)
            if (!name.equals(saved))
                ordered.add(name);
        List<Map<String, String>> options = new ArrayList<>();
        for (String name : ordered)
            options.add(Collections.singletonMap("name", name));
        return options;
    }

    /** MD5 of each parameter's name and value in name order, sign and datajson left out, then the key. */
    private String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet())
            if (!entry.getKey().equals("sign") && !entry.getKey().equals("datajson"))
                text.append(entry.getKey()).append(entry.getValue());
        text.append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> reply(int ret, Object data, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ret", ret);
        reply.put("data", data);
        reply.put("msg", msg);
        return reply;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}

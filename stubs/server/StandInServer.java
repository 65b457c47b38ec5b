// Stand-in for the app's API server (the real one can't be had). It answers the endpoints that
// CPresenter, HttpAPI and the XUpdate check call (contract: gaps/editor.md section 6) with the
// {code, msg, data} envelope, keeps accounts, tokens, likes, works and messages in memory, reads
// its templates, music, stickers and fonts from stubs/server/data, generates the placeholder media
// into a temporary work folder at start-up and serves every file URL it hands out.
// Listens on 127.0.0.1 only. JDK only: com.sun.net.httpserver plus the small Json class beside it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {

    /** Envelope code the app treats as "log in again" (40000 < code < 50000). */
    static final int NOT_LOGGED_IN = 40001;
    static final int TOKEN_EXPIRED = 40002;
    static final long SMS_TTL_MS = 5 * 60_000L;
    static final long TOKEN_TTL_MS = Long.getLong("standin.tokenTtlSeconds", 30L * 24 * 3600) * 1000L;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dataDir;
    private final Path workDir;
    private final Path filesDir;
    private final String baseUrl;
    private final Map<String, Object> catalog;
    private final List<Map<String, Object>> templates;
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, List<String>> likes = new HashMap<>();
    private final List<Work> works = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> messages = new HashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final List<Map<String, String>> reportLog = new ArrayList<>();
    private final Map<Integer, Integer> stickerUse = new HashMap<>();
    private int nextUserId = 1001;
    private int nextWorkId = 5001;
    private int nextMessageId = 1;

    // ---------------------------------------------------------------- start, stop

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Path.of(args[1]) : defaultDataDir();
        StandInServer s = start(port, data.toFile());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        log("listening on " + s.baseUrl() + " (data " + data.toAbsolutePath() + ", work " + s.workDir + ")");
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the data folder found from the working directory. */
    public static StandInServer start(int port) throws IOException {
        return start(port, defaultDataDir().toFile());
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir.toPath());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
        try (Stream<Path> walk = Files.walk(workDir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code sent to a phone (also written to the log), for tests that drive a login. */
    public synchronized String smsCode(String phone) {
        Sms s = sms.get(phone);
        return s == null ? null : s.code;
    }

    @SuppressWarnings("unchecked")
    private StandInServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.catalog = (Map<String, Object>) Json.read(Files.readString(dataDir.resolve("catalog.json")));
        this.templates = (List<Map<String, Object>>) catalog.get("templates");
        this.workDir = Files.createTempDirectory("standin-server");
        this.filesDir = Files.createDirectories(workDir.resolve("files"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        generateMedia();
        routes();
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    private static Path defaultDataDir() {
        String prop = System.getProperty("standin.data");
        if (prop != null) return Path.of(prop);
        List<Path> starts = new ArrayList<>();
        starts.add(Path.of("").toAbsolutePath());
        try {
            starts.add(Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                Path c = d.resolve("stubs/server/data");
                if (Files.isDirectory(c)) return c;
            }
        }
        throw new IllegalStateException("stubs/server/data not found: pass the data folder as the second argument");
    }

    // ---------------------------------------------------------------- routes

    private interface Route {
        Map<String, Object> handle(Req r) throws Exception;
    }

    private void route(String method, String path, Route h) {
        routes.put(method + " " + path, h);
    }

    private void routes() {
        // accounts
        route("POST", "/api/code", r -> sendSms(r.phone()));
        route("POST", "/api/modify_phone_code", r -> {
            User u = user(r);
            User other = byPhone(r.phone());
            if (other != null && other != u) return fail(1, "该手机号已被其他账号绑定");
            return sendSms(r.phone());
        });
        route("POST", "/api/reset_pwd_code", r -> {
            if (byPhone(r.phone()) == null) return fail(1, "该手机号未注册");
            return sendSms(r.phone());
        });
        route("POST", "/api/login", r -> {
            checkCode(r.phone(), r.get("code"));
            return ok("登录成功", userJson(issue(account(r.phone())), true));
        });
        route("POST", "/api/login_pwd", r -> {
            User u = byPhone(r.get("phone"));
            if (u == null || u.password.isEmpty() || !u.password.equals(r.get("password"))) {
                return fail(1, "手机号或密码错误");
            }
            return ok("登录成功", userJson(issue(u), true));
        });
        // The carrier's one-tap token cannot be exchanged here: the stand-in takes the token as the phone number.
        route("GET", "/api/login_pns", r -> {
            String phone = r.get("token");
            if (!isPhone(phone)) return fail(1, "一键登录失败，请使用验证码登录");
            return ok("登录成功", userJson(issue(account(phone)), true));
        });
        route("GET", "/api/login_wechat", r -> {
            String openid = openid(r.get("code"));
            User u = users.values().stream().filter(x -> x.openid.equals(openid)).findFirst().orElse(null);
            if (u == null) {
                Map<String, Object> d = userJson(new User("", ""), false);
                d.put("openid", openid);
                return reply(1, "请绑定手机号", d);
            }
            return ok("登录成功", userJson(issue(u), true));
        });
        route("POST", "/api/login_wechat_bind", r -> {
            String openid = r.get("openid");
            if (openid.isEmpty()) return fail(1, "微信授权已失效");
            checkCode(r.phone(), r.get("code"));
            User owner = users.values().stream().filter(x -> x.openid.equals(openid)).findFirst().orElse(null);
            User u = byPhone(r.phone());
            if (owner != null && owner != u) return fail(1, "该微信已绑定其他账号");
            if (u != null && !u.openid.isEmpty() && !u.openid.equals(openid)) return fail(1, "该手机号已绑定其他微信");
            u = account(r.phone());
            u.openid = openid;
            return ok("登录成功", userJson(issue(u), true));
        });
        route("POST", "/api/reset_pwd", r -> {
            if (r.get("password").isEmpty()) return fail(1, "请输入新密码");
            User u = byPhone(r.phone());
            if (u == null) return fail(1, "该手机号未注册");
            checkCode(r.phone(), r.get("code"));
            u.password = r.get("password");
            return ok("密码已重置", userJson(new Session(u, ""), true));
        });
        route("GET", "/api/user/info", r -> ok("ok", userJson(r.session(), true)));
        route("GET", "/api/user/total", r -> ok("ok", userJson(r.session(), true)));
        route("POST", "/api/user/update", this::updateUser);
        route("POST", "/api/user/set_pwd", r -> {
            User u = user(r);
            if (r.get("password").isEmpty()) return fail(1, "请输入密码");
            u.password = r.get("password");
            return ok("密码设置成功", null);
        });
        route("POST", "/api/user/modify_pwd", r -> {
            User u = user(r);
            if (!u.password.equals(r.get("password_old"))) return fail(1, "原密码错误");
            if (r.get("password_new").isEmpty()) return fail(1, "请输入新密码");
            u.password = r.get("password_new");
            return ok("密码修改成功", null);
        });
        route("GET", "/api/user/is_set_pwd", r -> ok("ok", accountFlags(user(r))));
        route("GET", "/api/user/bind_account_list", r -> ok("ok", accountFlags(user(r))));
        route("GET", "/api/user/phone_and_code", r -> {
            User u = user(r);
            if (u.phone.isEmpty()) return fail(1, "请先绑定手机号");
            return sendSms(u.phone);
        });
        route("GET", "/api/user/validate_old_phone", r -> {
            User u = user(r);
            if (u.phone.isEmpty()) return fail(1, "请先绑定手机号");
            checkCode(u.phone, r.get("code"));
            u.phoneCheckedAt = System.currentTimeMillis();
            return ok("验证成功", null);
        });
        route("POST", "/api/user/modify_phone", r -> {
            User u = user(r);
            if (!u.phone.isEmpty() && System.currentTimeMillis() - u.phoneCheckedAt > 10 * 60_000L) {
                return fail(1, "请先验证原手机号");
            }
            User other = byPhone(r.phone());
            if (other != null && other != u) return fail(1, "该手机号已被其他账号绑定");
            checkCode(r.phone(), r.get("code"));
            u.phone = r.phone();
            u.phoneCheckedAt = 0;
            return ok("手机号修改成功", null);
        });
        route("POST", "/api/user/bind_account", r -> {
            User u = user(r);
            if ("wechat".equals(r.get("type"))) {
                String openid = openid(r.get("code"));
                boolean taken = users.values().stream().anyMatch(x -> x != u && x.openid.equals(openid));
                if (taken) return fail(1, "该微信已绑定其他账号");
                u.openid = openid;
                return ok("绑定成功", null);
            }
            if ("phone".equals(r.get("type"))) {
                User other = byPhone(r.phone());
                if (other != null && other != u) return fail(1, "该手机号已被其他账号绑定");
                checkCode(r.phone(), r.get("code"));
                u.phone = r.phone();
                return ok("绑定成功", null);
            }
            return fail(1, "不支持的绑定类型");
        });
        route("GET", "/api/user/account_cancel_binding", r -> {
            User u = user(r);
            switch (r.get("cancel_type")) {
                case "wechat" -> {
                    if (u.phone.isEmpty()) return fail(1, "请先绑定手机号");
                    u.openid = "";
                }
                case "phone" -> {
                    if (u.openid.isEmpty()) return fail(1, "请先绑定微信");
                    u.phone = "";
                }
                default -> {
                    return fail(1, "不支持的解绑类型");
                }
            }
            return ok("解绑成功", null);
        });
        route("GET", "/api/user/logoff", r -> {
            User u = user(r);
            users.remove(u.id);
            tokens.values().removeIf(t -> t.userId.equals(u.id));
            likes.remove(u.id);
            works.removeIf(w -> w.userId.equals(u.id));
            messages.remove(u.id);
            return ok("账号已注销", null);
        });
        route("GET", "/api/user/logout", r -> {
            r.session();
            tokens.remove(r.token);
            return ok("已退出登录", null);
        });

        // templates, topics, themes
        route("POST", "/api/templates/get_templates_type", r -> ok("ok", types("types")));
        route("POST", "/api/templates/get_templates_list", r -> templatePage(r,
                templates.stream().filter(t -> t.get("type").equals(r.get("tmp_type"))).toList()));
        route("POST", "/api/templates/search_templates_list", r -> {
            String q = r.get("tmp_title");
            List<Map<String, Object>> found = templates.stream().filter(t -> str(t, "tmp_title").contains(q)).toList();
            return ok("ok", beanList(r, pageByNumber(found, r), found.size()));
        });
        route("GET", "/api/templates/get_find_tmp", r -> {
            Map<String, Object> t = template(r.get("ID"));
            return t == null ? fail(1, "模板不存在") : ok("ok", templateJson(t, r.optionalUser()));
        });
        route("POST", "/api/templates/get_templates_details", r -> {
            Map<String, Object> t = template(r.get("id"));
            if (t == null) return fail(1, "模板不存在");
            return ok("ok", templateBean2(List.of(templateJson(t, r.optionalUser())), 1, 1));
        });
        route("*", "/templates/share_templates_details", r -> {
            Map<String, Object> t = template(r.get("id"));
            if (t == null) return fail(1, "模板不存在");
            Map<String, Object> d = successData(isLiked(r.optionalUser(), t));
            d.put("id", t.get("id"));
            d.put("tmp_title", t.get("tmp_title"));
            return ok("ok", d);
        });
        route("GET", "/api/topic/get_topic", r -> ok("ok", types("topics")));
        route("POST", "/api/topic/get_topic_tmp", r -> templatePage(r,
                templates.stream().filter(t -> ((List<?>) t.get("topics")).contains(r.get("id"))).toList()));
        route("*", "/api/templates/get_theme_list", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> th : list(catalog, "themes")) {
                Map<String, Object> d = new LinkedHashMap<>(th);
                d.put("theme_thumb", url("themes/" + th.get("themeShort") + ".jpg"));
                d.put("tmp_list", templates.stream().filter(t -> th.get("themeShort").equals(t.get("theme")))
                        .map(t -> templateJson(t, r.optionalUser())).toList());
                list.add(d);
            }
            return ok("ok", list);
        });
        route("*", "/api/templates/get_theme_tmp", r -> templatePage(r,
                templates.stream().filter(t -> t.get("theme").equals(r.get("themeShort"))).toList()));

        // likes and works
        route("GET", "/api/user/add_likes", r -> like(r, true));
        route("GET", "/api/user/cancel_likes", r -> like(r, false));
        route("GET", "/api/user/judge_like", r -> {
            User u = user(r);
            Map<String, Object> t = template(r.get("id"));
            if (t == null) return fail(1, "模板不存在");
            return ok("ok", successData(isLiked(u, t)));
        });
        route("POST", "/api/user/likes_list", r -> {
            User u = user(r);
            List<String> keys = new ArrayList<>(likes.getOrDefault(u.id, List.of()));
            Collections.reverse(keys);
            List<Map<String, Object>> liked = keys.stream().map(this::template).toList();
            return ok("ok", beanList(r, pageByLastId(liked, r), liked.size()));
        });
        route("POST", "/api/user/personal_works_list", r -> {
            User u = user(r);
            List<Map<String, Object>> mine = new ArrayList<>();
            for (int k = works.size() - 1; k >= 0; k--) {
                if (works.get(k).userId.equals(u.id)) mine.add(workJson(works.get(k)));
            }
            List<Map<String, Object>> page = r.has("page") ? pageByNumber(mine, r) : pageByLastId(mine, r);
            return ok("ok", templateBean2(page, mine.size(), r.pageSize()));
        });
        route("GET", "/api/user/delete_personal_works", r -> {
            User u = user(r);
            boolean removed = works.removeIf(w -> w.id.equals(r.get("id")) && w.userId.equals(u.id));
            return removed ? ok("删除成功", null) : fail(1, "作品不存在");
        });

        // uploads
        route("POST", "/api/upload/upload_photo", this::uploadPhotos);
        route("POST", "/api/upload/upload_video_file", this::uploadWork);
        route("POST", "/api/upload/upload_video", this::uploadWork);

        // music, stickers, fonts
        route("POST", "/api/music/get_music_type", r -> ok("ok", types("musicTypes")));
        route("POST", "/api/music/get_music_list", r -> {
            List<Map<String, Object>> found = media(r, "music");
            int first = r.getInt("music_id", 0);
            if (first != 0) {
                found = new ArrayList<>(found);
                found.sort(Comparator.comparing(x -> ((Number) x.get("id")).intValue() != first));
            }
            return ok("ok", pageByNumber(found.stream().map(this::musicJson).toList(), r));
        });
        route("POST", "/api/music/get_sticker_type", r -> ok("ok", types("stickerTypes")));
        route("POST", "/api/music/get_sticker_list", r ->
                ok("ok", pageByNumber(media(r, "stickers").stream().map(this::stickerJson).toList(), r)));
        route("POST", "/api/music/set_sticker_num", r -> {
            stickerUse.merge(r.getInt("id", 0), 1, Integer::sum);
            return ok("ok", null);
        });
        route("POST", "/api/music/get_type_face", r -> {
            List<Object> groups = new ArrayList<>();
            for (Map<String, Object> g : list(catalog, "fonts")) {
                List<Object> fonts = new ArrayList<>();
                for (Map<String, Object> f : list(g, "List")) {
                    fonts.add(m("id", f.get("id"), "file_url", url("fonts/" + f.get("id") + ".ttf"),
                            "file_name", f.get("file_name"), "file_bg", url("fonts/" + f.get("id") + ".png"),
                            "status", 1, "app_type", "6", "language_type", "15", "native_url", ""));
                }
                groups.add(m("Name", g.get("Name"), "List", fonts));
            }
            return ok("ok", groups);
        });

        // feedback, messages, file checks, version, logs
        route("*", "/api/feedback", r -> {
            if (r.get("content").isBlank()) return fail(1, "请填写反馈内容");
            User u = r.optionalUser();
            List<String> images = new ArrayList<>();
            for (Part p : r.files) images.add(store("feedback", p).url);
            feedback.add(m("user", u == null ? "" : u.id, "content", r.get("content"), "phone", r.get("phone"),
                    "images", images, "time", System.currentTimeMillis()));
            if (u != null) message(u, "反馈已收到", "感谢您的反馈，我们会尽快处理。");
            return ok("提交成功", null);
        });
        route("*", "/api/user/message_list", r -> {
            List<Map<String, Object>> mine = new ArrayList<>(messages.getOrDefault(user(r).id, List.of()));
            Collections.reverse(mine);
            return ok("ok", mine);
        });
        route("*", "/api/common/get_md5", r -> {
            List<Object> list = new ArrayList<>();
            for (String u : r.get("url").split(",")) {
                if (!u.isBlank()) list.add(m("url", u.trim(), "md5", md5OfUrl(u.trim())));
            }
            return ok("ok", list);
        });
        route("*", "/api/common/get_file_md5", r -> ok("ok", m("md5", md5OfUrl(r.get("url")))));
        route("GET", "/api/common/upgrade_info", r -> {
            Map<String, Object> up = map(catalog, "upgrade");
            Path apk = filesDir.resolve("app/app-" + up.get("version") + ".apk");
            return ok("ok", m("tag", up.get("tag"), "version", up.get("version"), "description", up.get("description"),
                    "path", url(filesDir.relativize(apk).toString()), "file_size", String.valueOf(Files.size(apk) / 1024 + 1),
                    "file_md5", md5(Files.readAllBytes(apk)), "is_force", up.get("is_force"),
                    "phone", false, "is_set_pwd", false, "wechat", false));
        });
        route("POST", "/api/report_log", r -> {
            Map<String, String> entry = new LinkedHashMap<>(r.params);
            User u = r.optionalUser();
            entry.put("user", u == null ? "" : u.id);
            reportLog.add(entry);
            log("report_log " + entry);
            return ok("ok", null);
        });
    }

    // ---------------------------------------------------------------- accounts

    private static final class User {
        final String id;
        String phone;
        String password = "";
        String openid = "";
        String name;
        String avatar = "";
        String city = "";
        String signature = "";
        int sex;
        long phoneCheckedAt;

        User(String id, String phone) {
            this.id = id;
            this.phone = phone;
            this.name = id.isEmpty() ? "" : "用户" + id;
        }
    }

    private record Token(String userId, long expires) {
    }

    private record Sms(String code, long expires) {
    }

    private record Session(User user, String token) {
    }

    private Map<String, Object> sendSms(String phone) {
        if (!isPhone(phone)) return fail(1, "手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1_000_000));
        sms.put(phone, new Sms(code, System.currentTimeMillis() + SMS_TTL_MS));
        log("SMS code for " + phone + ": " + code + " (no SMS is sent)");
        return ok("验证码已发送", null);
    }

    private void checkCode(String phone, String code) {
        Sms s = sms.get(phone);
        if (s == null || s.expires < System.currentTimeMillis() || !s.code.equals(code)) {
            throw new Fail(1, "验证码错误或已过期");
        }
        sms.remove(phone);
    }

    /** The account of a phone, opened on its first login. */
    private User account(String phone) {
        if (!isPhone(phone)) throw new Fail(1, "手机号格式不正确");
        User u = byPhone(phone);
        if (u == null) {
            u = new User(String.valueOf(nextUserId++), phone);
            users.put(u.id, u);
            message(u, "欢迎加入", "选一个模板，放入照片和视频，就能做出您的第一个作品。");
        }
        return u;
    }

    private Session issue(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, new Token(u.id, System.currentTimeMillis() + TOKEN_TTL_MS));
        return new Session(u, token);
    }

    private User byPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    private User user(Req r) {
        return r.session().user;
    }

    /** A WeChat login code stands for the openid of the WeChat account that made it. */
    private static String openid(String code) {
        if (code == null || code.isEmpty()) throw new Fail(1, "微信授权失败");
        return "wx-" + code;
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    private Map<String, Object> userJson(Session s, boolean withTotals) {
        User u = s.user;
        Map<String, Object> d = m("avatar", u.avatar, "token", s.token, "openid", u.openid, "city", u.city,
                "name", u.name, "phone", u.phone, "sex", u.sex, "signature", u.signature, "Path", "", "id", u.id);
        if (withTotals) {
            d.put("likes_total", likes.getOrDefault(u.id, List.of()).size());
            // Sharing goes through the WeChat/QQ SDKs straight from the app; nothing reports it here.
            d.put("share_total", 0);
            d.put("works_total", (int) works.stream().filter(w -> w.userId.equals(u.id)).count());
        }
        return d;
    }

    private Map<String, Object> userJson(User u, boolean withTotals) {
        return userJson(new Session(u, ""), withTotals);
    }

    private static Map<String, Object> accountFlags(User u) {
        return m("tag", 0, "version", "", "description", "", "path", "", "file_size", "", "file_md5", "",
                "is_force", "", "phone", !u.phone.isEmpty(), "is_set_pwd", !u.password.isEmpty(), "wechat", !u.openid.isEmpty());
    }

    private static Map<String, Object> successData(boolean liked) {
        return m("avatar", "", "token", "", "openid", "", "city", "", "name", "", "phone", "",
                "is_like", liked ? "1" : "0", "sex", 0, "signature", "", "Path", "");
    }

    private Map<String, Object> updateUser(Req r) throws IOException {
        User u = user(r);
        Part avatar = r.file("avatar");
        if (avatar != null) {
            u.avatar = store("avatars", avatar).url;
        } else if (!r.has("sex") && !r.has("city") && !r.has("signature") && !r.has("name")) {
            return fail(1, "没有要修改的资料");
        }
        if (r.has("sex")) {
            int sex = r.getInt("sex", -1);
            if (sex < 0 || sex > 2) return fail(1, "性别不正确");
            u.sex = sex;
        }
        if (r.has("name")) {
            if (r.get("name").isBlank()) return fail(1, "昵称不能为空");
            u.name = r.get("name");
        }
        if (r.has("city")) u.city = r.get("city");
        if (r.has("signature")) u.signature = r.get("signature");
        return ok("修改成功", userJson(u, false));
    }

    private void message(User u, String title, String content) {
        messages.computeIfAbsent(u.id, k -> new ArrayList<>()).add(m("type_name", "系统通知",
                "id", String.valueOf(nextMessageId++), "topic_title", title, "topic_desc", content,
                "topic_image", "", "label", String.valueOf(System.currentTimeMillis()), "value", ""));
    }

    // ---------------------------------------------------------------- templates

    private Map<String, Object> template(String idOrKey) {
        for (Map<String, Object> t : templates) {
            if (t.get("id").equals(idOrKey) || t.get("template_id").equals(idOrKey)) return t;
        }
        return null;
    }

    private boolean isLiked(User u, Map<String, Object> t) {
        return u != null && likes.getOrDefault(u.id, List.of()).contains((String) t.get("template_id"));
    }

    private int likeCount(Map<String, Object> t) {
        int n = ((Number) t.getOrDefault("likes", 0L)).intValue();
        for (List<String> l : likes.values()) if (l.contains((String) t.get("template_id"))) n++;
        return n;
    }

    private Map<String, Object> like(Req r, boolean add) {
        User u = user(r);
        Map<String, Object> t = template(r.get("templateId"));
        if (t == null) return fail(1, "模板不存在");
        List<String> mine = likes.computeIfAbsent(u.id, k -> new ArrayList<>());
        String key = (String) t.get("template_id");
        mine.remove(key);
        if (add) mine.add(key);
        return ok(add ? "点赞成功" : "取消点赞", null);
    }

    private Map<String, Object> templateJson(Map<String, Object> t, User u) {
        String name = str(t, "name");
        boolean jian = "jian".equals(t.get("kind"));
        String dir = "templates/" + name + "/";
        Map<String, Object> music = music(((Number) t.get("music_id")).intValue());
        Map<String, Object> detail = m("video_path", url(dir + "preview.mp4"), "template_id", t.get("template_id"),
                "form_data", "", "music", music == null ? "" : url("music/" + music.get("id") + ".wav"), "name", name,
                "upload_number", t.getOrDefault("upload_number", 1L), "upload_type", t.getOrDefault("upload_type", 0L),
                "materials_url", url(dir + name + ".zip"), "materials_url2", "", "frame", "1",
                "materials_json", jian ? url(dir + "config.json") : "",
                "page_first", str(t, "page_first"), "page_second", str(t, "page_second"),
                "check_face", t.getOrDefault("check_face", 1L), "water", t.getOrDefault("water", 0L),
                "select_video", t.getOrDefault("select_video", 0L));
        boolean liked = isLiked(u, t);
        return m("tmp_title", t.get("tmp_title"), "template_title", t.get("tmp_title"),
                "music_title", music == null ? "" : music.get("file_name"), "id", t.get("id"),
                "thumb_img", url(dir + "thumb.jpg"), "share_title", t.get("tmp_title"), "share_img", url(dir + "thumb.jpg"),
                "tmp_type", jian ? "1" : "2", "path", url(dir + "preview.mp4"), "share_url", "",
                "version_number", t.getOrDefault("version_number", "1.0.0"), "music_id", t.get("music_id"),
                "likes_total", likeCount(t), "likes_action", liked, "is_likes", liked, "isPlay", false,
                "isNoLogin", false, "noLogin", false, "tmpDetail", detail, "title_color", "#ffffff",
                "template_id", t.get("template_id"), "play_num", 0, "materials_url", detail.get("materials_url"));
    }

    private Map<String, Object> templatePage(Req r, List<Map<String, Object>> all) {
        return ok("ok", beanList(r, pageByLastId(all, r), all.size()));
    }

    private Map<String, Object> beanList(Req r, List<Map<String, Object>> page, int total) {
        User u = r.optionalUser();
        return templateBean2(page.stream().map(t -> templateJson(t, u)).toList(), total, r.pageSize());
    }

    private static Map<String, Object> templateBean2(List<Map<String, Object>> list, int total, int pageSize) {
        return m("code", 0, "id", "", "templates_details", "", "total", total, "pageSize", pageSize,
                "upload_number", 0, "upload_type", 0, "list", list, "data", list);
    }

    /** The items after the one whose id is last_id ("" = from the start; an unknown id = nothing left). */
    private static List<Map<String, Object>> pageByLastId(List<Map<String, Object>> all, Req r) {
        String last = r.get("last_id");
        int from = 0;
        if (!last.isEmpty()) {
            from = all.size();
            for (int k = 0; k < all.size(); k++) if (all.get(k).get("id").equals(last)) from = k + 1;
        }
        return all.subList(from, Math.min(all.size(), from + r.pageSize()));
    }

    /** Page numbers start at 1. */
    private static <T> List<T> pageByNumber(List<T> all, Req r) {
        int size = r.pageSize();
        int from = (Math.max(1, r.getInt("page", 1)) - 1) * size;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    private List<Map<String, Object>> types(String key) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : list(catalog, key)) {
            String id = str(t, "id");
            String image = key.equals("topics") ? url("topics/" + id + ".jpg") : "";
            list.add(m("type_name", str(t, "type_name"), "id", id, "topic_title", str(t, "topic_title"),
                    "topic_desc", str(t, "topic_desc"), "topic_image", image, "label", key, "value", id));
        }
        return list;
    }

    // ---------------------------------------------------------------- music, stickers

    private Map<String, Object> music(int id) {
        return list(catalog, "music").stream().filter(x -> ((Number) x.get("id")).intValue() == id).findFirst().orElse(null);
    }

    /** Items of type "id" (0 = all types) whose name contains file_name. */
    private List<Map<String, Object>> media(Req r, String key) {
        String type = r.get("id");
        String q = r.get("file_name");
        return list(catalog, key).stream()
                .filter(x -> type.isEmpty() || type.equals("0") || type.equals(x.get("type")))
                .filter(x -> str(x, "file_name").contains(q) || str(x, "file_singer").contains(q)).toList();
    }

    private Map<String, Object> musicJson(Map<String, Object> x) {
        Object id = x.get("id");
        return m("id", id, "file_name", x.get("file_name"), "isShow", false, "sel", false,
                "file_singer", str(x, "file_singer"), "topic_title", "", "stat", 0, "img", 0, "path", "",
                "type", x.get("type"), "music_second", x.get("music_second"), "end", 0,
                "music_path", url("music/" + id + ".wav"), "photo_path", url("music/" + id + ".png"), "native_path", "");
    }

    private Map<String, Object> stickerJson(Map<String, Object> x) {
        int id = ((Number) x.get("id")).intValue();
        String png = url("stickers/" + id + ".png");
        return m("id", id, "file_name", x.get("file_name"), "isShow", false, "sel", false, "file_singer", "",
                "topic_title", "", "stat", stickerUse.getOrDefault(id, 0), "img", 0, "path", png, "type", x.get("type"),
                "music_second", 0, "end", 0, "music_path", "", "photo_path", png, "native_path", "");
    }

    // ---------------------------------------------------------------- uploads and works

    private record Stored(Path file, String url) {
    }

    private static final class Work {
        final String id;
        final String userId;
        final String templateKey;
        final String video;
        final String cover;
        final int musicId;

        Work(String id, String userId, String templateKey, String video, String cover, int musicId) {
            this.id = id;
            this.userId = userId;
            this.templateKey = templateKey;
            this.video = video;
            this.cover = cover;
            this.musicId = musicId;
        }
    }

    private Stored store(String folder, Part p) throws IOException {
        String ext = p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.')).toLowerCase() : ".bin";
        if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".bin";
        byte[] b = new byte[6];
        random.nextBytes(b);
        String rel = folder + "/" + System.currentTimeMillis() + "_" + HexFormat.of().formatHex(b) + ext;
        Path f = filesDir.resolve(rel);
        Files.createDirectories(f.getParent());
        Files.write(f, p.data);
        return new Stored(f, url(rel));
    }

    /**
     * Stores each photo (or any other file) and answers one entry per file. The stand-in has no
     * person segmentation: the "cut-out" is the whole photo re-encoded as PNG; files that are not
     * images get no cut-out URLs (the app reads that as "no person found").
     */
    private Map<String, Object> uploadPhotos(Req r) throws IOException {
        if (r.files.isEmpty()) return fail(1, "请选择要上传的文件");
        List<Object> list = new ArrayList<>();
        for (Part p : r.files) {
            Stored s = store("uploads", p);
            String cut = "";
            BufferedImage img = ImageIO.read(s.file.toFile());
            if (img != null) {
                Path png = s.file.resolveSibling(s.file.getFileName() + "_cut.png");
                BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
                argb.createGraphics().drawImage(img, 0, 0, null);
                ImageIO.write(argb, "png", png.toFile());
                cut = url(filesDir.relativize(png).toString());
            }
            list.add(m("file_url", s.url, "path", "", "koutu_cut_img_url", cut, "koutu_share_img_url", cut.isEmpty() ? "" : s.url,
                    "koulian_cut_img_url", cut, "koulian_share_img_url", cut.isEmpty() ? "" : s.url,
                    "state", 0, "msg", "", "convert_photo", img == null ? "" : s.url));
        }
        return ok("上传成功", list);
    }

    private Map<String, Object> uploadWork(Req r) throws Exception {
        User u = user(r);
        Part video = r.file("path");
        if (video == null) return fail(1, "请上传视频");
        String id = String.valueOf(nextWorkId++);
        Stored v = store("works", video);
        Map<String, Object> t = template(r.get("template_id"));
        Part cover = r.file("share_file");
        String coverUrl = cover != null ? store("works", cover).url
                : t != null ? url("templates/" + t.get("name") + "/thumb.jpg") : "";
        Work w = new Work(id, u.id, t == null ? r.get("template_id") : str(t, "template_id"), v.url, coverUrl,
                r.getInt("music_id", 0));
        works.add(w);
        message(u, "作品已保存", "您用模板「" + (t == null ? "" : t.get("tmp_title")) + "」制作的作品已上传。");
        Map<String, Object> d = workJson(w);
        d.putAll(m("tag", 0, "version", "", "description", "", "file_size", String.valueOf(Files.size(v.file)),
                "file_md5", md5(Files.readAllBytes(v.file)), "is_force", "0", "Id", id, "Path", v.url,
                "phone", false, "is_set_pwd", false, "wechat", false));
        return ok("上传成功", d);
    }

    private Map<String, Object> workJson(Work w) {
        Map<String, Object> t = template(w.templateKey);
        Map<String, Object> d = t != null ? templateJson(t, null) : new LinkedHashMap<>();
        String title = t == null ? "" : str(t, "tmp_title");
        Map<String, Object> music = music(w.musicId);
        d.putAll(m("id", w.id, "tmp_title", title, "template_title", title,
                "music_title", music == null ? d.getOrDefault("music_title", "") : music.get("file_name"),
                "music_id", w.musicId, "thumb_img", w.cover, "share_img", w.cover, "share_url", w.cover, "path", w.video,
                "likes_total", 0, "likes_action", false, "is_likes", false,
                "share_thumb", w.cover, "share_main_title", title, "share_vice_title", "我用模板「" + title + "」做了一个视频",
                "share_app_url", w.video));
        return d;
    }

    // ---------------------------------------------------------------- files

    private String url(String rel) {
        return baseUrl + "/files/" + rel;
    }

    private String md5OfUrl(String u) throws IOException {
        String prefix = baseUrl + "/files/";
        if (!u.startsWith(prefix)) return "";
        Path f = filesDir.resolve(u.substring(prefix.length())).normalize();
        return f.startsWith(filesDir) && Files.isRegularFile(f) ? md5(Files.readAllBytes(f)) : "";
    }

    private static String md5(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveFile(HttpExchange ex, String rawPath) throws IOException {
        String rel = URLDecoder.decode(rawPath.substring("/files/".length()), StandardCharsets.UTF_8);
        Path f = filesDir.resolve(rel).normalize();
        if (!f.startsWith(filesDir) || !Files.isRegularFile(f)) {
            send(ex, 404, Json.write(fail(404, "文件不存在")));
            return;
        }
        String n = f.getFileName().toString();
        String type = n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
                : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".json") ? "application/json; charset=UTF-8"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    /** Placeholder media for the catalog: images with ImageIO, tones with javax.sound, zips with java.util.zip. */
    @SuppressWarnings("unchecked")
    private void generateMedia() throws IOException {
        byte[] mp4 = Files.readAllBytes(dataDir.resolve("placeholder.mp4"));
        int n = 0;
        for (Map<String, Object> t : templates) {
            String name = str(t, "name");
            Path dir = Files.createDirectories(filesDir.resolve("templates/" + name));
            image(dir.resolve("thumb.jpg"), 180, 320, n++);
            Files.write(dir.resolve("preview.mp4"), mp4);
            Map<String, byte[]> zip = new LinkedHashMap<>();
            if ("jian".equals(t.get("kind"))) {
                // A "jian" template: its timeline JSON (also served as materials_json) and the media it names.
                byte[] json = Files.readAllBytes(dataDir.resolve("jian/" + name + ".json"));
                Files.write(dir.resolve("config.json"), json);
                zip.put(name + "/config.json", json);
                Map<String, Object> materials = map((Map<String, Object>) Json.read(new String(json, StandardCharsets.UTF_8)), "materials");
                for (Map<String, Object> v : list(materials, "videos")) {
                    zip.put(name + "/" + v.get("path"), "video".equals(v.get("type")) ? mp4 : png(90, 160, n + zip.size()));
                }
            } else {
                // A fixed template: the editor plays <template folder>/<name>/db.mp4 under the photos.
                zip.put(name + "/db.mp4", mp4);
            }
            Files.write(dir.resolve(name + ".zip"), zip(zip));
        }
        Path music = Files.createDirectories(filesDir.resolve("music"));
        for (Map<String, Object> x : list(catalog, "music")) {
            int id = ((Number) x.get("id")).intValue();
            tone(music.resolve(id + ".wav"), ((Number) x.get("music_second")).intValue(), 220 + 110 * id);
            image(music.resolve(id + ".png"), 96, 96, id);
        }
        for (Map<String, Object> x : list(catalog, "stickers")) {
            Path p = Files.createDirectories(filesDir.resolve("stickers")).resolve(x.get("id") + ".png");
            Files.write(p, png(128, 128, ((Number) x.get("id")).intValue()));
        }
        for (Map<String, Object> g : list(catalog, "fonts")) {
            for (Map<String, Object> f : list(g, "List")) {
                Path dir = Files.createDirectories(filesDir.resolve("fonts"));
                // Not a usable font: the JDK cannot make one. The download itself works.
                Files.writeString(dir.resolve(f.get("id") + ".ttf"), "stand-in placeholder for font " + f.get("file_name") + "\n");
                image(dir.resolve(f.get("id") + ".png"), 160, 48, ((Number) f.get("id")).intValue());
            }
        }
        for (Map<String, Object> x : list(catalog, "topics")) {
            image(Files.createDirectories(filesDir.resolve("topics")).resolve(x.get("id") + ".jpg"), 320, 92, n++);
        }
        for (Map<String, Object> x : list(catalog, "themes")) {
            image(Files.createDirectories(filesDir.resolve("themes")).resolve(x.get("themeShort") + ".jpg"), 160, 160, n++);
        }
        Map<String, Object> up = map(catalog, "upgrade");
        Path apk = Files.createDirectories(filesDir.resolve("app")).resolve("app-" + up.get("version") + ".apk");
        Files.write(apk, zip(Map.of("README.txt", ("stand-in placeholder for version " + up.get("version") + "\n").getBytes(StandardCharsets.UTF_8))));
    }

    private static Color color(int seed) {
        return Color.getHSBColor((seed * 0.17f) % 1f, 0.5f, 0.85f);
    }

    private static void image(Path file, int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color(seed));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ImageIO.write(img, file.toString().endsWith(".png") ? "png" : "jpg", file.toFile());
    }

    private static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color(seed));
        g.fillOval(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void tone(Path file, int seconds, int hz) throws IOException {
        float rate = 8000;
        byte[] pcm = new byte[(int) rate * Math.max(1, seconds)];
        for (int k = 0; k < pcm.length; k++) pcm[k] = (byte) (Math.sin(2 * Math.PI * hz * k / rate) * 40);
        AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, file.toFile());
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }

    private record Part(String name, String filename, byte[] data) {
    }

    /** One request: query, JSON/form/multipart fields merged into params (all as text), file parts, token. */
    private final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        final String token;

        Req(HttpExchange ex) throws IOException {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth == null ? "" : auth.trim();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) form(q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.startsWith("multipart/") && type.contains("boundary=")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (text.startsWith("{")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> json = (Map<String, Object>) Json.read(text);
                json.forEach((k, v) -> params.put(k, v == null ? "" : v instanceof String s ? s
                        : v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue())
                        : v instanceof Map || v instanceof List ? Json.write(v) : v.toString()));
            } else if (!text.isEmpty()) {
                form(text);
            }
        }

        /** Values are appended raw by the app, so only %XX escapes are decoded ('+' stays). */
        private void form(String s) {
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                params.put(decode(k), decode(v));
            }
        }

        private String decode(String s) {
            try {
                return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
                start += 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, headEnd + 4);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (filename != null) files.add(new Part(name, filename, data));
                else if (name != null) params.put(name, new String(data, StandardCharsets.UTF_8));
                pos = next;
            }
        }

        private String attribute(String head, String attr) {
            Matcher m = Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
                for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
                return k;
            }
            return -1;
        }

        String get(String k) {
            return params.getOrDefault(k, "");
        }

        boolean has(String k) {
            return params.containsKey(k);
        }

        String phone() {
            return get("phone").trim();
        }

        int getInt(String k, int def) {
            try {
                return Integer.parseInt(get(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The app sends "pageSize" on most lists and "page_size" on the personal ones. */
        int pageSize() {
            int n = getInt("pageSize", getInt("page_size", 20));
            return n > 0 ? n : 20;
        }

        Part file(String name) {
            return files.stream().filter(p -> name.equals(p.name)).findFirst().orElse(null);
        }

        /** The signed-in account from the Authorization header, or an error code the app reads as "log in again". */
        Session session() {
            Token t = tokens.get(token);
            if (t == null || !users.containsKey(t.userId)) throw new Fail(NOT_LOGGED_IN, "请先登录");
            if (t.expires < System.currentTimeMillis()) {
                tokens.remove(token);
                throw new Fail(TOKEN_EXPIRED, "登录已过期，请重新登录");
            }
            return new Session(users.get(t.userId), token);
        }

        /** Lists are open to everyone; a valid token only adds the caller's likes. */
        User optionalUser() {
            Token t = tokens.get(token);
            return t == null || t.expires < System.currentTimeMillis() ? null : users.get(t.userId);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        try {
            if (method.equals("GET") && path.startsWith("/files/")) {
                serveFile(ex, path);
                return;
            }
            Route h = routes.getOrDefault(method + " " + path, routes.get("* " + path));
            if (h == null) {
                send(ex, 404, Json.write(fail(404, "no such endpoint: " + method + " " + path)));
                return;
            }
            Req r = new Req(ex);
            Map<String, Object> reply;
            synchronized (this) {
                try {
                    reply = h.handle(r);
                } catch (Fail f) {
                    reply = fail(f.code, f.getMessage());
                }
            }
            log(method + " " + path + " -> " + reply.get("code"));
            send(ex, 200, Json.write(reply));
        } catch (Exception e) {
            log(method + " " + path + " failed: " + e);
            send(ex, 500, Json.write(fail(500, String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> reply(int code, String msg, Object data) {
        return m("code", code, "msg", msg, "data", data);
    }

    private static Map<String, Object> ok(String msg, Object data) {
        return reply(0, msg, data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return reply(code, msg, null);
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.getOrDefault(key, List.of());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.get(key);
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }
}

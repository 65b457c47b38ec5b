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
    /** Counters the app reports: template uses (shown as play_num), detail views, tool taps, tool saves. */
    private final Map<String, Integer> templateUse = new HashMap<>();
    private final Map<String, Integer> templateViews = new HashMap<>();
    private final Map<String, Integer> toolTaps = new HashMap<>();
    private int toolSaves;
    private final Map<String, AiTask> aiTasks = new LinkedHashMap<>();
    private int nextUserId = 1001;
    private int nextWorkId = 5001;
    private int nextMessageId = 1;
    private int nextTaskId = 1;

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
            // A template without a type (a JSON one, opened by id or its theme) is listed nowhere else.
            List<Map<String, Object>> found = templates.stream()
                    .filter(t -> !str(t, "type").isEmpty() && str(t, "tmp_title").contains(q)).toList();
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
            List<Map<String, Object>> liked = keys.stream().map(this::template).filter(t -> !str(t, "type").isEmpty()).toList();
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
        route("POST", "/api/upload/appraisal", this::appraisal);
        route("POST", "/api/upload/upload_koutu", r -> imageTool(r, "koutu"));
        route("POST", "/api/upload/upload_repair", r -> imageTool(r, "repair"));

        // AI pictures: POST /api/ai/<api_url> (multipart "file", template_id, ref_url) starts a task, task_info polls it
        route("GET", "/api/ai/task_info", r -> {
            AiTask t = aiTasks.get(r.get("taskId"));
            if (t == null) return fail(1, "任务不存在");
            return ok("ok", t.poll());
        });
        route("POST", "/api/ai/*", this::aiTask);

        // counters the app reports without reading the reply
        route("GET", "/api/templates/set_tmp_click", r -> count(r, templateUse));
        route("GET", "/api/templates/set_tmp_details", r -> count(r, templateViews));

        // home tools, their sample pictures, banners
        route("GET", "/api/tool/get_tool", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> t : list(catalog, "tools")) {
                String code = str(t, "tool_code");
                list.add(typeJson(m("id", code, "tool_code", code, "tool_name", str(t, "tool_name"),
                        "tool_thumb", url("tools/" + code + ".png"), "status", str(t, "status"))));
            }
            return ok("ok", list);
        });
        route("GET", "/api/tool/tool_click", r -> {
            String code = r.get("tool_code");
            if (list(catalog, "tools").stream().noneMatch(t -> code.equals(t.get("tool_code")))) return fail(1, "工具不存在");
            toolTaps.merge(code, 1, Integer::sum);
            return ok("ok", m("tool_code", code, "num", toolTaps.get(code)));
        });
        route("GET", "/api/tool/get_tool_photos", r -> {
            String type = r.get("type");
            List<Map<String, Object>> photos = list(map(catalog, "toolPhotos"), type);
            if (photos.isEmpty()) return fail(1, "没有示例图片");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> x : photos) {
                list.add(typeJson(m("id", str(x, "id"), "type_name", str(x, "type_name"),
                        "url", url("tools/" + type + "/" + x.get("id") + ".jpg"), "label", type)));
            }
            return ok("ok", list);
        });
        route("GET", "/api/tool/clear_button", r -> {
            toolSaves++;
            return ok("ok", m("num", toolSaves));
        });
        route("GET", "/api/common/advertising", r -> {
            String type = r.get("type");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> b : list(catalog, "banners")) {
                if (!type.equals(str(b, "type"))) continue;
                list.add(typeJson(m("id", str(b, "id"), "topic_title", str(b, "title"),
                        "topic_image", url("banners/" + b.get("id") + ".jpg"), "label", "banner", "value", str(b, "id"),
                        "version_number", str(b, "version_number"), "android_ad_id", str(b, "android_ad_id"))));
            }
            return ok("ok", list);
        });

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
                "template_id", t.get("template_id"), "play_num", templateUse.getOrDefault(str(t, "template_id"), 0), "materials_url", detail.get("materials_url"));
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
                    "topic_desc", str(t, "topic_desc"), "topic_image", image, "label", str(t, "type_name"), "value", id));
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
     * Stores each photo (or any other file) and answers one entry per file, in the order sent. The
     * plain cut-out is the whole photo re-encoded as PNG (template photos get no segmentation here);
     * edge=edge (the app's video-effect pictures) cuts the background away (cutOut) and draws a
     * white outline round what is left; is_ai=yes answers a stylised copy (stylise; ai_depict and
     * photo_map are only logged). Files that are not images, and edge pictures with nothing left
     * after the cut, get no cut-out URLs (the app reads that as "no person found").
     */
    private Map<String, Object> uploadPhotos(Req r) throws IOException {
        if (r.files.isEmpty()) return fail(1, "请选择要上传的文件");
        boolean ai = "yes".equals(r.get("is_ai"));
        boolean edge = "edge".equals(r.get("edge"));
        if (ai) log("AI photos for " + r.get("template_id") + ": ai_depict=" + r.get("ai_depict") + " photo_map=" + r.get("photo_map"));
        List<Object> list = new ArrayList<>();
        for (Part p : r.files) {
            Stored s = store("uploads", p);
            String cut = "";
            BufferedImage img = ImageIO.read(s.file.toFile());
            if (img != null) {
                BufferedImage out = ai ? stylise(img) : edge ? cutOut(img) : argb(img);
                if (out != null) cut = derived(s, "_cut.png", edge ? outline(out) : out);
            }
            list.add(photoJson(s.url, cut, cut.isEmpty() ? "" : s.url, img == null ? "" : s.url));
        }
        return ok("上传成功", list);
    }

    /**
     * Content check of photos or video frames: one entry per file, state 0 (passed) or 1 with the
     * reason in msg. The stand-in has no content moderation, so it refuses only what it can judge:
     * files that are not images and images too small to judge. key is echoed in every entry.
     */
    private Map<String, Object> appraisal(Req r) throws IOException {
        if (r.files.isEmpty()) return fail(1, "请选择要上传的文件");
        List<Object> list = new ArrayList<>();
        for (Part p : r.files) {
            Stored s = store("appraisal", p);
            BufferedImage img = ImageIO.read(s.file.toFile());
            String why = img == null ? "无法识别" : Math.min(img.getWidth(), img.getHeight()) < 32 ? "分辨率过低" : "";
            Map<String, Object> d = photoJson(s.url, "", "", "");
            d.put("state", why.isEmpty() ? 0 : 1);
            d.put("msg", why);
            d.put("key", r.get("key"));
            list.add(d);
        }
        return ok("审核完成", list);
    }

    /**
     * The home tools that take one photo: "koutu" answers the cut-out (cutOut, PNG) in
     * koutu_cut_img_url, "repair" the restored photo (repair, JPEG) in convert_photo. An empty URL
     * means the photo could not be used.
     */
    private Map<String, Object> imageTool(Req r, String kind) throws IOException {
        if (r.files.isEmpty()) return fail(1, "请选择要上传的图片");
        List<Object> list = new ArrayList<>();
        for (Part p : r.files) {
            Stored s = store(kind, p);
            BufferedImage img = ImageIO.read(s.file.toFile());
            String cut = "";
            String convert = "";
            if (img != null && kind.equals("koutu")) {
                BufferedImage out = cutOut(img);
                if (out != null) cut = derived(s, "_cut.png", out);
            } else if (img != null) {
                convert = derived(s, "_repair.jpg", repair(img));
            }
            list.add(photoJson(s.url, cut, cut.isEmpty() ? "" : s.url, convert));
        }
        return ok("处理成功", list);
    }

    private static Map<String, Object> photoJson(String fileUrl, String cut, String share, String convert) {
        return m("file_url", fileUrl, "path", "", "koutu_cut_img_url", cut, "koutu_share_img_url", share,
                "koulian_cut_img_url", cut, "koulian_share_img_url", share, "state", 0, "msg", "", "key", "",
                "convert_photo", convert);
    }

    /** Writes a picture made from a stored upload beside it and answers its URL. */
    private String derived(Stored s, String suffix, BufferedImage img) throws IOException {
        Path f = s.file.resolveSibling(s.file.getFileName() + suffix);
        ImageIO.write(img, suffix.endsWith(".png") ? "png" : "jpg", f.toFile());
        return url(filesDir.relativize(f).toString());
    }

    // ---------------------------------------------------------------- AI tasks

    /**
     * One AI picture task. It finishes on its second poll (the first answers "running", half done);
     * its picture is the uploaded photo. An upload that is not an image fails.
     */
    private static final class AiTask {
        final String id;
        final String api;
        final String templateId;
        final String refUrl;
        final String image;
        final boolean usable;
        int polls;

        AiTask(String id, String api, String templateId, String refUrl, String image, boolean usable) {
            this.id = id;
            this.api = api;
            this.templateId = templateId;
            this.refUrl = refUrl;
            this.image = image;
            this.usable = usable;
        }

        Map<String, Object> poll() {
            polls++;
            String status = polls < 2 ? "running" : usable ? "succeeded" : "failed";
            return m("taskId", id, "status", status, "images", status.equals("succeeded") ? image : "",
                    "lastQueueRemaining", 0, "progress", polls < 2 ? 0.5 : 1.0);
        }
    }

    /** POST /api/ai/<api_url>: stores the photo ("file") and answers the new task's id as data. */
    private Map<String, Object> aiTask(Req r) throws IOException {
        String api = r.path.substring("/api/ai/".length());
        if (!api.matches("[A-Za-z0-9_]+")) return fail(1, "不支持的任务");
        Part p = r.file("file");
        if (p == null) return fail(1, "请选择要上传的图片");
        Stored s = store("ai", p);
        boolean usable = ImageIO.read(s.file.toFile()) != null;
        String id = "task" + nextTaskId++;
        aiTasks.put(id, new AiTask(id, api, r.get("template_id"), r.get("ref_url"), s.url, usable));
        log("AI task " + id + " " + api + " template=" + r.get("template_id") + " ref_url=" + r.get("ref_url"));
        return ok("任务已提交", id);
    }

    // ---------------------------------------------------------------- counters, tools

    /** Counts one use of the template named by template_id (its id or template_id). */
    private Map<String, Object> count(Req r, Map<String, Integer> counter) {
        Map<String, Object> t = template(r.get("template_id"));
        if (t == null) return fail(1, "模板不存在");
        String key = str(t, "template_id");
        counter.merge(key, 1, Integer::sum);
        return ok("ok", m("template_id", key, "num", counter.get(key)));
    }

    /** A TypeData entry: every key the app's class has, then the given values. */
    private static Map<String, Object> typeJson(Map<String, Object> values) {
        Map<String, Object> d = m("type_name", "", "id", "", "topic_title", "", "topic_desc", "", "topic_image", "",
                "label", "", "value", "", "url", "", "status", "", "tool_code", "", "tool_name", "", "tool_thumb", "",
                "version_number", "", "android_ad_id", "");
        d.putAll(values);
        return d;
    }

    // ---------------------------------------------------------------- picture processing

    private static BufferedImage argb(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * The stand-in's background removal: the pixels joined to the picture's border whose colour is
     * close to the border's mean colour become transparent. A picture that already has transparent
     * pixels keeps its own alpha. Null when less than 1% of the picture is left.
     */
    private static BufferedImage cutOut(BufferedImage img) {
        BufferedImage out = argb(img);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] px = out.getRGB(0, 0, w, h, null, 0, w);
        boolean hasAlpha = false;
        for (int c : px) {
            if ((c >>> 24) < 128) {
                hasAlpha = true;
                break;
            }
        }
        if (!hasAlpha) {
            long sr = 0, sg = 0, sb = 0, n = 0;
            for (int k = 0; k < px.length; k++) {
                int x = k % w, y = k / w;
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    sr += (px[k] >> 16) & 255;
                    sg += (px[k] >> 8) & 255;
                    sb += px[k] & 255;
                    n++;
                }
            }
            int mr = (int) (sr / n), mg = (int) (sg / n), mb = (int) (sb / n);
            boolean[] seen = new boolean[px.length];
            int[] stack = new int[px.length];
            int sp = 0;
            for (int k = 0; k < px.length; k++) {
                int x = k % w, y = k / w;
                if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && near(px[k], mr, mg, mb)) {
                    seen[k] = true;
                    stack[sp++] = k;
                }
            }
            while (sp > 0) {
                int k = stack[--sp];
                px[k] &= 0x00FFFFFF;
                int x = k % w, y = k / w;
                int[] next = {x > 0 ? k - 1 : -1, x < w - 1 ? k + 1 : -1, y > 0 ? k - w : -1, y < h - 1 ? k + w : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && near(px[q], mr, mg, mb)) {
                        seen[q] = true;
                        stack[sp++] = q;
                    }
                }
            }
        }
        int kept = 0;
        for (int c : px) if ((c >>> 24) >= 128) kept++;
        if (kept < px.length / 100) return null;
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    private static boolean near(int c, int r, int g, int b) {
        int dr = ((c >> 16) & 255) - r, dg = ((c >> 8) & 255) - g, db = (c & 255) - b;
        return dr * dr + dg * dg + db * db <= 60 * 60;
    }

    /** A white outline, about 1% of the shorter side wide, round the opaque part of a cut-out. */
    private static BufferedImage outline(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int r = Math.max(2, Math.min(w, h) / 100);
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        // Square dilation of the opaque mask, as a horizontal then a vertical sliding window.
        int[] across = new int[px.length];
        for (int y = 0; y < h; y++) {
            int[] sum = new int[w + 1];
            for (int x = 0; x < w; x++) sum[x + 1] = sum[x] + ((px[y * w + x] >>> 24) >= 128 ? 1 : 0);
            for (int x = 0; x < w; x++) across[y * w + x] = sum[Math.min(w, x + r + 1)] - sum[Math.max(0, x - r)];
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] res = px.clone();
        for (int x = 0; x < w; x++) {
            int[] sum = new int[h + 1];
            for (int y = 0; y < h; y++) sum[y + 1] = sum[y] + (across[y * w + x] > 0 ? 1 : 0);
            for (int y = 0; y < h; y++) {
                int k = y * w + x;
                boolean grown = sum[Math.min(h, y + r + 1)] - sum[Math.max(0, y - r)] > 0;
                if (grown && (px[k] >>> 24) < 128) res[k] = 0xFFFFFFFF;
            }
        }
        out.setRGB(0, 0, w, h, res, 0, w);
        return out;
    }

    /** Old-photo restoration of the stand-in: each colour channel stretched between its 0.5% and 99.5% points. */
    private static BufferedImage repair(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        int[][] hist = new int[3][256];
        for (int c : px) {
            hist[0][(c >> 16) & 255]++;
            hist[1][(c >> 8) & 255]++;
            hist[2][c & 255]++;
        }
        int[][] map = new int[3][256];
        for (int ch = 0; ch < 3; ch++) {
            int lo = 0, hi = 255, acc = 0;
            int cut = px.length / 200;
            while (lo < 255 && acc + hist[ch][lo] <= cut) acc += hist[ch][lo++];
            acc = 0;
            while (hi > 0 && acc + hist[ch][hi] <= cut) acc += hist[ch][hi--];
            for (int v = 0; v < 256; v++) {
                map[ch][v] = hi <= lo ? v : Math.max(0, Math.min(255, (v - lo) * 255 / (hi - lo)));
            }
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int k = 0; k < px.length; k++) {
            int c = px[k];
            px[k] = map[0][(c >> 16) & 255] << 16 | map[1][(c >> 8) & 255] << 8 | map[2][c & 255];
        }
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /** The stand-in's AI style: colours reduced to five levels a channel (a poster look), alpha kept. */
    private static BufferedImage stylise(BufferedImage img) {
        BufferedImage out = argb(img);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] px = out.getRGB(0, 0, w, h, null, 0, w);
        for (int k = 0; k < px.length; k++) {
            int c = px[k];
            int r = Math.round(((c >> 16) & 255) / 63.75f) * 255 / 4;
            int g = Math.round(((c >> 8) & 255) / 63.75f) * 255 / 4;
            int b = Math.round((c & 255) / 63.75f) * 255 / 4;
            px[k] = (c & 0xFF000000) | r << 16 | g << 8 | b;
        }
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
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
        for (Map<String, Object> x : list(catalog, "tools")) {
            image(Files.createDirectories(filesDir.resolve("tools")).resolve(x.get("tool_code") + ".png"), 96, 96, n++);
        }
        for (Map.Entry<String, Object> e : map(catalog, "toolPhotos").entrySet()) {
            Path dir = Files.createDirectories(filesDir.resolve("tools/" + e.getKey()));
            for (Map<String, Object> x : list(map(catalog, "toolPhotos"), e.getKey())) {
                image(dir.resolve(x.get("id") + ".jpg"), 360, 480, n++);
            }
        }
        for (Map<String, Object> x : list(catalog, "banners")) {
            image(Files.createDirectories(filesDir.resolve("banners")).resolve(x.get("id") + ".jpg"), 690, 300, n++);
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
        final String path;

        Req(HttpExchange ex) throws IOException {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth == null ? "" : auth.trim();
            path = ex.getRequestURI().getPath();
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
            if (h == null && path.startsWith("/api/ai/") && path.indexOf('/', 8) < 0) h = routes.get(method + " /api/ai/*");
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

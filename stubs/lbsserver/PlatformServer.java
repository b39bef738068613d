// Stands in for the platform server ("LBSServer") the app talks to: the command channel
// .../LBSServer/http, the JSON channel .../LBSServer/jsonhttp, the update files under
// .../LBSServer/jsp/download/ and the help file /filefactory/issue/babyissue.xml. A JDK HttpServer
// on 127.0.0.1 holding accounts, watches, settings, fences, location reports and feedback, seeded
// from the class path resource /platform_seed.txt (stubs/data). Where the real server texts the
// watch it answers with the "#CT..." text the app forwards by SMS; pushes are not sent from here.
package lbsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer implements HttpHandler {

	static final String[] KEYS = {"key_num", "report_time", "sleep_time", "sos_number", "allow", "alarm", "alarm_sms"};
	static final String[] LABELS = {"SETNUM", "REPORT", "SLEEP", "SOS", "ALLOWCALL", "ALARM", "TRIGGER"};
	static final String SIGN = "[LBS]"; // the app texts a "#CT" reply up to its first '['

	static class Account {
		String login, pwd, email, current;
	}

	static class Watch {
		String num, state, ver, power, limits = "5,10,5,10,5";
		List<String> guardians = new ArrayList<String>();
		Map<String, String> set = new HashMap<String, String>();
		List<String[]> fences = new ArrayList<String[]>();   // id,name,baby,lon,lat,radius,status,condition,type,number,email
		List<String[]> reports = new ArrayList<String[]>();  // time,lat,lon,dwtype,battery,radius,location
		List<String[]> feedback = new ArrayList<String[]>(); // time,flag,content
		/**
		 * Each status poll answers SUCCESS as soon as the matching command has been received here,
		 * and WAITING before that, because no watch is present to confirm anything.
		 */
		Set<String> done = new HashSet<String>();             // commands received that a status poll asks for
	}

	private HttpServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Watch> watches = new LinkedHashMap<String, Watch>();
	private final List<String[]> help = new ArrayList<String[]>();
	private final List<String> received = new ArrayList<String>();
	private String appVersion = "V1.0", appHint = "", verifyCode = "";
	private int fenceSeq = 0;

	public static PlatformServer start() throws IOException {
		PlatformServer s = new PlatformServer();
		s.load(PlatformServer.class.getResourceAsStream("/platform_seed.txt"));
		// Port 0 lets the OS pick a free port, so callers must read port() or commandUrl() after
		// start(), where a deployed server sits at one known address.
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public String host() {
		return "127.0.0.1";
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String commandUrl() {
		return "http://" + host() + ":" + port() + "/LBSServer/http";
	}

	public void stop() {
		server.stop(0);
	}

	/** Every request in arrival order: command lines, decoded JSON bodies, file paths. */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	/** Changes what appinfo.xml offers (version compared with the app's versionName, hint text). */
	public synchronized void setAppInfo(String version, String hint) {
		appVersion = version;
		appHint = hint;
	}

	/** Changes the limits a login reply gives for the watch: report,rest,allowNumber,alarm,fence. */
	public synchronized void setLimits(String watch, String limits) {
		watches.get(watch).limits = limits;
	}

	/** Empties the help file (no questions). */
	public synchronized void clearHelp() {
		help.clear();
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start().commandUrl());
	}

	// ---- seed ----

	private void load(InputStream in) throws IOException {
		long now = System.currentTimeMillis();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = r.readLine()) != null;) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			Watch w = f.length > 1 ? watches.get(f[1]) : null;
			if (f[0].equals("app")) { appVersion = f[1]; appHint = f[2]; }
			else if (f[0].equals("code")) verifyCode = f[1];
			else if (f[0].equals("help")) help.add(new String[] {f[1], f[2]});
			else if (f[0].equals("account")) addAccount(f[1], f[2], f[3]);
			else if (f[0].equals("watch")) {
				w = new Watch();
				w.num = f[1]; w.state = f[2]; w.ver = f[3]; w.power = f[4];
				w.guardians.addAll(Arrays.asList(f[5].split(",")));
				watches.put(w.num, w);
			}
			else if (f[0].equals("limits")) w.limits = f[2];
			else if (f[0].equals("set")) w.set.put(f[2], f[3]);
			else if (f[0].equals("fence")) {
				w.fences.add(new String[] {f[2], f[3], w.num, f[5], f[4], f[6], f[7], f[8], f[9], f[10], f[11]});
				fenceSeq = Math.max(fenceSeq, Integer.parseInt(f[2]));
			}
			else if (f[0].equals("report")) w.reports.add(new String[] {when(f[2], now), f[3], f[4], f[5], f[6], f[7], f[8]});
			else if (f[0].equals("feedback")) w.feedback.add(new String[] {when(f[2], now), f[3], f[4]});
		}
		r.close();
		for (Watch w : watches.values()) {
			Collections.sort(w.reports, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return a[0].compareTo(b[0]);
				}
			});
		}
	}

	/** "-90m" = 90 minutes before now; "-1/08:00:00" = yesterday at 08:00:00. */
	private static String when(String s, long now) {
		if (s.endsWith("m")) return time(now - Long.parseLong(s.substring(0, s.length() - 1).replace("-", "")) * 60000L);
		String[] p = s.split("/");
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(now + Long.parseLong(p[0]) * 86400000L)) + " " + p[1];
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private Account addAccount(String login, String pwd, String email) {
		Account a = new Account();
		a.login = login; a.pwd = pwd; a.email = email;
		accounts.put(login, a);
		return a;
	}

	/** A number that becomes a guardian without an account gets one; its password is the number's last 6 digits. */
	private void ensureAccount(String num) {
		if (!accounts.containsKey(num)) addAccount(num, num.substring(Math.max(0, num.length() - 6)), "null");
	}

	// ---- HTTP ----

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) bos.write(buf, 0, n);
		String body = new String(bos.toByteArray(), "UTF-8").trim();
		String type = "text/plain; charset=UTF-8";
		byte[] out;
		int code = 200;
		synchronized (this) {
			if (path.endsWith("/LBSServer/http")) {
				received.add(body);
				out = command(body).getBytes("UTF-8");
			} else if (path.endsWith("/LBSServer/jsonhttp")) {
				String json = URLDecoder.decode(body, "UTF-8");
				received.add(json);
				out = json(json).getBytes("UTF-8");
				type = "application/json; charset=UTF-8";
			} else {
				received.add(path);
				type = "text/xml; charset=UTF-8";
				if (path.endsWith("/LBSServer/jsp/download/appinfo.xml")) {
					out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><appinfo><apk_baby_hiflyway>" + xml(appVersion)
							+ "</apk_baby_hiflyway><hint>" + xml(appHint) + "</hint></appinfo>").getBytes("UTF-8");
				} else if (path.endsWith("/filefactory/issue/babyissue.xml")) {
					StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><issues>");
					for (String[] qa : help) sb.append("<QA><q>").append(xml(qa[0])).append("</q><a>").append(xml(qa[1])).append("</a></QA>");
					out = sb.append("</issues>").toString().getBytes("UTF-8");
				} else if (path.endsWith("/LBSServer/jsp/download/babyhiflyway.apk")) {
					type = "application/vnd.android.package-archive";
					out = new byte[22]; // an empty zip: end-of-central-directory record only
					out[0] = 0x50; out[1] = 0x4b; out[2] = 5; out[3] = 6;
				} else {
					code = 404;
					out = "Not Found".getBytes("UTF-8");
				}
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- command channel ----

	private String command(String body) {
		int semi = body.indexOf(';');
		String[] f = (semi < 0 ? body : body.substring(0, semi)).split(",", -1);
		String tail = semi < 0 ? "" : body.substring(semi + 1);
		if (!f[0].startsWith("HFWAPK--")) return "Command Format Error";
		String c = f[0].substring(8);
		try {
			if (c.equals("LOGIN")) return login(f[1], f[2], f[3], "HFWAPK-LOGINSUCCESS", "User Unreg", "Password Error");
			if (c.equals("REQSYNC")) return login(f[1], f[2], f[3], "HFWAPK--REQSYNC", "FAIL:用户未注册", "FAIL:密码错误");
			if (c.equals("REGISTER")) return register(f[2], f[3]);
			if (c.equals("FORGETPASSWORD")) return f.length != 6 ? "Command Format Error" : forget(f[1], f[2], f[3], f[4], f[5]);
			if (c.equals("MODIFYPASSWORD")) {
				Account a = accounts.get(f[4]);
				if (a == null) return "FAIL:用户未注册";
				if (!a.pwd.equals(f[5])) return "FAIL:原密码错误";
				a.pwd = f[6];
				return "SUCCESS";
			}
			Watch w = watches.get(f[1]);
			if (c.equals("GETTERMINALVER")) {
				if (w == null) return "User Unreg";
				int dot = w.ver.indexOf('.');
				return "HFWAPK--GETTERMINALVER," + (dot < 0 ? w.ver : w.ver.substring(0, dot)) + "," + w.ver;
			}
			if (c.equals("SYNCHRONIZATION")) return sync(w, f[2], f[3]);
			if (c.equals("LOGREGISTER")) {
				w = watches.get(f[6]);
				if (w == null) return "User Unreg";
				w.state = "1"; // the watch answered the RG text
				w.done.add("ACT");
				return "SUCCESS";
			}
			if (c.equals("USERFEEDBACK")) {
				if (w == null) return "User Unreg";
				w.feedback.add(new String[] {time(System.currentTimeMillis()), "0", tail});
				return "SUCCESS";
			}
			if (c.equals("GETACTIVATION")) return poll(c, w, "ACT");
			if (c.equals("GETMONITOR")) return poll(c, w, "MONITOR");
			if (c.equals("GETCALL")) return poll(c, w, "CALL");
			if (c.equals("GETXM")) return poll(c, w, "XM");
			if (c.equals("GETSYNCSTATUS")) return poll(c, watches.get(f[4]), "SYNC");
			if (c.equals("GETNEWSETTINGSTATUS")) return poll(c, watches.get(f[4]), "SETTING");
			if (c.equals("ADDGUARDIAN") || c.equals("DELGUARDIAN")) return guardian(c, watches.get(f[4]), f[5], f[6]);
			if (c.equals("NEWSETTING")) return newSetting(watches.get(f[4]), f[5], tail.split(";", -1));
			String err = auth(w, f[2]);
			if (err != null) return err;
			if (c.equals("DWRECORD")) return record(w, f[3], f[4]);
			if (c.equals("FENCE")) {
				if (w.fences.size() >= Integer.parseInt(w.limits.split(",")[4])) return "FAIL:围栏数量已达上限";
				String id = String.valueOf(++fenceSeq);
				w.fences.add(new String[] {id, f[3], w.num, f[5], f[4], f[6], f[7], f[8], f[9], f[10], f[11]});
				return id;
			}
			if (c.equals("EDITFENCE") || c.equals("DELFENCE")) {
				for (String[] fe : w.fences) {
					if (!fe[0].equals(f[3])) continue;
					if (c.equals("DELFENCE")) w.fences.remove(fe);
					else { fe[1] = f[4]; fe[5] = f[5]; fe[6] = f[6]; fe[7] = f[7]; fe[8] = f[8]; fe[9] = f[9]; fe[10] = f[10]; }
					return "SUCCESS";
				}
				return "FAIL:围栏不存在";
			}
			// the rest reach the watch by SMS
			err = reach(w);
			if (err != null) return err;
			if (c.equals("DWSTART")) return locate(w);
			if (c.equals("MONITOR")) {
				w.done.add("MONITOR");
				return "#CTJT," + f[3] + "," + f[4] + "#" + SIGN;
			}
			if (c.equals("CALL")) {
				w.done.add("CALL");
				return "#CTCALL," + f[3] + "#" + SIGN;
			}
			if (c.equals("XM")) {
				w.set.put("xm", "#".equals(f[3]) ? "null" : f[3]);
				w.done.add("XM");
				return "#CTXM," + ("#".equals(f[3]) ? "0" : f[3]) + "#" + SIGN;
			}
		} catch (RuntimeException e) { // missing or malformed fields
			return "Command Format Error";
		}
		return "Command Format Error";
	}

	/** null when pwd is the password of one of the watch's guardians. */
	private String auth(Watch w, String pwd) {
		if (w == null) return "User Unreg";
		for (String g : w.guardians) {
			Account a = accounts.get(g);
			if (a != null && a.pwd.equals(pwd)) return null;
		}
		return "Password Error";
	}

	/** null when a text can reach the watch. */
	private static String reach(Watch w) {
		if ("3".equals(w.state)) return "FAIL:该号码已经停用";
		if ("0".equals(w.state)) return "FAIL:儿童机尚未激活";
		if ("off".equals(w.power)) return "TerminalPowerOff";
		return null;
	}

	private static String poll(String c, Watch w, String key) {
		if (w == null) return "User Unreg";
		return "HFWAPK--" + c + "," + (w.done.contains(key) ? "SUCCESS" : "WAITING");
	}

	private List<Watch> watchesOf(String login) {
		List<Watch> list = new ArrayList<Watch>();
		for (Watch w : watches.values()) if (w.guardians.contains(login)) list.add(w);
		return list;
	}

	private static String val(Watch w, String key) {
		String v = w.set.get(key);
		return v == null || v.length() == 0 ? "null" : v;
	}

	/** LOGIN and REQSYNC: the account's data for the selected (else last selected active, else first) watch. */
	private String login(String num, String pwd, String select, String head, String unreg, String badPwd) {
		Account a = accounts.get(num);
		if (a == null) return unreg;
		if (!a.pwd.equals(pwd)) return badPwd;
		List<Watch> ws = watchesOf(num);
		if (ws.isEmpty()) return unreg;
		Watch cur = ws.contains(watches.get(a.current)) ? watches.get(a.current) : ws.get(0);
		if (select.length() > 0) {
			cur = watches.get(select);
			if (!ws.contains(cur)) return unreg;
			if ("1".equals(cur.state)) a.current = select; // a later login without selection gets it again
		}
		StringBuilder sb = new StringBuilder(head).append(";TERMINAL:").append(cur.state).append(",").append(cur.limits).append(";Master");
		for (String g : cur.guardians) sb.append(":").append(g).append(",").append(accounts.containsKey(g) ? accounts.get(g).email : "null");
		sb.append(";TUSER:").append(cur.num).append(",").append(cur.state);
		for (Watch w : ws) if (w != cur) sb.append(":").append(w.num).append(",").append(w.state);
		for (int i = 0; i < KEYS.length; i++) sb.append(";").append(LABELS[i]).append(":").append(val(cur, KEYS[i]));
		sb.append(";XM:").append(val(cur, "xm")).append(";FENCE");
		if (cur.fences.isEmpty()) sb.append(":null");
		for (String[] fe : cur.fences) {
			StringBuilder one = new StringBuilder();
			for (String s : fe) one.append(one.length() == 0 ? "" : ",").append(s.replace(':', '/'));
			sb.append(":").append(one);
		}
		return sb.toString();
	}

	private String register(String term, String master) {
		if (term.length() == 0 || master.length() == 0) return "Command Format Error";
		if (watches.containsKey(term)) return "FAIL:该儿童机号码已注册";
		ensureAccount(master);
		Watch w = new Watch();
		w.num = term; w.state = "0"; w.ver = "V1_6085.S022"; w.power = "on";
		w.guardians.add(master);
		w.set.put("key_num", master + ",,,,");
		w.set.put("report_time", "*/*0");
		w.set.put("sos_number", master);
		w.set.put("allow", "*");
		w.set.put("alarm_sms", "C000" + master);
		watches.put(term, w);
		return "SUCCESS";
	}

	private String forget(String term, String sup, String code, String pwd, String isTerminal) {
		if (term.length() == 0 || sup.length() == 0 || code.length() == 0 || pwd.length() == 0) return "Command Format Error";
		Watch w = watches.get(term);
		if (w == null) return "Terminal Error";
		if (!sup.equals(w.guardians.get(0))) return "Monitor Error";
		if (!code.equals(verifyCode)) return "Code Error";
		if (!pwd.matches("[0-9A-Za-z]{6,16}")) return "Password Error"; // 6-16 letters or digits
		Account a = accounts.get("1".equals(isTerminal) || "true".equalsIgnoreCase(isTerminal) ? term : sup);
		if (a == null) return "User Unreg";
		a.pwd = pwd;
		return "SUCCESS";
	}

	private String sync(Watch w, String master, String kind) {
		if (w == null) return "User Unreg";
		if (!master.equals(w.guardians.get(0))) return "FAIL:主监护人号码不对";
		if (kind.equals("act")) {
			if ("3".equals(w.state)) return "FAIL:该号码已经停用";
			if ("off".equals(w.power)) return "TerminalPowerOff";
			w.state = "1"; // the watch takes the activation text
			w.done.add("ACT");
			return "#CTACT," + master + "#" + SIGN;
		}
		if (!kind.equals("sync")) return "Command Format Error";
		String err = reach(w);
		if (err != null) return err;
		w.done.add("SYNC");
		return "#CTSYNC," + master + "#" + SIGN;
	}

	private String newSetting(Watch w, String pwd, String[] v) {
		String err = auth(w, pwd);
		if (err == null) err = reach(w);
		if (err != null) return err;
		if (v.length < KEYS.length) return "Command Format Error";
		for (int i = 0; i < KEYS.length; i++) w.set.put(KEYS[i], v[i].length() == 0 ? "null" : v[i]);
		String main = v[0].split(",")[0];
		if (main.length() > 0 && !"null".equals(main) && !main.equals(w.guardians.get(0))) { // key 1 is the main guardian
			w.guardians.remove(main);
			w.guardians.add(0, main);
			ensureAccount(main);
		}
		w.done.add("SETTING");
		return "#CTSET," + w.num + "#" + SIGN;
	}

	private String guardian(String c, Watch w, String main, String num) {
		if (w == null) return "FAIL:儿童机未注册";
		if (!main.equals(w.guardians.get(0))) return "FAIL:当前不是主监护人";
		if (c.equals("ADDGUARDIAN")) {
			if (w.guardians.contains(num)) return "FAIL:该号码已是监护人";
			w.guardians.add(num);
			ensureAccount(num);
		} else {
			if (num.equals(main) || !w.guardians.remove(num)) return "FAIL:该号码不是副监护人";
		}
		return "SUCCESS";
	}

	/** DWSTART: the watch answers with a fresh report timed just after the command (the app wants a later time). */
	private String locate(Watch w) {
		String[] last = w.reports.isEmpty() ? new String[] {"", "39.915378", "116.404844", "0", "80", "10", "北京市东城区"}
				: w.reports.get(w.reports.size() - 1);
		// The fix is made up rather than coming from the watch: it shifts by (report count mod 5 −
		// 2) × 0.0004 degrees. With no reports, d = −0.0008, which gives 39.914578, 116.405644.
		double d = (w.reports.size() % 5 - 2) * 0.0004;
		w.reports.add(new String[] {time(System.currentTimeMillis() + 1000), String.format(Locale.US, "%.6f", Double.parseDouble(last[1]) + d),
				String.format(Locale.US, "%.6f", Double.parseDouble(last[2]) - d), "0", last[4], "10", last[6]});
		return "#CTDW," + w.num + "#" + SIGN;
	}

	private String record(Watch w, String from, String to) {
		StringBuilder sb = new StringBuilder("HFWAPK--DWRECORD");
		for (int i = w.reports.size() - 1; i >= 0; i--) { // newest first
			String[] r = w.reports.get(i);
			if (r[0].compareTo(from) >= 0 && r[0].compareTo(to) <= 0) sb.append("/").append(r[1]).append(",").append(r[2]).append(",").append(r[0]);
		}
		return sb.toString();
	}

	// ---- JSON channel ----

	private static String get(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : "";
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "") + "\"";
	}

	private String json(String json) {
		String cmd = get(json, "command");
		Account a = accounts.get(get(json, "loginuser"));
		Watch w = watches.get(get(json, "terminalphonenum"));
		if (cmd.equals("GetGpsTrajectory")) {
			String cause = a == null ? "User UnReg" : !a.pwd.equals(get(json, "loginpwd")) ? "Password Error"
					: w == null || !w.guardians.contains(a.login) ? "TerminalPhoneNum Invalid" : w.reports.isEmpty() ? "No Data" : null;
			if (cause != null) return "{\"status\":\"FAIL\",\"result\":\"0\",\"cause\":" + q(cause) + "}";
			String[] r = w.reports.get(w.reports.size() - 1);
			return "{\"status\":\"SUCCESS\",\"result\":\"1\",\"time\":" + q(r[0]) + ",\"lat\":" + q(r[1]) + ",\"lon\":" + q(r[2])
					+ ",\"dwtype\":" + q(r[3]) + ",\"battery\":" + q(r[4]) + ",\"radius\":" + q(r[5]) + ",\"location\":" + q(r[6]) + "}";
		}
		if (cmd.equals("QUERYFEEDBACK")) {
			if (a == null) return "{\"status\":\"Fail\",\"cause\":\"User UnReg\"}";
			if (w == null) return "{\"status\":\"Fail\",\"cause\":\"TerminalPhoneNum Invalid\"}";
			String from = get(json, "starttime"), to = get(json, "endtime");
			StringBuilder sb = new StringBuilder();
			for (String[] fb : w.feedback) {
				if (fb[0].compareTo(from) < 0 || fb[0].compareTo(to) > 0) continue;
				sb.append(sb.length() == 0 ? "[" : ",").append("{\"content\":").append(q(fb[2])).append(",\"flag\":").append(q(fb[1]))
						.append(",\"time\":").append(q(fb[0])).append("}");
			}
			// content is the JSON array as text (the app reads it with getString), or "" when there is none
			return "{\"status\":\"Success\",\"cause\":\"\",\"content\":" + q(sb.length() == 0 ? "" : sb.append("]").toString()) + "}";
		}
		return "{\"status\":\"Fail\",\"cause\":\"Command Invalid\"}";
	}
}

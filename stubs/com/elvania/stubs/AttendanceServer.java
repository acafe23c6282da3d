/*
 * Stand-in for the attendance server. The real server can't be had: this small working replacement
 * answers the app's AppRequestProcessor calls (see PROTOCOL.md) from its own state, kept in memory
 * and seeded from seed.properties. It was written from the app's callers only.
 */
package com.elvania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in attendance server on 127.0.0.1. Requests: POST .../AppRequestProcessor?_action=..&_subAction=..
 * with a form-encoded or multipart body. Replies: XML with <e> (error), <s name value/> (fields).
 */
public class AttendanceServer {

	/** Attendance whose times are further than this from the server clock is refused. */
	private static final long MAX_CLOCK_SKEW_MS = 5 * 60 * 1000L;

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();

	/** config.* of the seed: the facility part of every carrier config. */
	private final Map<String, String> config = new LinkedHashMap<String, String>();
	/** carrierId -> loginId, password (plain), phone, personId, name, config.* of this carrier. */
	private final Map<Integer, Map<String, String>> carriers = new TreeMap<Integer, Map<String, String>>();
	private final Map<Integer, String> points = new TreeMap<Integer, String>();
	private final Map<Integer, String[]> contacts = new TreeMap<Integer, String[]>();
	private final Map<Integer, Map<String, String>> announcements = new TreeMap<Integer, Map<String, String>>();
	/** phone digits -> the OTP last sent to it. */
	private final Map<String, String> otps = new HashMap<String, String>();
	/** carrierId -> commands waiting for its next device audit poll. */
	private final Map<Integer, List<String>> commands = new HashMap<Integer, List<String>>();
	/** kind -> stored records, in arrival order. See records(String). */
	private final Map<String, List<Map<String, String>>> records = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, byte[]> uploadedFiles = new HashMap<String, byte[]>();
	private int nextId = 1;

	private AttendanceServer() throws IOException {
		loadSeed();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the server on a free port of 127.0.0.1. */
	public static AttendanceServer start() throws IOException {
		AttendanceServer s = new AttendanceServer();
		s.server.start();
		System.out.println("[attendance server] listening at " + s.url());
		return s;
	}

	/** Runs the server until the process ends, e.g. to try it with curl. */
	public static void main(String[] args) throws IOException {
		start();
	}

	/** The server address the app stores (SERVER_URL_DATA); any path ending in AppRequestProcessor is answered. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The OTP last sent to this phone number, or null. */
	public synchronized String lastOtp(String phone) {
		return otps.get(digits(phone));
	}

	/**
	 * Queues a command ("k=v#k=v", e.g. "_subAction=s1120") for the carrier; it goes out in appPolRes of
	 * that carrier's next device audit poll (a1017/s003 with syncGCM=Y) and is then removed. A
	 * carrierAppQueueId is added when the command has none.
	 */
	public synchronized void queueCommand(int carrierId, String command) {
		if (!command.contains("carrierAppQueueId=")) {
			command = command + "#carrierAppQueueId=" + (nextId++);
		}
		List<String> list = commands.get(carrierId);
		if (list == null) {
			list = new ArrayList<String>();
			commands.put(carrierId, list);
		}
		list.add(command);
	}

	/**
	 * A copy of the records stored so far of one kind: activation, deactivation, appVersion,
	 * pushToken, person, emergency, announcementRead, audit, location, attendance, upload, leave,
	 * lastActive.
	 */
	public synchronized List<Map<String, String>> records(String kind) {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		if (records.containsKey(kind)) {
			for (Map<String, String> r : records.get(kind)) {
				copy.add(new LinkedHashMap<String, String>(r));
			}
		}
		return copy;
	}

	/** Changes a field of the facility config (config.* of the seed) that every carrier gets in a1002/s1001. */
	public synchronized void setConfig(String name, String value) {
		config.put(name, value);
	}

	/** Adds or changes a contact (code value of type PHONE) that a1002/s1124 and s1594 send. */
	public synchronized void setContact(int id, String name, String number) {
		contacts.put(id, new String[] {name, number});
	}

	/** Adds or changes a geofence point (value as point.* of the seed) that a1038/s1115 sends; null drops it. */
	public synchronized void setPoint(int id, String value) {
		if (value == null) {
			points.remove(id);
		} else {
			points.put(id, value);
		}
	}

	/** The bytes of the last file uploaded under this file name (a1016/s003), or null. */
	public synchronized byte[] uploadedFile(String fileName) {
		return uploadedFiles.get(fileName);
	}

	/** The one rule for passwords: the app sends AndroidAppUtil.getEncryptedPassword(plain). */
	static String encryptPassword(String plain) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- the calls

	/** An <e> answer: plain ASCII text. */
	private static class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refused(String message) {
			super(message);
		}
	}

	private synchronized Map<String, String> answer(Map<String, String> p, byte[] file) {
		String call = p.get("_action") + "/" + p.get("_subAction");
		switch (call) {
		case "a1002/s1587": return otp(p);
		case "a1002/s1483": return resendOtp(p);
		case "a1002/s1147": return userType(p);
		case "a1002/s1001": return activate(p);
		case "a1002/s1038": return deactivate(p);
		case "a1002/s1076": return checkCredentials(p);
		case "a1002/s1124": return codeValues(p);
		case "a1002/s1155": store("appVersion", p, carrier(p)); return row("status", "Y");
		case "a1002/s1631": return row("locAccuracy", config.get("locationAccuracy"));
		case "a1002/s1594": return contacts(p);
		case "a1002/s1609": return pushToken(p);
		case "a1011/s1677": return registerPerson(p);
		case "a1022/s1276": store("emergency", p, carrier(p)); return row("status", "Y");
		case "a1097/s006": return announcements(p);
		case "a1097/s004": return markAnnouncementsRead(p);
		case "a1017/s003": return deviceAudits(p);
		case "a1013/s003": return locations(p);
		case "a1038/s1115": return geofencePoints(p);
		case "a1038/s1108": return attendance(p, "ATTNDIN");
		case "a1038/s1107": return attendance(p, "ATTNDOUT");
		case "a1016/s003": return upload(p, file);
		case "a1011/s1678": return attendanceReport(p);
		case "a1011/s1679": return addLeave(p);
		case "a1011/s1680": return leaves(p);
		case "a1011/s1681": return lastActiveTime(p);
		default: throw new Refused("Unknown request " + call);
		}
	}

	/** a1002/s1587: a fresh OTP for a known phone; the console stands in for the SMS. */
	private Map<String, String> otp(Map<String, String> p) {
		String phone = digits(p.get("phNo"));
		Map<String, String> carrier = carrierByPhone(phone);
		String otp = String.format("%04d", random.nextInt(10000));
		otps.put(phone, otp);
		System.out.println("[attendance server] SMS to " + phone + ": OTP " + otp);
		Map<String, String> row = row("otp", otp);
		row.put("id", carrier.get("loginId"));
		row.put("pwd", carrier.get("password"));
		row.put("code", "Y");
		return row;
	}

	/**
	 * a1002/s1483: sends the OTP again. The app only gets status back and compares what is typed with
	 * the OTP it already holds (and sends here), so the same OTP is sent again, not a new one.
	 */
	private Map<String, String> resendOtp(Map<String, String> p) {
		String phone = digits(p.get("phNo"));
		carrierByPhone(phone);
		String otp = otps.get(phone);
		if (otp == null || !otp.equals(p.get("otp"))) {
			throw new Refused("No OTP was sent to this phone number");
		}
		System.out.println("[attendance server] SMS to " + phone + ": OTP " + otp);
		return row("status", "Y");
	}

	/** a1002/s1147 */
	private Map<String, String> userType(Map<String, String> p) {
		Map<String, String> carrier = login(p);
		Map<String, String> row = row("userType", "CAR");
		row.put("caLgnId", carrier.get("loginId"));
		row.put("caPwd", encryptPassword(carrier.get("password")));
		return row;
	}

	/** a1002/s1001: the carrier config of that carrier, and the activation recorded. */
	private Map<String, String> activate(Map<String, String> p) {
		Map<String, String> carrier = login(p);
		if (!"CAR".equals(p.get("userType"))) {
			throw new Refused("Login failed. Invalid login details.");
		}
		if (notBlank(p.get("appRegKey"))) {
			carrier.put("appRegKey", p.get("appRegKey"));
		}
		store("activation", p, carrier);

		Map<String, String> row = new LinkedHashMap<String, String>(config);
		for (Map.Entry<String, String> e : carrier.entrySet()) {
			if (e.getKey().startsWith("config.")) {
				row.put(e.getKey().substring(7), e.getValue());
			}
		}
		row.put("objectType", "CAR");
		row.put("userId", carrier.get("carrierId"));
		row.put("carrierId", carrier.get("carrierId"));
		row.put("carrierPersonId", carrier.get("personId"));
		row.put("carrierPhoneNo", carrier.get("phone"));
		row.put("linkedCarrierName", carrier.get("name"));
		row.put("appRegKey", carrier.containsKey("appRegKey") ? carrier.get("appRegKey") : "");
		row.put("fileProcessingUrl", url());
		row.put("serverUrl", url());
		return row;
	}

	/** a1002/s1038 */
	private Map<String, String> deactivate(Map<String, String> p) {
		store("deactivation", p, carrier(p));
		return row("ACTIVATION_STATUS_UPDATED", "true");
	}

	/** a1002/s1076 */
	private Map<String, String> checkCredentials(Map<String, String> p) {
		Map<String, String> carrier = carrierByLogin(p.get("loginId"));
		boolean ok = carrier != null && encryptPassword(carrier.get("password")).equals(p.get("password"));
		return row("status", ok ? "Y" : "N");
	}

	/** a1002/s1124: the contacts as code values TYPE,NAME,VALUE. */
	private Map<String, String> codeValues(Map<String, String> p) {
		carrier(p);
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (Map.Entry<Integer, String[]> c : contacts.entrySet()) {
			row.put(String.valueOf(c.getKey()), "PHONE," + c.getValue()[0] + "," + c.getValue()[1]);
		}
		return row;
	}

	/** a1002/s1594 */
	private Map<String, String> contacts(Map<String, String> p) {
		carrier(p);
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (Map.Entry<Integer, String[]> c : contacts.entrySet()) {
			row.put(String.valueOf(c.getKey()), c.getValue()[0] + "," + c.getValue()[1]);
		}
		return row;
	}

	/** a1002/s1609 */
	private Map<String, String> pushToken(Map<String, String> p) {
		Map<String, String> carrier = carrier(p);
		carrier.put("appRegKey", p.get("key"));
		store("pushToken", p, carrier);
		return row("status", "Y");
	}

	/** a1011/s1677: a new person, who can then log in by phone as a carrier. */
	private Map<String, String> registerPerson(Map<String, String> p) {
		String phone = digits(p.get("phoneNumber"));
		if (phone.isEmpty()) {
			throw new Refused("Phone number is required");
		}
		for (Map<String, String> c : carriers.values()) {
			if (phone.equals(c.get("phone"))) {
				throw new Refused("Phone number is already registered");
			}
		}
		int carrierId = 1;
		int personId = 1;
		for (Map<String, String> c : carriers.values()) {
			carrierId = Math.max(carrierId, Integer.parseInt(c.get("carrierId")) + 1);
			personId = Math.max(personId, Integer.parseInt(c.get("personId")) + 1);
		}
		Map<String, String> carrier = new LinkedHashMap<String, String>();
		carrier.put("carrierId", String.valueOf(carrierId));
		carrier.put("loginId", "CA" + carrierId);
		carrier.put("password", "CA" + carrierId);
		carrier.put("phone", phone);
		carrier.put("personId", String.valueOf(personId));
		carrier.put("name", (p.get("personFName") + " " + p.get("personLName")).trim());
		carriers.put(carrierId, carrier);
		store("person", p, carrier);
		return row("personId", String.valueOf(personId));
	}

	/** a1097/s006: announcements for that person created after uTime. */
	private Map<String, String> announcements(Map<String, String> p) {
		carrier(p);
		String personId = p.get("pId");
		long uTime = parseLong(p.get("uTime"));
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (Map.Entry<Integer, Map<String, String>> e : announcements.entrySet()) {
			Map<String, String> a = e.getValue();
			if (!forPerson(a, personId) || parseLong(a.get("createdTime")) <= uTime) {
				continue;
			}
			String ack = a.get("readBy").contains("," + personId + ",") ? "Y" : "N";
			row.put(String.valueOf(e.getKey()), a.get("type") + "~" + urlEncode(a.get("body")) + "~" + a.get("actionTime")
					+ "~" + ack + "~0~" + a.get("createdTime") + "~" + urlEncode(a.get("sender")) + "~" + urlEncode(a.get("subject")));
		}
		return row;
	}

	/** a1097/s004: every announcement of that person read. */
	private Map<String, String> markAnnouncementsRead(Map<String, String> p) {
		String personId = p.get("pId");
		for (Map<String, String> a : announcements.values()) {
			if (forPerson(a, personId) && !a.get("readBy").contains("," + personId + ",")) {
				a.put("readBy", a.get("readBy") + personId + ",");
			}
		}
		store("announcementRead", p, carrier(p));
		return row("status", "Y");
	}

	/** a1017/s003: stores the audits; the periodic poll (syncGCM=Y) takes the queued commands. */
	private Map<String, String> deviceAudits(Map<String, String> p) {
		for (String id : p.get("auditRecords").split(",")) {
			String[] v = p.get(id).split("#", -1);
			int n = v.length;
			Map<String, String> audit = new LinkedHashMap<String, String>();
			audit.put("carrierId", p.get("carrierId"));
			audit.put("auditId", id);
			audit.put("info", String.join("#", Arrays.copyOfRange(v, 0, n - 3)));
			audit.put("createdTime", v[n - 3]);
			audit.put("debugFlag", v[n - 2]);
			audit.put("auditType", v[n - 1]);
			add("audit", audit);
		}
		Map<String, String> row = new LinkedHashMap<String, String>();
		int carrierId = parseInt(p.get("carrierId"));
		if ("Y".equals(p.get("syncGCM")) && commands.containsKey(carrierId)) {
			row.put("appPolRes", String.join("~", commands.remove(carrierId)));
		}
		return row;
	}

	/** a1013/s003 */
	private Map<String, String> locations(Map<String, String> p) {
		for (String id : p.get("locRecords").split(",")) {
			String[] v = p.get(id).split("~", -1);
			Map<String, String> loc = new LinkedHashMap<String, String>();
			loc.put("carrierId", p.get("carrierId"));
			loc.put("locationId", id);
			loc.put("lng", v[0]);
			loc.put("lat", v[1]);
			loc.put("createdTime", v[2]);
			loc.put("speed", v[3]);
			loc.put("accuracy", v[4]);
			loc.put("provider", v[5]);
			loc.put("passive", v[6]);
			loc.put("satellites", v[7]);
			add("location", loc);
		}
		return new LinkedHashMap<String, String>();
	}

	/** a1038/s1115 */
	private Map<String, String> geofencePoints(Map<String, String> p) {
		carrier(p);
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (Map.Entry<Integer, String> e : points.entrySet()) {
			row.put(String.valueOf(e.getKey()), e.getValue());
		}
		return row;
	}

	/** a1038/s1108 (IN), s1107 (OUT): recorded; refused when the device clock can't be trusted. */
	private Map<String, String> attendance(Map<String, String> p, String type) {
		Map<String, String> carrier = carrier(p);
		long now = System.currentTimeMillis();
		long createdTime = parseLong(p.get("createdTime"));
		boolean rejected = createdTime > now + MAX_CLOCK_SKEW_MS
				|| (notBlank(p.get("appCurTime")) && Math.abs(parseLong(p.get("appCurTime")) - now) > MAX_CLOCK_SKEW_MS);
		String point = points.get(parseInt(p.get("pointId")));
		Map<String, String> rec = store("attendance", p, carrier);
		rec.put("type", type);
		rec.put("pointName", point == null ? "" : point.split("~", -1)[6]);
		rec.put("comment", urlDecode(p.get("comment")));
		rec.put("attRejected", rejected ? "Y" : "N");
		return row("attRejected", rejected ? "Y" : "N");
	}

	/** a1016/s003: the multipart fields and the CAPTURED_IMAGE file. */
	private Map<String, String> upload(Map<String, String> p, byte[] file) {
		if (file == null) {
			throw new Refused("No file received");
		}
		Map<String, String> rec = store("upload", p, carrier(p));
		rec.put("fileSize", String.valueOf(file.length));
		uploadedFiles.put(p.get("fileName"), file);
		return row("status", "Y");
	}

	/** a1011/s1678: the carrier's accepted attendance between fromTime and toTime. */
	private Map<String, String> attendanceReport(Map<String, String> p) {
		Map<String, String> carrier = carrier(p);
		long from = parseLong(p.get("fromTime"));
		long to = parseLong(p.get("toTime"));
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (Map<String, String> a : list("attendance")) {
			long t = parseLong(a.get("createdTime"));
			if (a.get("carrierId").equals(carrier.get("carrierId")) && "N".equals(a.get("attRejected")) && t >= from && t <= to) {
				row.put(a.get("id"), a.get("type") + "~" + a.get("pointId") + "~" + a.get("pointName") + "~" + t + "~" + a.get("comment"));
			}
		}
		return row;
	}

	/** a1011/s1679: one leave a day. */
	private Map<String, String> addLeave(Map<String, String> p) {
		Map<String, String> carrier = carrier(p);
		long date = parseLong(p.get("leaveDate"));
		for (Map<String, String> l : list("leave")) {
			if (l.get("carrierId").equals(carrier.get("carrierId")) && sameDay(parseLong(l.get("leaveDate")), date)) {
				throw new Refused("Leave is already added for this date");
			}
		}
		store("leave", p, carrier);
		return row("status", "Y");
	}

	/** a1011/s1680: the carrier's leaves dated between fromTime and toTime. */
	private Map<String, String> leaves(Map<String, String> p) {
		Map<String, String> carrier = carrier(p);
		long from = parseLong(p.get("fromTime"));
		long to = parseLong(p.get("toTime"));
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (Map<String, String> l : list("leave")) {
			long date = parseLong(l.get("leaveDate"));
			if (l.get("carrierId").equals(carrier.get("carrierId")) && date >= from && date <= to) {
				row.put(l.get("id"), date + "~" + parseInt(l.get("perLeave")) + "~" + orEmpty(l.get("comments")));
			}
		}
		return row;
	}

	/** a1011/s1681 */
	private Map<String, String> lastActiveTime(Map<String, String> p) {
		store("lastActive", p, carrier(p));
		return row("status", "Y");
	}

	// ---------------------------------------------------------------- state helpers

	/** Stores the request fields, the carrier's id, a record id and the server time as a record of that kind. */
	private Map<String, String> store(String kind, Map<String, String> p, Map<String, String> carrier) {
		Map<String, String> rec = new LinkedHashMap<String, String>(p);
		rec.remove("_action");
		rec.remove("_subAction");
		rec.put("carrierId", carrier.get("carrierId"));
		rec.put("id", String.valueOf(nextId++));
		rec.put("serverTime", String.valueOf(System.currentTimeMillis()));
		add(kind, rec);
		return rec;
	}

	private void add(String kind, Map<String, String> rec) {
		if (!records.containsKey(kind)) {
			records.put(kind, new ArrayList<Map<String, String>>());
		}
		records.get(kind).add(rec);
	}

	private List<Map<String, String>> list(String kind) {
		return records.containsKey(kind) ? records.get(kind) : new ArrayList<Map<String, String>>();
	}

	/** The carrier of a +CRO request (carrierId). */
	private Map<String, String> carrier(Map<String, String> p) {
		Map<String, String> carrier = carriers.get(parseInt(p.get("carrierId")));
		if (carrier == null) {
			throw new Refused("Unknown carrier");
		}
		return carrier;
	}

	/** The carrier whose loginId and encrypted password were sent. */
	private Map<String, String> login(Map<String, String> p) {
		Map<String, String> carrier = carrierByLogin(p.get("loginId"));
		if (carrier == null || !encryptPassword(carrier.get("password")).equals(p.get("password"))) {
			throw new Refused("Login failed. Invalid login details.");
		}
		return carrier;
	}

	private Map<String, String> carrierByLogin(String loginId) {
		for (Map<String, String> c : carriers.values()) {
			if (c.get("loginId").equalsIgnoreCase(String.valueOf(loginId))) {
				return c;
			}
		}
		return null;
	}

	private Map<String, String> carrierByPhone(String phone) {
		for (Map<String, String> c : carriers.values()) {
			if (!phone.isEmpty() && phone.equals(c.get("phone"))) {
				return c;
			}
		}
		throw new Refused("Phone number is not registered");
	}

	private static boolean forPerson(Map<String, String> announcement, String personId) {
		return "0".equals(announcement.get("personId")) || announcement.get("personId").equals(personId);
	}

	private static Map<String, String> row(String name, String value) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put(name, value);
		return row;
	}

	// ---------------------------------------------------------------- seed

	private void loadSeed() throws IOException {
		Properties seed = new Properties();
		InputStream in = AttendanceServer.class.getResourceAsStream("/seed.properties");
		if (in == null) {
			throw new IOException("seed.properties not on the class path");
		}
		try {
			seed.load(in);
		} finally {
			in.close();
		}
		long now = System.currentTimeMillis();
		for (String key : new TreeMap<Object, Object>(seed).keySet().toArray(new String[0])) {
			String value = seed.getProperty(key).trim();
			String[] k = key.split("\\.");
			if (k[0].equals("config")) {
				config.put(k[1], value.startsWith("now") ? String.valueOf(time(value, now)) : value);
			} else if (k[0].equals("carrier")) {
				int id = Integer.parseInt(k[1]);
				if (!carriers.containsKey(id)) {
					carriers.put(id, new LinkedHashMap<String, String>());
					carriers.get(id).put("carrierId", k[1]);
				}
				carriers.get(id).put(key.substring(k[0].length() + k[1].length() + 2), k[2].equals("phone") ? digits(value) : value);
			} else if (k[0].equals("point")) {
				points.put(Integer.parseInt(k[1]), value);
			} else if (k[0].equals("contact")) {
				contacts.put(Integer.parseInt(k[1]), value.split(",", 2));
			} else if (k[0].equals("announcement")) {
				String[] v = value.split("\\|", -1);
				Map<String, String> a = new LinkedHashMap<String, String>();
				a.put("type", v[0]);
				a.put("subject", v[1]);
				a.put("body", v[2]);
				a.put("sender", v[3]);
				a.put("createdTime", String.valueOf(time(v[4], now)));
				a.put("actionTime", String.valueOf(time(v[5], now)));
				a.put("personId", v[6]);
				a.put("readBy", ",");
				announcements.put(Integer.parseInt(k[1]), a);
			}
		}
	}

	/** "now", "now-1day", "now+365days", "now-2hours", "now+30mins" or plain epoch ms. */
	private static long time(String value, long now) {
		Matcher m = Pattern.compile("now(?:([+-])(\\d+)(day|hour|min)s?)?").matcher(value);
		if (!m.matches()) {
			return Long.parseLong(value);
		}
		if (m.group(1) == null) {
			return now;
		}
		long unit = m.group(3).equals("day") ? 86400000L : m.group(3).equals("hour") ? 3600000L : 60000L;
		return now + ("-".equals(m.group(1)) ? -1 : 1) * Long.parseLong(m.group(2)) * unit;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>");
		int status = 200;
		try {
			if (!exchange.getRequestURI().getPath().endsWith("AppRequestProcessor")) {
				status = 404;
				throw new Refused("Not found");
			}
			Map<String, String> p = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] file = null;
			if (contentType.toLowerCase().startsWith("multipart/form-data")) {
				file = parseMultipart(body, param(contentType, "boundary"), p);
			} else {
				// The app's UrlEncodedFormEntity encodes in ISO-8859-1 unless a charset is named.
				String charset = param(contentType, "charset");
				parseForm(new String(body, StandardCharsets.ISO_8859_1), Charset.forName(charset == null ? "ISO-8859-1" : charset), p);
			}
			for (Map.Entry<String, String> e : answer(p, file).entrySet()) {
				xml.append("<s name=\"").append(escape(e.getKey())).append("\" value=\"").append(escape(e.getValue())).append("\"/>");
			}
		} catch (Refused r) {
			xml.append("<e>").append(escape(r.getMessage())).append("</e>");
		} catch (RuntimeException e) {
			e.printStackTrace();
			xml.append("<e>Bad request</e>");
		}
		xml.append("</r>");
		byte[] out = xml.toString().getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void parseForm(String form, Charset charset, Map<String, String> p) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(name, charset.name()), URLDecoder.decode(value, charset.name()));
		}
	}

	/** Puts the fields into p and returns the bytes of the file part (null when none). */
	private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> p) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		byte[] file = null;
		int pos = s.indexOf(delimiter);
		while (pos >= 0 && !s.startsWith("--", pos + delimiter.length())) {
			int start = pos + delimiter.length();
			int end = s.indexOf("\r\n" + delimiter, start);
			if (end < 0) {
				break;
			}
			String part = s.substring(start, end);
			if (part.startsWith("\r\n")) {
				part = part.substring(2);
			}
			int headerEnd = part.indexOf("\r\n\r\n");
			String headers = part.substring(0, headerEnd);
			byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
			String name = param(headers, "name");
			String fileName = param(headers, "filename");
			if (fileName != null) {
				p.put(name, fileName);
				file = content;
			} else {
				p.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
		return file;
	}

	/** A header parameter such as boundary=x, charset=x or name="x"; null when absent. */
	private static String param(String header, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(header);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** XML text and attribute escaping; anything outside printable ASCII as a character reference. */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c < 32 || c > 126) sb.append("&#").append((int) c).append(';');
			else sb.append(c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- small text helpers

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	private static boolean notBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static boolean sameDay(long a, long b) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(a);
		Calendar cb = Calendar.getInstance();
		cb.setTimeInMillis(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app URL-encodes the attendance comment before the form encoding; text that isn't encoded stays. */
	private static String urlDecode(String s) {
		try {
			return s == null ? "" : URLDecoder.decode(s, "UTF-8");
		} catch (RuntimeException | UnsupportedEncodingException e) {
			return s;
		}
	}
}

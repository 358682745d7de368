// A replacement for the app's API server, for tests and the start: the in-memory store, seeded from
// seed.json beside this file, and one handler per REQ. Every answer is computed from the request and
// the store; requests that change state change the store. Seed keys starting with '_' are never sent.
package com.cybetia.card.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

final class ApiStore {
	static final class User { int id, sex; String name, pwd, rname, tel, birth, email, address, identy; }
	static final class Own { int id, uid, rid, level, fav; String num, start, end, remark = ""; }
	static final class UCoupon { int id, uid, cid, flag; String num, employDate = ""; }
	static final class Phys { int id, uid, rid, cid; String pnum, pname, remark, cnum = ""; }

	/** One request: REQ name, the decoded p object, the citycode and version query parameters. */
	static final class Req {
		final String name, city, version;
		final Map<String, Object> p;

		Req(String name, Map<String, Object> p, String city, String version) {
			this.name = name; this.p = p; this.city = city; this.version = version;
		}

		boolean has(String k) { return p.containsKey(k); }
		String s(String k) { return str(p.get(k)); }
		int i(String k) { return num(p.get(k)); }
	}

	private final Map<String, Object> seed;
	private final Map<String, Object> client;
	private final List<Map<String, Object>> cities, cards, coupons, events, banners, shops, pushes, msgs;
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final List<Own> owns = new ArrayList<>();
	private final List<UCoupon> ucoupons = new ArrayList<>();
	private final List<Phys> phys = new ArrayList<>();
	private final Map<String, Integer> claims = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> logs = new HashMap<>();
	private int seq = 100;

	@SuppressWarnings("unchecked")
	ApiStore(Map<String, Object> seed) {
		this.seed = seed;
		client = new LinkedHashMap<>((Map<String, Object>) seed.get("client"));
		cities = list(seed, "cities");
		cards = list(seed, "cards");
		coupons = list(seed, "coupons");
		events = list(seed, "events");
		banners = list(seed, "banners");
		shops = list(seed, "cloudShops");
		pushes = list(seed, "pushes");
		msgs = list(seed, "messages");
		for (Map<String, Object> m : list(seed, "users")) {
			User u = new User();
			u.id = num(m.get("id"));
			u.name = str(m.get("name")); u.pwd = str(m.get("pwd")); u.rname = str(m.get("rname")); u.tel = str(m.get("t"));
			u.birth = str(m.get("b")); u.sex = num(m.get("sex")); u.email = str(m.get("email"));
			u.address = str(m.get("address")); u.identy = str(m.get("identy"));
			users.put(u.id, u);
		}
		for (Map<String, Object> m : list(seed, "ownCards")) {
			Own o = newOwn(num(m.get("uid")), card(num(m.get("rid"))), str(m.get("start")));
			o.level = num(m.get("level"));
			o.fav = num(m.get("fav"));
		}
		for (Map<String, Object> m : list(seed, "userCoupons")) claim(num(m.get("uid")), coupon(num(m.get("cid"))));
	}

	/** Deep copy of a seed list, so a reset starts from the untouched seed. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> seed, String key) {
		List<Map<String, Object>> out = new ArrayList<>();
		Object v = seed.get(key);
		if (v != null) for (Object o : (List<Object>) v) out.add((Map<String, Object>) ApiServer.Json.parse(ApiServer.Json.write(o)));
		return out;
	}

	synchronized void setClientVersion(String version, boolean must) {
		client.put("version", version);
		client.put("must", must ? 1 : 0);
	}

	synchronized List<Map<String, Object>> log(String kind) {
		return new ArrayList<>(logs.getOrDefault(kind, new ArrayList<>()));
	}

	private void record(String kind, Object... kv) {
		logs.computeIfAbsent(kind, k -> new ArrayList<>()).add(map(kv));
	}

	/** Bytes of a served file named in the seed ("path" relative to the project, or inline "text"). */
	@SuppressWarnings("unchecked")
	byte[] file(String name) {
		Map<String, Object> files = (Map<String, Object>) seed.get("files");
		Map<String, Object> f = files == null ? null : (Map<String, Object>) files.get(name);
		if (f == null) return null;
		if (f.containsKey("text")) return str(f.get("text")).getBytes(StandardCharsets.UTF_8);
		File file = ApiServer.find(str(f.get("path")));
		try {
			return file == null ? null : Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	synchronized Map<String, Object> handle(String name, Map<String, Object> p, String city, String version) {
		Req r = new Req(name, p, city, version);
		switch (name) {
			case "S_Card_DataUpdate": return dataUpdate(r);
			case "S_Card_InitData": return initData(r);
			case "C_CouponsLM": return couponsLM(r);
			case "Card_CloudList": return cloudList(r);
			case "S_ActivityList": return activityList(r);
			case "S_Apply": return apply(r);
			case "CARD_LM": return cardLM(r);
			case "Card_CloudShop": return cloudShop(r);
			case "Card_FeedBack": return feedback(r);
			case "P_AndroidPush": return push(r);
			case "Card_SetupPhysicalCard": return physSetup(r);
			case "Card_UpPhysicalCard": return physUpdate(r);
			case "Card_DeleteBind": return physDelete(r);
			case "Card_CNBind": return physBind(r);
			case "Card_SolutionBind": return physUnbind(r);
			case "C_NewCouponEmploy": return couponEmploy(r);
			case "C_CouponsUserList": return couponsUserList(r);
			case "C_CouponGet": return couponGet(r);
			case "C_CouponsList": return couponsList(r);
			case "CARD_DETAIL": return cardDetail(r);
			case "COLLECT_ADD": return collectAdd(r);
			case "COLLECT_CANCEL": return collectCancel(r);
			case "CARD_USE": return cardUse(r);
			case "CARD_BATCHUSE": return cardBatchUse(r);
			case "CARD_ACTIVATION": return cardActivation(r);
			case "S_CouponsOrActivity": return couponsOrActivity(r);
			case "S_Card_Msg": return cardMsg(r);
			case "CARD_ACTIOVERNUM": return actOverNum(r);
			case "Card_ActivationVol": return activationVol(r);
			case "U_P_LOGIN": return login(r);
			case "U_P_REGISTER": return register(r);
			case "S_CARD_MSGTOTAL": return msgTotal(r);
			case "U_P_UPDATE": return userUpdate(r);
			case "USER_MODIFY": return userModify(r);
			case "USER_RETRIEVEPWD": return retrievePwd(r);
			case "CARD_UP": return cardUp(r);
			default: return res(0, 0, "codeMsg", "未知请求 " + name);
		}
	}

	// ---------------------------------------------------------------- catalogue and city content

	private Map<String, Object> initData(Req r) {
		int clientUpdate = compareVersions(str(client.get("version")), r.version) > 0 ? (num(client.get("must")) == 1 ? 1 : 0) : -1;
		List<Object> tips = new ArrayList<>();
		Object t = client.get("tips");
		if (t instanceof List) for (Object o : (List<?>) t) tips.add(map("T_TipContent", o));
		int listVersion = 0;
		List<Object> added = new ArrayList<>();
		for (Map<String, Object> c : cities) {
			int v = num(c.get("listVersion"));
			listVersion = Math.max(listVersion, v);
			if (v > r.i("CityVersion")) added.add(map("CityName", c.get("name")));
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> db = (Map<String, Object>) seed.get("db");
		boolean newDb = db != null && num(db.get("version")) > r.i("DBVersion");
		Map<String, Object> m = ok("ClientUpdate", clientUpdate, "NewVersion2", client.get("version"),
				"NewVersionUrl", client.get("url"), "Tips", tips, "DBUpdate", newDb ? 1 : 0);
		if (newDb) {
			m.put("NewDBVersion", num(db.get("version")));
			m.put("NewDBUrl", str(db.get("url")));
			m.put("NewNduokaImgUrl", str(db.get("imgUrl")));
		}
		m.put("CityVersion", listVersion);
		m.put("AddCityList", added);
		return m;
	}

	private Map<String, Object> dataUpdate(Req r) {
		Map<String, Object> city = city(r.city);
		if (city == null) return res(0, 0, "codeMsg", "未知城市");
		int v = r.i("CityContentVersion");
		List<Object> added = new ArrayList<>(), updated = new ArrayList<>();
		StringJoiner deleted = new StringJoiner(",");
		for (Map<String, Object> c : cardsOf(r.city, true)) {
			int a = num(c.get("_added")), ch = num(c.get("_changed")), d = num(c.get("_deleted"));
			if (d > 0) {
				if (d > v && a <= v) deleted.add(str(c.get("rid")));
			} else if (a > v) added.add(pub(c));
			else if (ch > v) updated.add(pub(c));
		}
		return ok("CityContentVersion", contentVersion(city), "AddedCardList", added, "UpdateCardList", updated,
				"DeleteCardList", deleted.toString());
	}

	private int contentVersion(Map<String, Object> city) {
		int v = num(city.get("contentVersion"));
		for (Map<String, Object> c : cardsOf(str(city.get("name")), true))
			v = Math.max(v, Math.max(num(c.get("_added")), Math.max(num(c.get("_changed")), num(c.get("_deleted")))));
		return v;
	}

	private Map<String, Object> cardLM(Req r) {
		List<Map<String, Object>> cs = cardsOf(city(r.city) == null ? null : r.city, false);
		int top = r.i("topnum") > 0 ? r.i("topnum") : Integer.MAX_VALUE;
		StringJoiner rec = new StringJoiner(","), recR = new StringJoiner(","), hot = new StringJoiner(","), hotR = new StringJoiner(",");
		StringJoiner nw = new StringJoiner(","), nwR = new StringJoiner(","), sort = new StringJoiner(","), cps = new StringJoiner(",");
		for (Map<String, Object> c : sorted(cs, "K_Recommend", top)) { rec.add(str(c.get("rid"))); recR.add(str(c.get("K_Recommend"))); }
		for (Map<String, Object> c : sorted(cs, "K_Hot", top)) { hot.add(str(c.get("rid"))); hotR.add(str(c.get("K_Hot"))); }
		for (Map<String, Object> c : sorted(cs, "_newest", top)) { nw.add(str(c.get("rid"))); nwR.add(str(c.get("_newDate"))); }
		for (Map<String, Object> c : sorted(cs, "K_Sort", Integer.MAX_VALUE)) sort.add(str(c.get("rid")));
		for (Map<String, Object> c : cs) if (couponType(num(c.get("rid"))) > 0) cps.add(str(c.get("rid")));
		return ok("list", listOf(map("RecommendList", rec.toString(), "RecommandReasonList", recR.toString(),
				"HOTList", hot.toString(), "HotReasonList", hotR.toString(), "NewList", nw.toString(), "NewReasonList", nwR.toString(),
				"sortList", sort.toString(), "Coupons", cps.toString())));
	}

	/** Cards with key > 0, ascending by that key, at most top of them. */
	private static List<Map<String, Object>> sorted(List<Map<String, Object>> cs, String key, int top) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : cs) if (num(c.get(key)) > 0) out.add(c);
		out.sort((a, b) -> num(a.get(key)) - num(b.get(key)));
		return out.size() > top ? out.subList(0, top) : out;
	}

	private Map<String, Object> cardUp(Req r) {
		StringJoiner up = new StringJoiner(",");
		for (String pair : r.s("upids").split("\\|")) {
			String[] rv = pair.split(",");
			if (rv.length < 2) continue;
			Map<String, Object> c = card(num(rv[0].trim()));
			if (c != null && num(c.get("_deleted")) == 0 && newer(str(c.get("k_versions")), rv[1].trim())) up.add(rv[0].trim());
		}
		return ok("uplist", up.toString());
	}

	private static boolean newer(String server, String client) {
		try {
			return Double.parseDouble(server) > Double.parseDouble(client);
		} catch (NumberFormatException e) {
			return !server.equals(client);
		}
	}

	private Map<String, Object> cardDetail(Req r) {
		record("browses", "uid", r.i("uid"), "rid", r.i("rid"));
		return ok();
	}

	private Map<String, Object> actOverNum(Req r) {
		Map<String, Object> c = liveCard(r.i("rid"));
		if (c == null) return res(0, -1, "codeMsg", "没有此会员卡");
		return ok("overnum", num(c.get("_actLeft")));
	}

	// ---------------------------------------------------------------- city content: coupons, shops, banners, push, events

	private Map<String, Object> couponsLM(Req r) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> c : cardsOf(r.city, false)) {
			int type = couponType(num(c.get("rid")));
			if (type > 0) l.add(map("rid", num(c.get("rid")), "status", type));
		}
		return l.isEmpty() ? res(1, 0, "codeMsg", "当前城市暂时没有优惠券") : ok("list", l);
	}

	/** Highest C_TYPE among the card's coupons still in their claim window; 0 if none. */
	private int couponType(int rid) {
		int t = 0;
		for (Map<String, Object> c : coupons)
			if (num(c.get("_rid")) == rid && !before(c.get("C_STARTTIME")) && !after(c.get("C_ENDTIME")))
				t = Math.max(t, num(c.get("C_TYPE")));
		return t;
	}

	private Map<String, Object> cloudList(Req r) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> s : shops) if (r.city.equals(s.get("_city"))) l.add(pub(s));
		return l.isEmpty() ? res(1, 0) : ok("list", l);
	}

	private Map<String, Object> cloudShop(Req r) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> s : shops)
			if (r.city.equals(s.get("_city")) && liveCard(num(s.get("_rid"))) != null) l.add(map("KID", num(s.get("_rid")), "URL", s.get("Url")));
		return l.isEmpty() ? res(1, 0) : ok("cslist", l);
	}

	private Map<String, Object> activityList(Req r) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> b : banners) if (r.city.equals(b.get("_city"))) l.add(pub(b));
		return res(1, l.isEmpty() ? 0 : 1, "total", l.size(), "list", l);
	}

	private Map<String, Object> push(Req r) {
		String city = r.s("sCityCode").isEmpty() ? r.city : r.s("sCityCode");
		for (Map<String, Object> p : pushes)
			if (city.equals(p.get("_city"))) {
				Map<String, Object> m = ok();
				m.putAll(pub(p));
				return m;
			}
		return res(1, 0);
	}

	private Map<String, Object> couponsOrActivity(Req r) {
		User u = null;
		if (!r.s("Passport").isEmpty()) {
			u = auth(r);
			if (u == null) return res(1, -10, "Flag", 0, "codeMsg", "用户验证失败");
		}
		if (r.i("t") == 0) {
			Map<String, Object> c = coupon(r.i("id"));
			return c == null ? res(1, 0, "Flag", 0) : ok("Flag", 1, "list", listOf(couponView(c, u)));
		}
		Map<String, Object> e = null;
		for (Map<String, Object> x : events) if (num(x.get("act_id")) == r.i("id")) e = x;
		if (e == null) return res(1, 0, "Flag", 0);
		int flag = num(e.get("_flag"));
		Map<String, Object> item = map("act_name", e.get("act_name"), "act_starttime", e.get("act_starttime"),
				"act_endtime", e.get("act_endtime"), "act_intro", e.get("act_intro"), "act_Img", e.get("act_Img"));
		List<Object> sub = new ArrayList<>();
		if (flag == 1 || flag == 3) {
			item.put("c", num(e.get("c")));
			item.put("act_id", num(e.get("act_id")));
		} else if (flag == 2) {
			item.put("act_id", num(e.get("act_id")));
			for (Object rid : (List<?>) e.get("_cards")) {
				Map<String, Object> c = liveCard(num(rid));
				if (c != null) sub.add(map("kid", num(rid), "K_ColorBerPic", c.get("K_ColorBerPic")));
			}
			item.put("list", sub);
		} else if (flag == 4) {
			for (Object cid : (List<?>) e.get("_coupons")) {
				Map<String, Object> c = coupon(num(cid));
				if (c != null) sub.add(couponView(c, u));
			}
			item.put("list", sub);
		}
		return ok("Flag", flag, "list", listOf(item));
	}

	private Map<String, Object> apply(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Map<String, Object> e = null;
		for (Map<String, Object> x : events) if (num(x.get("act_id")) == r.i("id")) e = x;
		if (e == null) return res(1, -1, "codeMsg", "活动不存在");
		if (num(e.get("c")) == 0) return res(1, -2, "codeMsg", "该活动不可报名");
		for (Map<String, Object> a : log("applies"))
			if (num(a.get("id")) == r.i("id") && num(a.get("uid")) == u.id) return res(1, -3, "codeMsg", "已经报名");
		if (r.s("name").isEmpty() || r.s("tel").isEmpty()) return res(1, -4, "codeMsg", "请填写姓名和电话");
		record("applies", "id", r.i("id"), "uid", u.id, "name", r.s("name"), "tel", r.s("tel"), "email", r.s("email"), "r", r.s("r"));
		return ok();
	}

	private Map<String, Object> feedback(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		record("feedback", "uid", u.id, "nType", r.i("nType"), "sContent", r.s("sContent"), "rid", r.i("rid"), "rName", r.s("rName"));
		return ok();
	}

	// ---------------------------------------------------------------- users

	private Map<String, Object> login(Req r) {
		for (User u : users.values())
			if (u.name.equals(r.s("name")) && !u.pwd.isEmpty() && u.pwd.equalsIgnoreCase(r.s("pwd"))) {
				List<Object> l = new ArrayList<>();
				for (Own o : owns) if (o.uid == u.id) l.add(ownView(o));
				List<Map<String, Object>> waiting = waiting(u);
				return ok("uID", u.id, "list", l, "baseInfo", map("Tel", u.tel, "RealName", u.rname, "Sex", u.sex,
						"Birthday", u.birth, "Email", u.email, "Address", u.address, "IdenNumber", u.identy),
						"sTitle", waiting.isEmpty() ? "" : waiting.get(waiting.size() - 1).get("MCS_TITLE"), "totalMsgNums", waiting.size());
			}
		return res(1, -1, "codeMsg", "用户名或密码错误");
	}

	private Map<String, Object> register(Req r) {
		if (r.s("name").trim().isEmpty() || r.s("pwd").isEmpty()) return res(1, -2, "codeMsg", "用户名和密码不能为空");
		for (User u : users.values()) if (u.name.equalsIgnoreCase(r.s("name"))) return res(1, -1, "codeMsg", "用户名已被占用");
		User u = new User();
		u.id = 1;
		for (int id : users.keySet()) u.id = Math.max(u.id, id + 1);
		u.name = r.s("name"); u.pwd = r.s("pwd");
		setInfo(u, r);
		users.put(u.id, u);
		@SuppressWarnings("unchecked")
		Map<String, Object> w = (Map<String, Object>) seed.get("welcome");
		if (w != null) {
			Map<String, Object> m = new LinkedHashMap<>(w);
			m.put("_uid", u.id);
			m.put("MCS_CREATETIME", now());
			msgs.add(m);
		}
		return ok("uID", u.id);
	}

	private static void setInfo(User u, Req r) {
		u.rname = r.s("rname"); u.tel = r.s("t"); u.birth = r.s("b"); u.sex = r.i("sex");
		u.email = r.s("email"); u.address = r.s("address"); u.identy = r.s("identy");
	}

	private Map<String, Object> userUpdate(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		setInfo(u, r);
		record("profiles", "uid", u.id, "rname", u.rname, "t", u.tel);
		return ok();
	}

	private Map<String, Object> userModify(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		if (r.s("pwd").isEmpty()) return res(1, -1, "codeMsg", "新密码不能为空");
		u.pwd = r.s("pwd");
		return ok();
	}

	private Map<String, Object> retrievePwd(Req r) {
		for (User u : users.values())
			if (u.name.equals(r.s("name")) && !u.email.isEmpty() && u.email.equalsIgnoreCase(r.s("email").trim())) {
				record("mails", "uid", u.id, "email", u.email);
				return ok();
			}
		return res(1, -1, "codeMsg", "用户名或邮箱错误");
	}

	private Map<String, Object> msgTotal(Req r) {
		User u = auth(r);
		if (u == null) return res(0, -10, "codeMsg", "用户验证失败");
		List<Map<String, Object>> w = waiting(u);
		return ok("totalNums", w.size(), "sTitle", w.isEmpty() ? "" : w.get(w.size() - 1).get("MCS_TITLE"));
	}

	private Map<String, Object> cardMsg(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> m : waiting(u)) {
			m.put("_sent", 1);
			l.add(pub(m));
		}
		return ok("list", l);
	}

	private List<Map<String, Object>> waiting(User u) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> m : msgs) if (num(m.get("_uid")) == u.id && num(m.get("_sent")) == 0) l.add(m);
		return l;
	}

	/** The user whose pwd-hash + name equals Passport (and whose id equals uid, when a uid is sent). */
	private User auth(Req r) {
		String pass = r.s("Passport");
		for (User u : users.values())
			if (!u.pwd.isEmpty() && pass.equalsIgnoreCase(u.pwd + u.name)) return r.i("uid") > 0 && r.i("uid") != u.id ? null : u;
		return null;
	}

	// ---------------------------------------------------------------- own cards

	private Map<String, Object> collectAdd(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Map<String, Object> c = liveCard(r.i("rid"));
		if (c == null) return res(1, -2, "codeMsg", "不存在此会员卡");
		Own o = own(u.id, r.i("rid"));
		if (o != null && o.fav == 1) return res(1, -1, "codeMsg", "已经收藏过此会员卡");
		if (o == null) o = newOwn(u.id, c, today().toString());
		o.fav = 1;
		return ok("list", listOf(ownView(o)));
	}

	private Map<String, Object> collectCancel(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		for (Iterator<Own> it = owns.iterator(); it.hasNext(); ) {
			Own o = it.next();
			if (o.id == r.i("cid") && o.uid == u.id) {
				o.fav = 0;
				if (o.level != 1) it.remove();
				return ok();
			}
		}
		return res(1, -1, "codeMsg", "没有此收藏");
	}

	private Map<String, Object> cardUse(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Own o = own(u.id, r.i("rid"));
		if (o == null || o.level != 1) return res(1, -1, "codeMsg", "会员卡未激活");
		record("uses", "uid", u.id, "rid", o.rid, "time", now());
		return ok("list", listOf(ownView(o)));
	}

	private Map<String, Object> cardBatchUse(Req r) {
		User u = auth(r);
		if (u == null) return res(0, -10, "codeMsg", "用户验证失败");
		for (String entry : r.s("rlist").split("\\|")) {
			int comma = entry.indexOf(',');
			if (comma > 0 && card(num(entry.substring(0, comma).trim())) != null)
				record("uses", "uid", u.id, "rid", num(entry.substring(0, comma).trim()), "time", entry.substring(comma + 1));
		}
		return ok();
	}

	private Map<String, Object> cardActivation(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Map<String, Object> c = liveCard(r.i("rid"));
		if (c == null) return res(1, -1, "codeMsg", "没有此会员卡");
		int refusal = refusal(c, u);
		if (refusal != 0) return res(1, refusal, "codeMsg", "激活失败");
		List<?> codes = (List<?>) c.get("_actCodes");
		String code = r.s("actnum").trim();
		boolean needCode = num(c.get("K_YesNoActNumber")) == 1;
		if (needCode && code.isEmpty()) return res(1, -3, "codeMsg", "需要输入激活码");
		if (needCode && (codes == null || !codes.contains(code))) return res(1, -4, "codeMsg", "激活码无效");
		if (num(c.get("_actLeft")) == 0) return res(1, -5, "codeMsg", "激活名额已满");
		if (needCode) codes.remove(code);
		return ok("pnum", "", "card", listOf(ownView(activate(u, c))));
	}

	/** Why the card cannot be activated for this user (the client's status codes), or 0. Quota and code checked apart. */
	private int refusal(Map<String, Object> c, User u) {
		if (num(c.get("LevelDefalut")) == -1) return -6;
		if (num(c.get("K_delete")) == 1) return -7;
		if (after(c.get("K_EndTime"))) return -8;
		if (before(c.get("K_StartTime"))) return -9;
		Own o = own(u.id, num(c.get("rid")));
		if (o != null && o.level == 1) return -2;
		return 0;
	}

	private Own activate(User u, Map<String, Object> c) {
		if (num(c.get("_actLeft")) > 0) c.put("_actLeft", num(c.get("_actLeft")) - 1);
		Own o = own(u.id, num(c.get("rid")));
		if (o == null) {
			o = newOwn(u.id, c, today().toString());
			o.fav = 1;
		}
		o.level = 1;
		o.start = today().toString();
		o.end = endOf(c, today());
		return o;
	}

	private Map<String, Object> activationVol(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> c : cardsOf(r.city, false))
			if (num(c.get("K_Recommend")) > 0 && num(c.get("K_YesNoActNumber")) == 0 && num(c.get("_actLeft")) != 0 && refusal(c, u) == 0)
				l.add(ownView(activate(u, c)));
		return ok("list", l);
	}

	private Own own(int uid, int rid) {
		for (Own o : owns) if (o.uid == uid && o.rid == rid) return o;
		return null;
	}

	private Own newOwn(int uid, Map<String, Object> c, String start) {
		Own o = new Own();
		o.id = ++seq;
		o.uid = uid;
		o.rid = num(c.get("rid"));
		o.num = o.rid + String.format("%06d", o.id);
		o.start = start;
		o.end = endOf(c, LocalDate.parse(start));
		owns.add(o);
		return o;
	}

	private static String endOf(Map<String, Object> c, LocalDate start) {
		int years = num(c.get("k_Period"));
		return years > 0 ? start.plusYears(years).toString() : str(c.get("K_EndTime"));
	}

	private static Map<String, Object> ownView(Own o) {
		return map("EKID", o.id, "EK_KID", o.rid, "EK_NUMBER", o.num, "EK_Level", o.level, "EK_IsFav", o.fav,
				"EK_StartTime", o.start, "EK_EndTime", o.end, "Isdated", after(o.end) ? 1 : 0, "EK_Remark", o.remark);
	}

	// ---------------------------------------------------------------- physical cards

	private Map<String, Object> physSetup(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		if (r.s("pnum").trim().isEmpty()) return res(1, -1, "codeMsg", "卡号不能为空");
		Phys p = new Phys();
		if (r.i("t") == 1) {
			Own o = ownById(u, r.i("cid"));
			if (o == null || o.rid != r.i("rid")) return res(1, -2, "codeMsg", "会员卡不存在");
			p.rid = o.rid; p.cid = o.id; p.cnum = r.s("cnum");
		}
		p.id = ++seq; p.uid = u.id; p.pnum = r.s("pnum"); p.pname = r.s("pname"); p.remark = r.s("sRemark");
		phys.add(p);
		return ok("pid", p.id);
	}

	private Map<String, Object> physUpdate(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Phys p = phys(u, r.i("pid"));
		if (p == null) return res(1, -1, "codeMsg", "实体卡不存在");
		if (r.s("pnum").trim().isEmpty()) return res(1, -2, "codeMsg", "卡号不能为空");
		p.pnum = r.s("pnum"); p.pname = r.s("pname"); p.remark = r.s("sRemark");
		return ok();
	}

	private Map<String, Object> physDelete(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Phys p = phys(u, r.i("pid"));
		if (p == null) return res(1, -1, "codeMsg", "实体卡不存在");
		phys.remove(p);
		return ok();
	}

	private Map<String, Object> physBind(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Phys p = phys(u, r.i("pid"));
		if (p == null) return res(1, -1, "codeMsg", "实体卡不存在");
		Own o = ownById(u, r.i("cid"));
		if (o == null || o.rid != r.i("rid")) return res(1, -2, "codeMsg", "会员卡不存在");
		p.rid = o.rid; p.cid = o.id; p.cnum = r.s("cnum");
		return ok();
	}

	private Map<String, Object> physUnbind(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		Phys p = phys(u, r.i("pid"));
		if (p == null) return res(1, -1, "codeMsg", "实体卡不存在");
		p.rid = 0; p.cid = 0; p.cnum = "";
		return ok();
	}

	private Phys phys(User u, int pid) {
		for (Phys p : phys) if (p.id == pid && p.uid == u.id) return p;
		return null;
	}

	private Own ownById(User u, int cid) {
		for (Own o : owns) if (o.id == cid && o.uid == u.id) return o;
		return null;
	}

	// ---------------------------------------------------------------- coupons

	private Map<String, Object> couponsList(Req r) {
		User u = null;
		if (r.has("Passport")) {
			u = auth(r);
			if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		}
		int rid = r.i("rid");
		if (liveCard(rid) == null) return res(1, -1, "codeMsg", "没有此会员卡");
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> c : coupons) if (num(c.get("_rid")) == rid) l.add(couponView(c, u));
		return ok("list", l);
	}

	private Map<String, Object> couponGet(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -5, "codeMsg", "用户验证失败");
		Map<String, Object> c = coupon(r.i("cid"));
		if (c == null) return res(1, -1, "TotalSurplus", 0, "PersonSurplus", 0);
		if (before(c.get("C_STARTTIME"))) return res(1, -6);
		if (after(c.get("C_ENDTIME"))) return res(1, -2);
		if (num(c.get("_total")) <= 0) return res(1, -3);
		if (personLeft(c, u) <= 0) return res(1, -4);
		UCoupon uc = claim(u.id, c);
		return ok("TotalSurplus", num(c.get("_total")), "PersonSurplus", personLeft(c, u), "NoNum", uc.num, "ID", uc.id);
	}

	private UCoupon claim(int uid, Map<String, Object> c) {
		c.put("_total", num(c.get("_total")) - 1);
		claims.merge(uid + ":" + num(c.get("C_ID")), 1, Integer::sum);
		UCoupon uc = new UCoupon();
		uc.id = ++seq;
		uc.uid = uid;
		uc.cid = num(c.get("C_ID"));
		uc.num = String.format("%d%08d", uc.cid, uc.id);
		ucoupons.add(uc);
		return uc;
	}

	private int personLeft(Map<String, Object> c, User u) {
		int n = num(c.get("_person"));
		return u == null ? n : n - claims.getOrDefault(u.id + ":" + num(c.get("C_ID")), 0);
	}

	private Map<String, Object> couponView(Map<String, Object> c, User u) {
		Map<String, Object> m = pub(c);
		m.put("C_PERSONSURPLUS", Math.max(0, personLeft(c, u)));
		m.put("C_TOTALSURPLUS", num(c.get("_total")));
		return m;
	}

	private Map<String, Object> couponsUserList(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		List<Object> l = new ArrayList<>();
		for (UCoupon uc : ucoupons) {
			if (uc.uid != u.id) continue;
			Map<String, Object> c = coupon(uc.cid);
			l.add(map("c_id", uc.cid, "CER_id", uc.id, "TypeName", c.get("TypeName"), "C_Name", c.get("C_NAME"),
					"C_EStartTime", c.get("C_EStartTime"), "C_EEndTime", c.get("C_EEndTime"), "C_DETAIL_IMGSRC", c.get("C_DETAIL_IMGSRC"),
					"C_ImgSrc", c.get("C_IMGSRC"), "employDate", uc.employDate, "CER_Flag", uc.flag, "number", uc.num,
					"C_CONTENTBAK", c.get("C_CONTENTBAK"), "C_REMARKBAK", c.get("C_REMARKBAK")));
		}
		return ok("list", l);
	}

	private Map<String, Object> couponEmploy(Req r) {
		User u = auth(r);
		if (u == null) return res(1, -10, "codeMsg", "用户验证失败");
		UCoupon uc = null;
		for (UCoupon x : ucoupons) if (x.id == r.i("cid") && x.uid == u.id) uc = x;
		if (uc == null) return res(1, -1, "codeMsg", "优惠券不存在");
		if (r.i("t") == 2) {
			ucoupons.remove(uc);
			return res(1, 2);
		}
		if (r.i("t") != 1) return res(1, -2, "codeMsg", "操作类型无效");
		if (uc.flag == 1) return res(1, 3, "codeMsg", "优惠券已使用");
		Map<String, Object> c = coupon(uc.cid);
		if (after(c.get("C_EEndTime"))) return res(1, 4, "codeMsg", "使用时间已过期");
		if (before(c.get("C_EStartTime"))) return res(1, 5, "codeMsg", "使用时间未到");
		uc.flag = 1;
		uc.employDate = now();
		return ok("employDate", uc.employDate);
	}

	// ---------------------------------------------------------------- lookups and helpers

	private Map<String, Object> city(String name) {
		for (Map<String, Object> c : cities) if (c.get("name").equals(name)) return c;
		return null;
	}

	/** Cards of a city (all cities when null), without deleted ones unless asked. */
	private List<Map<String, Object>> cardsOf(String city, boolean withDeleted) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> c : cards)
			if ((city == null || city.equals(c.get("M_StoreCityCode"))) && (withDeleted || num(c.get("_deleted")) == 0)) l.add(c);
		return l;
	}

	private Map<String, Object> card(int rid) {
		for (Map<String, Object> c : cards) if (num(c.get("rid")) == rid) return c;
		return null;
	}

	private Map<String, Object> liveCard(int rid) {
		Map<String, Object> c = card(rid);
		return c == null || num(c.get("_deleted")) > 0 ? null : c;
	}

	private Map<String, Object> coupon(int id) {
		for (Map<String, Object> c : coupons) if (num(c.get("C_ID")) == id) return c;
		return null;
	}

	/** The sendable part of a seed record: every key not starting with '_'. */
	private static Map<String, Object> pub(Map<String, Object> rec) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : rec.entrySet()) if (!e.getKey().startsWith("_")) m.put(e.getKey(), e.getValue());
		return m;
	}

	private static Map<String, Object> res(int code, int status, Object... kv) {
		Map<String, Object> m = map("code", code, "status", status);
		m.putAll(map(kv));
		return m;
	}

	private static Map<String, Object> ok(Object... kv) {
		return res(1, 1, kv);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1] == null ? "" : kv[k + 1]);
		return m;
	}

	private static List<Object> listOf(Object o) {
		List<Object> l = new ArrayList<>();
		l.add(o);
		return l;
	}

	static String str(Object v) {
		if (v == null) return "";
		if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		return v.toString();
	}

	static int num(Object v) {
		if (v instanceof Number) return ((Number) v).intValue();
		try {
			return (int) Double.parseDouble(str(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Negative when a is older than b ("3.1.4" < "3.1.5"); an empty b counts as older than anything. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int k = 0; k < Math.max(x.length, y.length); k++) {
			int d = num(k < x.length ? x[k] : "0") - num(k < y.length ? y[k] : "0");
			if (d != 0) return d;
		}
		return 0;
	}

	private static LocalDate today() {
		return LocalDate.now();
	}

	/** A "yyyy-MM-dd[ HH:mm:ss]" date; null when missing. */
	private static LocalDate date(Object v) {
		String s = str(v);
		return s.length() >= 10 ? LocalDate.parse(s.substring(0, 10)) : null;
	}

	/** Today is before the date (false when there is none). */
	private static boolean before(Object v) {
		LocalDate d = date(v);
		return d != null && today().isBefore(d);
	}

	/** Today is after the date (false when there is none). */
	private static boolean after(Object v) {
		LocalDate d = date(v);
		return d != null && today().isAfter(d);
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}

// Stands in for the PicTalk web API's calls (pictalkweb/*.php): users, friends, verification codes, pictures, in memory.
package com.briteno.pictalk.stubs.server;

import com.briteno.pictalk.util.EncDecDes;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class WebApiCalls {

	static class Fail extends RuntimeException {
		final String code;
		Fail(String code) { super(code, null, false, false); this.code = code; }
	}

	static class User {
		String id, apikey, email, password, username = "", prefix = "", phone = "", fbid = "";
		final Map<String, Friend> friends = new LinkedHashMap<>();
	}

	static class Friend {
		final User user;
		final long created = now();
		boolean blocked;
		String nickname = "", location = "";
		Friend(User user) { this.user = user; }
	}

	static class Picture {
		String pid, type, lat, lng, lname, photourl;
		User owner;
		final long created = now();
		final Set<String> to = new HashSet<>(), likes = new HashSet<>();
		int views;
	}

	private final EncDecDes des = EncDecDes.getInstance();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Picture> pictures = new LinkedHashMap<>();
	private final Map<String, String[]> codes = new HashMap<>(); // user id -> prefix, phone, code
	private final Map<String, Integer> codesSent = new HashMap<>();
	private int nextUser = 101, nextPicture = 1;
	private Map<String, String> form;

	/** Answers one call; null when there is no such call. The form values are still DES-encrypted. */
	synchronized Map<String, Object> call(String name, Map<String, String> form) {
		this.form = form;
		try {
			return handle(name);
		} catch (Fail f) {
			return map("code", "N", "errcode", f.code);
		}
	}

	private Map<String, Object> handle(String name) {
		switch (name) {
		case "registeremail": {
			String email = need("email"), password = need("password");
			if (!email.contains("@")) throw new Fail("1");
			if (find(u -> u.email.equalsIgnoreCase(email)) != null) throw new Fail("4");
			User u = new User();
			u.id = String.valueOf(nextUser++);
			u.apikey = String.format("%032x", new java.math.BigInteger(128, random));
			u.email = email;
			u.password = password;
			users.put(u.id, u);
			ChatAccounts.create(u.id, u.apikey);
			return ok("apikey", u.apikey, "id", u.id);
		}
		case "setusername": {
			User me = me();
			String username = need("username");
			User other = find(u -> u.username.equalsIgnoreCase(username));
			if (other != null && other != me) throw new Fail("4");
			me.username = username;
			return ok();
		}
		case "getvericode": {
			User me = me();
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(me.id, new String[] {param("prefix"), need("phone"), code});
			System.out.println("[webapi] SMS to " + param("prefix") + " " + param("phone") + " (" + param("lang") + "): your PicTalk code is " + code);
			return ok("count", String.valueOf(codesSent.merge(me.id, 1, Integer::sum)));
		}
		case "verifycode": {
			User me = me();
			String[] entry = codes.get(me.id);
			if (entry == null || !entry[0].equals(param("prefix")) || !entry[1].equals(param("phone")) || !entry[2].equals(param("vericode"))) throw new Fail("4");
			codes.remove(me.id);
			me.prefix = entry[0];
			me.phone = entry[1];
			return ok();
		}
		case "getfblist": {
			User me = me();
			Set<String> ids = new HashSet<>(Arrays.asList(param("fblist").split("[^\\w-]+")));
			List<Object> list = new ArrayList<>();
			for (User u : users.values())
				if (u != me && !u.fbid.isEmpty() && ids.contains(u.fbid))
					list.add(person(u, "id", "isfriend", me.friends.containsKey(u.id) ? "1" : "0"));
			return ok("list", list);
		}
		case "setfacebookid":
			me().fbid = need("fbid");
			return ok();
		case "getfriendlist": { // a friend's username is the name the user gave the friend, if any
			List<Object> list = new ArrayList<>();
			for (Friend f : me().friends.values())
				list.add(person(f.user, "id", "username", des.encrypt(f.nickname.isEmpty() ? f.user.username : f.nickname),
						"isblocked", f.blocked ? "1" : "0", "isalarmoff", "0",
						"location", des.encrypt(f.location), "created", String.valueOf(f.created)));
			return ok("list", list);
		}
		case "getcanbefriendlist": {
			User me = me();
			List<Object> list = new ArrayList<>();
			for (User u : users.values()) {
				Friend f = u.friends.get(me.id);
				if (f != null && !me.friends.containsKey(u.id))
					list.add(map("id", u.id, "username", des.encrypt(u.username), "created", des.encrypt(String.valueOf(f.created)), "location", des.encrypt(f.location)));
			}
			return ok("list", list);
		}
		case "loginbyusername": {
			String username = need("username"), password = need("password");
			return login(find(u -> (u.username.equalsIgnoreCase(username) || u.email.equalsIgnoreCase(username)) && u.password.equals(password)));
		}
		case "loginbyfacebook": {
			String fbid = need("fbid");
			return login(find(u -> u.fbid.equals(fbid)));
		}
		case "findbyusername": {
			String username = needTwiceEncrypted("username");
			User u = find(x -> x.username.equalsIgnoreCase(username));
			if (u == null) throw new Fail("3");
			return ok("uid", u.id, "username", des.encrypt(u.username));
		}
		case "addfriend":
			return befriend(me(), users.get(param("uid")), "3");
		case "addfriendbyphone": {
			User me = me();
			String digits = needTwiceEncrypted("phone").replaceAll("[^0-9]", "");
			return befriend(me, find(u -> !u.phone.isEmpty() && (digits.equals(u.phone) || digits.equals(u.prefix.replaceAll("[^0-9]", "") + u.phone))), "4");
		}
		case "addfriendbyfacebook": {
			User me = me();
			String fbid = need("fbid");
			return befriend(me, find(u -> u.fbid.equals(fbid)), "4");
		}
		case "setfriendname":
			friend().nickname = needTwiceEncrypted("username");
			return ok();
		case "blockfriend":
		case "unblockfriend":
			friend().blocked = name.equals("blockfriend");
			return ok();
		case "removefriend":
			if (me().friends.remove(param("uid")) == null) throw new Fail("3");
			return ok();
		case "pinfriend":
			friend().location = needTwiceEncrypted("location");
			return ok();
		case "removepin":
			friend().location = "";
			return ok();
		case "uploadimg":
			me();
			if (form.getOrDefault("filename", "").isEmpty()) throw new Fail("1");
			return ok("photourl", form.get("filename"));
		case "postimg": {
			Picture pic = new Picture();
			pic.owner = me();
			pic.type = need("type");
			if (!pic.type.equals("all"))
				pic.to.addAll(Arrays.asList(param("uidlist").split(",")));
			pic.lat = param("lat");
			pic.lng = param("lng");
			String lname = des.decrypt(param("lname"));
			pic.lname = lname == null ? "" : lname;
			pic.photourl = need("photourl");
			pic.pid = String.valueOf(nextPicture++);
			pictures.put(pic.pid, pic);
			return ok("pid", pic.pid);
		}
		case "findimages":
		case "findimagesinmap":
			return findImages(me());
		case "getlikecount":
		case "showphoto":
		case "likephoto": {
			User me = me();
			Picture pic = picture();
			if (name.equals("showphoto"))
				pic.views++;
			if (name.equals("likephoto")) {
				String like = need("like");
				if (like.equals("like")) pic.likes.add(me.id);
				else if (like.equals("unlike")) pic.likes.remove(me.id);
				else throw new Fail("1");
			}
			return ok("liked", String.valueOf(pic.likes.size()), "showed", String.valueOf(pic.views), "canlike", pic.likes.contains(me.id) ? "0" : "1");
		}
		case "findpassword": {
			String email = need("email");
			User u = find(x -> x.email.equalsIgnoreCase(email));
			if (u == null) throw new Fail("3");
			System.out.println("[webapi] mail to " + u.email + ": your PicTalk password is " + u.password);
			return ok();
		}
		case "clearallhistory": {
			User me = me();
			for (Picture pic : pictures.values())
				pic.to.remove(me.id);
			return ok();
		}
		case "deletephoto": {
			User me = me();
			Picture pic = picture();
			if (pic.owner != me) throw new Fail("3");
			pictures.remove(pic.pid);
			return ok();
		}
		case "gettime":
			return ok("time", String.valueOf(now()));
		default:
			return null;
		}
	}

	/** Pictures the caller may see (own, to everyone, or sent to the caller; none from a friend the caller blocked), newest first. */
	private Map<String, Object> findImages(User me) {
		long from = number(param("from")), end = number(param("end")), created = number(param("created")), limit = number(param("limit"));
		double lat = decimal(param("lat")), lng = decimal(param("lng")), radius = decimal(param("radius"));
		List<Picture> found = new ArrayList<>();
		for (Picture pic : pictures.values()) {
			Friend f = me.friends.get(pic.owner.id);
			if (pic.owner != me && !pic.type.equals("all") && !pic.to.contains(me.id) || f != null && f.blocked
					|| param("istime").equals("1") && (pic.created < from || pic.created > end)
					|| param("isuser").equals("1") && !pic.owner.id.equals(param("uid"))
					|| param("islocation").equals("1") && distance(lat, lng, decimal(pic.lat), decimal(pic.lng)) > radius
					|| created > 0 && (param("direction").equals("1") ? pic.created <= created : pic.created > created))
				continue;
			found.add(0, pic);
		}
		found.sort(Comparator.comparingLong((Picture pic) -> pic.created).reversed());
		List<Object> list = new ArrayList<>();
		for (Picture pic : found.subList(0, limit > 0 ? (int) Math.min(limit, found.size()) : found.size())) {
			double d = distance(lat, lng, decimal(pic.lat), decimal(pic.lng));
			list.add(map("pid", pic.pid, "uid", pic.owner.id, "username", des.encrypt(pic.owner.username), "lat", pic.lat, "lng", pic.lng,
					"lname", des.encrypt(pic.lname), "photourl", pic.photourl, "created", String.valueOf(pic.created),
					"distance", Double.isNaN(d) ? "" : String.valueOf(Math.round(d))));
		}
		return ok("list", list);
	}

	private Map<String, Object> login(User u) {
		if (u == null) throw new Fail("3");
		return ok("id", u.id, "username", u.username, "email", u.email, "fbid", u.fbid, "apikey", u.apikey, "prefix", u.prefix, "phone", u.phone);
	}

	private Map<String, Object> befriend(User me, User u, String notFound) {
		if (u == null || u == me) throw new Fail(notFound);
		me.friends.putIfAbsent(u.id, new Friend(u));
		Map<String, Object> m = ok();
		m.putAll(person(u, "uid"));
		return m;
	}

	/** A user as the friend lists and friend calls show one: username and phone DES-encrypted. */
	private Map<String, Object> person(User u, String idKey, Object... more) {
		Map<String, Object> m = map(idKey, u.id, "username", des.encrypt(u.username), "fbid", u.fbid, "phone", des.encrypt(u.phone));
		m.putAll(map(more));
		return m;
	}

	private User me() {
		String apikey = param("apikey");
		User u = find(x -> x.apikey.equals(apikey));
		if (u == null) throw new Fail("2");
		return u;
	}

	private Friend friend() {
		Friend f = me().friends.get(param("uid"));
		if (f == null) throw new Fail("3");
		return f;
	}

	private Picture picture() {
		Picture pic = pictures.get(param("pid"));
		if (pic == null) throw new Fail("3");
		return pic;
	}

	private User find(Predicate<User> test) {
		return users.values().stream().filter(test).findFirst().orElse(null);
	}

	/** A form value decrypted; "" when absent or not decryptable. */
	private String param(String name) {
		String v = des.decrypt(form.get(name));
		return v == null ? "" : v;
	}

	private String need(String name) {
		String v = param(name);
		if (v.isEmpty()) throw new Fail("1");
		return v;
	}

	/** A value the client encrypts twice. */
	private String needTwiceEncrypted(String name) {
		String v = des.decrypt(need(name));
		if (v == null || v.isEmpty()) throw new Fail("1");
		return v;
	}

	private static long number(String s) {
		try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
	}

	private static double decimal(String s) {
		try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
	}

	/** Metres between two places (NaN when one is unknown). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("code", "Y");
		m.putAll(map(kv));
		return m;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}

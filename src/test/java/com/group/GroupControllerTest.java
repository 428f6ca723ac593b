/*
 * Drives the group actions through the request helpers of ServerTestBase. Each test builds its own
 * owner, group, partners and members, calls an action as one of those users, and then checks the
 * reply code or data along with the state left behind: member hashes in Redis db10, group and play
 * hashes in db11, games and free lists in db1, sessions and rooms in db0, and the SQL tables.
 * Small helpers build keys, write hash fields directly to stage a state, and read single values
 * back.
 */
package com.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;

import com.group.service.GroupService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;

import redis.clients.jedis.Jedis;

/** The group actions of GroupController, and the member rules they rest on. */
public class GroupControllerTest extends ServerTestBase {

	/**
	 * Returns the reply code of group/<action>. The tests read 0 as success and compare every
	 * other code exactly.
	 */
	private static int code(int uid, String action, String json) throws Exception {
		return result(uid, "group/" + action, json);
	}

	/**
	 * Builds the db10 member hash key; for example, m(12, 34) gives "g{12}:m34", which holds
	 * fields such as hp, lev, opt, ban and games.
	 */
	private static String m(int gid, int uid) {
		return "g{" + gid + "}:m" + uid;
	}

	/** Writes hash fields as another program or an earlier action leaves them, bumping cache_ver. */
	private static void hset(int db, String key, String... kv) {
		try (Jedis j = redis(db)) {
			// kv is read as name/value pairs, so it must have an even length.
			for (int i = 0; i < kv.length; i += 2) {
				j.hset(key, kv[i], kv[i + 1]);
			}
			j.hincrBy(key, "cache_ver", 1);
		}
	}

	/**
	 * Returns null when the key or the member is absent, which lets tests use assertNull to prove
	 * a removal.
	 */
	private static Double zscore(int db, String key, Object member) {
		try (Jedis j = redis(db)) {
			return j.zscore(key, "" + member);
		}
	}

	private static void exec(String sql) throws Exception {
		DataBase.use().executeUpdate(sql);
	}

	/**
	 * Returns null when the member has no SQL row, which is how tests prove that a kick deleted
	 * the row.
	 */
	private static ITObject memberRow(int gid, int uid) throws Exception {
		ITArray a = sql("SELECT * FROM group_member WHERE groupId=" + gid + " AND uid=" + uid);
		return a.size() == 0 ? null : a.getTObject(0);
	}

	/** add_play of a new game (4 players, opt1 = 8 rounds) with rewards_val 50; the reply data. */
	private static ITObject play(int uid, int gid) throws Exception {
		int game = nextId();
		try (Jedis j = redis(1)) {
			// maxPlayers 4 and opt1 8 are what add_play reports back as maxPlayers and maxRound.
			j.hset("game:" + game, Map.of("id", "" + game, "gameType", "3", "maxPlayers", "4", "opt1", "8", "pay1_4", "2"));
		}
		return data(uid, "group/add_play", json("id", gid, "gtype", 1, "hpOnOff", 1, "gameId", game, "name", "pl", "config", "{\"opt\":1}",
				"hpData", "{\"rewards_type\":1,\"rewardValueType\":1,\"rewards_val\":50,\"times\":1,"
						+ "\"rewards_list\":[{\"pumpProportion\":5}]}"));
	}

	private static ITObject find(ITArray arr, String field, int value) {
		for (int i = 0; i < arr.size(); i++) {
			// The null check skips elements without the field, because unboxing a null Integer
			// would throw.
			if (arr.getTObject(i).getInt(field) != null && arr.getTObject(i).getInt(field) == value) {
				return arr.getTObject(i);
			}
		}
		return null;
	}

	/** A group server listed first in mgr_group (score -inf); dropped by the caller. */
	private static String groupServer(int gid) {
		String svr = "grp_svr_" + gid;
		try (Jedis j = redis(11)) {
			j.hset(svr, "host", "h" + gid + ":8090");
			// The score of negative infinity puts this entry ahead of every real server in
			// mgr_group.
			j.zadd("mgr_group", Double.NEGATIVE_INFINITY, svr);
		}
		return svr;
	}

	/**
	 * Called from finally blocks so that a failed assertion does not leave the fake server at the
	 * front of mgr_group for later tests.
	 */
	private static void dropGroupServer(String svr) {
		try (Jedis j = redis(11)) {
			j.zrem("mgr_group", svr);
			j.del(svr);
		}
	}

	@Test
	public void getGroups() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		try (Jedis j = redis(11)) {
			j.zadd("u{" + m + "}:groups", 0, "" + nextId());
		}
		ITArray groups = data(m, "group/get_groups", "{}").getTArray("groups");
		assertEquals(1, groups.size());
		ITObject g = groups.getTObject(0);
		assertEquals(gid, (int) g.getInt("id"));
		assertEquals("club", g.getString("name"));
		assertEquals(3, (int) g.getInt("lev"));
		assertEquals(0, (int) g.getInt("owner"));
		assertEquals(2, (int) g.getInt("member_num"));
		assertEquals("u" + owner, g.getString("o_nick"));
		try (Jedis j = redis(11)) {
			assertEquals(1, (long) j.zcard("u{" + m + "}:groups"));
		}
		assertEquals(owner, (int) data(owner, "group/get_groups", "{}").getTArray("groups").getTObject(0).getInt("owner"));
	}

	@Test
	public void getHpTotal() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		// The expected total is p's hp 20, plus c's hp 50, plus c's bank_hp 5, which gives 75 over
		// 2 members.
		exec("UPDATE group_member SET hp=20 WHERE uid=" + p);
		exec("UPDATE group_member SET hp=50, bank_hp=5 WHERE uid=" + c);
		ITObject d = data(owner, "group/get_hp_total", json("id", gid, "tagId", p));
		assertEquals(75, (long) d.getLong("hp"));
		assertEquals(2, (long) d.getLong("total_member"));
		try (Jedis j = redis(10)) {
			// The total is also cached in db10 under the partner's key with the suffix
			// :all_temp_hp.
			assertEquals("75", j.get(m(gid, p) + ":all_temp_hp"));
		}
		// c is a plain member, not a partner, so asking for its total is refused with 1024.
		assertEquals(1024, code(owner, "get_hp_total", json("id", gid, "tagId", c)));
	}

	@Test
	public void getGroupMembers() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		exec("UPDATE group_member SET hp=30 WHERE uid=" + m);
		// The owner sees all four members (owner, m, p and c) with the owner first; hp_num1 is 30
		// because only m has hp.
		ITObject all = data(owner, "group/get_group_members", json("id", gid, "limit", 0, "num", 10));
		assertEquals(4, (long) all.getLong("member_num"));
		assertEquals(30, (long) all.getLong("hp_num1"));
		ITArray members = all.getTArray("members");
		assertEquals(4, members.size());
		assertEquals(owner, (int) members.getTObject(0).getInt("uid"));
		assertEquals(owner, (int) find(members, "uid", m).getInt("parentId"));
		// A partner sees only itself and the members under it, itself first.
		ITArray mine = data(p, "group/get_group_members", json("id", gid, "limit", 0, "num", 10)).getTArray("members");
		assertEquals(2, mine.size());
		assertEquals(p, (int) mine.getTObject(0).getInt("uid"));
		assertEquals(c, (int) mine.getTObject(1).getInt("uid"));
	}

	@Test
	public void getAllPlay() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int game = nextId();
		try (Jedis j = redis(1)) {
			j.hset("game:" + game, Map.of("id", "" + game, "gameType", "3", "pay1_4", "2", "opt1", "8"));
			// Listing the game in online_games is what makes get_all_play return it.
			j.zadd("online_games", 5, "" + game);
		}
		hset(10, m(gid, owner), "games", "7,8");
		ITObject d = data(owner, "group/get_all_play", json("id", gid, "uid", owner));
		ITObject g = find(d.getTArray("games"), "id", game);
		assertNotNull(g);
		assertEquals(3, (int) g.getInt("gameType"));
		assertEquals(2, (int) g.getInt("pay1_4"));
		// The comma list in the member's games field comes back split into an array of strings.
		assertEquals("[\"7\",\"8\"]", d.getTArray("togames").toJson());
	}

	@Test
	public void setBanPlay() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		int m = newMember(gid, owner);
		// Banning games on partner p also reaches c under p, but not m, which sits directly under
		// the owner.
		assertEquals(0, code(owner, "set_ban_play", json("id", gid, "uid", p, "bans", "7,8")));
		assertEquals("7,8", hget(10, m(gid, p), "games"));
		assertEquals("7,8", hget(10, m(gid, c), "games"));
		assertNull(hget(10, m(gid, m), "games"));
	}

	@Test
	public void setBanPlayWaitsForTheMemberLock() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		// The probe reports 1 if the ban is already visible. The test expects whileLocked to yield
		// 0 and the games field to hold 7 afterwards, so the write waits for the member lock
		// instead of going around it.
		assertEquals(0, whileLocked(gid, owner, () -> code(owner, "set_ban_play", json("id", gid, "uid", owner, "bans", "7")),
				() -> "7".equals(hget(10, m(gid, owner), "games")) ? 1 : 0));
		assertEquals("7", hget(10, m(gid, owner), "games"));
	}

	@Test
	public void getMyMembers() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		newMember(gid, owner);
		hset(10, m(gid, c), "hp", "40");
		ITArray members = data(p, "group/get_my_members", json("id", gid, "limit", 0, "num", 10, "type", 0, "online", 0))
				.getTArray("members");
		assertEquals(2, members.size());
		assertEquals(p, (int) members.getTObject(0).getInt("uid"));
		// The partner comes first with partnerLev 1, ahead of its members.
		assertEquals(1, (int) members.getTObject(0).getInt("partnerLev"));
		assertEquals(c, (int) members.getTObject(1).getInt("uid"));
		assertEquals(40, (long) members.getTObject(1).getLong("hp"));
	}

	@Test
	public void getMyMembersOfAKickedMemberIsRefused() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		assertEquals(0, code(owner, "group_kick", json("id", gid, "tagId", c)));
		// After c is kicked, its former partner can no longer list it by tagId.
		assertEquals(1002, code(p, "get_my_members", json("id", gid, "limit", 0, "num", 10, "type", 0, "online", 0, "tagId", c)));
	}

	@Test
	public void getChildMembers() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		newMember(gid, owner);
		// The owner asks for p's children: only c comes back, not the member directly under the
		// owner, and it carries p's nick as parentId_nick.
		ITArray members = data(owner, "group/get_child_members", json("id", gid, "tagId", p, "limit", 0, "num", 10))
				.getTArray("members");
		assertEquals(1, members.size());
		assertEquals(c, (int) members.getTObject(0).getInt("uid"));
		assertEquals("u" + p, members.getTObject(0).getString("parentId_nick"));
	}

	@Test
	public void getMembersCount() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		exec("UPDATE group_member SET hp=10, bank_hp=5 WHERE uid=" + m);
		exec("UPDATE group_member SET hp=7, reward_hp=3 WHERE uid=" + c);
		ITObject all = data(owner, "group/get_members_count", json("id", gid));
		assertEquals(4, (long) all.getLong("member_num"));
		// The expected sum is m's hp 10 and bank_hp 5, plus c's hp 7 and reward_hp 3, which gives
		// 25.
		assertEquals(25, (long) all.getLong("hp_num1"));
		ITObject team = data(p, "group/get_members_count", json("id", gid));
		assertEquals(2, (long) team.getLong("member_num"));
		// Counted as p, only p's team is included: p and c, with c's 7 plus 3 giving 10.
		assertEquals(10, (long) team.getLong("hp_num1"));
	}

	@Test
	public void findMember() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		hset(10, m(gid, m), "hp", "25");
		ITArray members = data(owner, "group/find_member", json("id", gid, "tagId", m)).getTArray("members");
		assertEquals(1, members.size());
		ITObject o = members.getTObject(0);
		assertEquals(m, (int) o.getInt("uid"));
		assertEquals(25, (long) o.getLong("hp"));
		assertEquals("u" + m, o.getString("nick"));
		assertEquals(owner, (int) o.getInt("parentId"));
	}

	@Test
	public void findMemberListsParentWithHpBeyondInt() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so the parent's hp must be read and
		// returned as a long.
		hset(10, m(gid, p), "hp", "3000000000");
		ITArray members = data(owner, "group/find_member", json("id", gid, "tagId", c)).getTArray("members");
		// find_member on c also lists c's parent p, carrying that large hp.
		assertEquals(3000000000L, (long) find(members, "uid", p).getLong("hp"));
	}

	@Test
	public void createGroup() throws Exception {
		int owner = newUser();
		int gid = nextId();
		try (Jedis j = redis(1)) {
			// create_group takes its new id from the free_group list in db1.
			j.rpush("free_group", "" + gid);
		}
		// The name "  Big Club " is trimmed to "Big Club" in the reply, in the db11 hash and in
		// the SQL row.
		ITObject info = data(owner, "group/create_group", "{\"name\":\"  Big Club \",\"type\":1,\"pay_type\":2}").getTObject("info");
		assertEquals(gid, (int) info.getInt("id"));
		assertEquals("Big Club", info.getString("name"));
		try (Jedis j = redis(11)) {
			Map<String, String> g = j.hgetAll("g{" + gid + "}");
			assertEquals("" + owner, g.get("owner"));
			assertEquals("Big Club", g.get("name"));
			assertEquals("2", g.get("pay_type"));
			assertEquals("1", g.get("opt"));
			assertNotNull(j.zscore("u{" + owner + "}:groups", "" + gid));
			// A new group starts with 200 entries in its pids set.
			assertEquals(200, (long) j.zcard("g{" + gid + "}:pids"));
		}
		assertEquals("1", hget(10, m(gid, owner), "lev"));
		ITObject row = sql("SELECT owner,name FROM groups WHERE id=" + gid).getTObject(0);
		assertEquals(owner, (int) row.getInt("owner"));
		assertEquals("Big Club", row.getString("name"));
		assertEquals(1, (int) memberRow(gid, owner).getInt("lev"));
	}

	@Test
	public void createGroupKeepsAWrittenIdOutOfTheFreeList() throws Exception {
		int owner = newUser();
		int gid = nextId();
		try (Jedis j11 = redis(11); Jedis j1 = redis(1)) {
			// Making the list key a plain string makes the group-list write fail after the group
			// row exists.
			j11.set("u{" + owner + "}:groups", "x"); // the group list fails after the group row is written
			j1.rpush("free_group", "" + gid);
		}
		// The create fails with 1, yet the row written before the failure stays, and its id is not
		// pushed back onto free_group, so it cannot be handed out twice.
		assertEquals(1, code(owner, "create_group", "{\"name\":\"club\",\"type\":1,\"pay_type\":1}"));
		assertEquals(1, sql("SELECT id FROM groups WHERE id=" + gid).size());
		try (Jedis j1 = redis(1)) {
			assertFalse(j1.lrange("free_group", 0, -1).contains("" + gid));
		}
	}

	@Test
	public void enterGroup() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		// notice and hide_action are read straight from the group hash, so writing them here fixes
		// what enter_group reports.
		hset(11, "g{" + gid + "}", "notice", "hello", "hide_action", "1");
		String svr = groupServer(gid);
		try {
			ITObject d = data(m, "group/enter_group", json("id", gid));
			assertEquals("h" + gid + ":8090", d.getString("host"));
			assertEquals("hello", d.getString("notice"));
			assertEquals(1, (int) d.getInt("hide_action"));
		} finally {
			dropGroupServer(svr);
		}
	}

	@Test
	public void enterGroup3() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		// Encrypts the payload exactly as RSAUtils expects: RSA with PKCS#1 padding under the
		// public key, then Base64.
		String pem = new String(Files.readAllBytes(Paths.get(System.getProperty("WORKDIR"), "config", "rsa_public.pem")),
				StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
		String enc = Base64.getEncoder().encodeToString(cipher.doFinal(
				("{\"deviceCode\":\"dev-" + gid + "\",\"id\":" + gid + "}").getBytes(StandardCharsets.UTF_8)));
		String svr = groupServer(gid);
		try (Jedis j = redis(1)) {
			assertEquals("h" + gid + ":8090", data(owner, "group/enter_group_3", json("id", gid, "data", enc)).getString("host"));
			// The banned entry is the upper-case form of the deviceCode that was sent ("dev-" plus
			// gid), and the refusal at the next line shows that the check matches it.
			j.sadd("bandevice", "DEV-" + gid);
			assertEquals(1, code(owner, "enter_group_3", json("id", gid, "data", enc)));
			j.srem("bandevice", "DEV-" + gid);
		} finally {
			dropGroupServer(svr);
		}
	}

	@Test
	public void addPlay() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		ITObject d = play(owner, gid);
		int pid = d.getInt("pid");
		// The first play of a new group gets pid 10, and its score in pids becomes 11.
		assertEquals(10, pid);
		assertEquals(3, (int) d.getInt("gameType"));
		assertEquals(4, (int) d.getInt("maxPlayers"));
		assertEquals(8, (int) d.getInt("maxRound"));
		try (Jedis j = redis(11)) {
			Map<String, String> h = j.hgetAll("g{" + gid + "}:play:" + pid);
			assertEquals("1", h.get("opt"));
			assertEquals("pl", h.get("name"));
			assertEquals("50", h.get("reward"));
			assertEquals("1", h.get("hpOnOff"));
			// The stored hpData gains maxRound 8, taken from the game's opt1, and loses
			// rewards_val, whose 50 moves to the reward field.
			assertTrue(h.get("hpData"), h.get("hpData").contains("\"maxRound\":8") && !h.get("hpData").contains("rewards_val"));
			assertEquals(11.0, j.zscore("g{" + gid + "}:pids", "" + pid), 0);
		}
		String rk = "g{" + gid + "}:reward:p" + pid;
		// The owner's reward row for the play starts at 5 and partner p's at 0.
		assertEquals(5.0, zscore(10, rk, owner), 0);
		assertEquals(0.0, zscore(10, rk, p), 0);
	}

	@Test
	public void addPlayWithNoFreeSlotGivesBackItsConnection() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		try (Jedis j = redis(11)) {
			// With the pids set gone there is no free pid, so every add_play is refused with 1004.
			j.del("g{" + gid + "}:pids");
		}
		int before = lent(11);
		for (int i = 0; i < 4; i++) {
			assertEquals(1004, code(owner, "add_play", json("id", gid, "gtype", 1, "hpOnOff", 1, "gameId", 1, "name", "pl",
					"config", "{\"opt\":1}", "hpData", "{}")));
		}
		// lent(11) must grow by less than 3 across four refused calls, so a refused add_play gives
		// its db11 connection back.
		assertTrue(lent(11) < before + 3);
	}

	@Test
	public void delPlay() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		newPartner(gid, owner);
		int pid = play(owner, gid).getInt("pid");
		assertEquals(0, code(owner, "del_play", json("id", gid, "pid", pid)));
		assertEquals("2", hget(11, "g{" + gid + "}:play:" + pid, "opt"));
		// Deleting sets opt to 2 and pushes the pid's score above 1e9, and the play's reward set
		// in db10 is removed.
		assertTrue(zscore(11, "g{" + gid + "}:pids", pid) > 1e9);
		try (Jedis j = redis(10)) {
			assertFalse(j.exists("g{" + gid + "}:reward:p" + pid));
		}
		// A second delete of the same pid is refused with 1007.
		assertEquals(1007, code(owner, "del_play", json("id", gid, "pid", pid)));
	}

	@Test
	public void delPlayWithALiveRoomGivesBackItsConnection() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int pid = play(owner, gid).getInt("pid");
		try (Jedis j11 = redis(11); Jedis j0 = redis(0)) {
			// The room's score is built from pid (pid * 10000 + 1500), and status 1 in its db0
			// hash keeps it live, so del_play is refused with 1029.
			j11.zadd("g{" + gid + "}:rooms", pid * 10000 + 1500, "room:" + gid);
			j0.hset("room:" + gid, "status", "1");
		}
		int before = lent(11);
		for (int i = 0; i < 4; i++) {
			assertEquals(1029, code(owner, "del_play", json("id", gid, "pid", pid)));
		}
		assertTrue(lent(11) < before + 3);
		try (Jedis j0 = redis(0)) {
			// The room hash is removed outside any finally, so it stays behind if an assertion
			// above fails.
			j0.del("room:" + gid);
		}
	}

	@Test
	public void getPlayerInfo() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int other = newUser();
		ITObject d = data(owner, "group/get_player_info", json("id", gid, "tagId", other));
		assertEquals(other, (int) d.getInt("uid"));
		assertEquals("u" + other, d.getString("nick"));
		assertEquals("p", d.getString("portrait"));
		// An id that belongs to no account gives 1.
		assertEquals(1, code(owner, "get_player_info", json("id", gid, "tagId", nextId())));
	}

	@Test
	public void inviteGroupMember() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int u = newUser();
		assertEquals(0, code(owner, "invite_group_member", json("id", gid, "tagId", u)));
		Map<String, String> h;
		try (Jedis j = redis(10)) {
			h = j.hgetAll(m(gid, u));
		}
		// A new invitee gets lev 3, opt 1 and parentId 0, the group's gms count rises to 2, and
		// the SQL account gets is_bangding 1.
		assertEquals("3", h.get("lev"));
		assertEquals("1", h.get("opt"));
		assertEquals("0", h.get("parentId"));
		assertEquals("2", hget(11, "g{" + gid + "}", "gms"));
		assertNotNull(zscore(11, "u{" + u + "}:groups", gid));
		assertEquals(0, (int) memberRow(gid, u).getInt("parentId"));
		assertEquals(1, (int) sql("SELECT is_bangding FROM account WHERE id=" + u).getTObject(0).getInt("is_bangding"));
	}

	@Test
	public void groupKick() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		assertEquals(0, code(owner, "group_kick", json("id", gid, "tagId", m)));
		// A kick keeps the db10 hash with opt set to 2, but removes the group from the user's list
		// and deletes the SQL row.
		assertEquals("2", hget(10, m(gid, m), "opt"));
		assertEquals("1", hget(11, "g{" + gid + "}", "gms"));
		assertNull(zscore(11, "u{" + m + "}:groups", gid));
		assertNull(memberRow(gid, m));
		try (Jedis j = redis(9)) {
			// The kick log in db9 is keyed by group and operator, and index 0 holds the latest
			// entry.
			assertTrue(j.lindex("kicklog_" + gid + "_" + owner, 0).contains("\"id\":" + m));
		}
	}

	@Test
	public void getKickLog() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m1 = newMember(gid, owner);
		int m2 = newMember(gid, owner);
		assertEquals(0, code(owner, "group_kick", json("id", gid, "tagId", m1)));
		assertEquals(0, code(owner, "group_kick", json("id", gid, "tagId", m2)));
		ITArray log = data(owner, "group/get_kick_log", json("id", gid, "limit", 0, "num", 10)).getTArray("data");
		assertEquals(2, log.size());
		// Entries come newest first: m2, kicked last, before m1.
		assertEquals(m2, (int) log.getTObject(0).getInt("id"));
		assertEquals("u" + m2, log.getTObject(0).getString("nick"));
		assertEquals(owner, (int) log.getTObject(0).getInt("opid"));
		assertEquals(m1, (int) log.getTObject(1).getInt("id"));
	}

	@Test
	public void banMember() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		// opType 1 bans only the target: p gets ban 1, while c below it keeps no group_ban and SQL
		// ban 0.
		assertEquals(0, code(owner, "ban_member", json("id", gid, "tagId", p, "ban", 1, "opType", 1)));
		assertEquals("1", hget(10, m(gid, p), "ban"));
		assertNull(hget(10, m(gid, c), "group_ban"));
		assertEquals(0, (int) memberRow(gid, c).getInt("ban"));
		// opType 2 bans the whole branch: p and c both get ban and group_ban in db10 and ban 1 in
		// SQL.
		assertEquals(0, code(owner, "ban_member", json("id", gid, "tagId", p, "ban", 1, "opType", 2)));
		assertEquals("1", hget(10, m(gid, c), "ban"));
		assertEquals("1", hget(10, m(gid, p), "group_ban"));
		assertEquals("1", hget(10, m(gid, c), "group_ban"));
		assertEquals(1, (int) memberRow(gid, p).getInt("ban"));
		assertEquals(1, (int) memberRow(gid, c).getInt("ban"));
	}

	@Test
	public void banMemberWaitsForTheMemberLock() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		assertEquals(0, whileLocked(gid, m, () -> code(owner, "ban_member", json("id", gid, "tagId", m, "ban", 1, "opType", 1)),
				() -> "1".equals(hget(10, m(gid, m), "ban")) ? 1 : 0));
		assertEquals("1", hget(10, m(gid, m), "ban"));
	}

	@Test
	public void blackMember() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int m = newMember(gid, owner);
		// black_rate is global in db1, so its old value is saved here and put back in the finally
		// block.
		String old = hget(1, "black_rate", "black");
		hset(1, "black_rate", "black", "40");
		try {
			ITObject d = data(owner, "group/black_member",
					json("id", gid, "tagId", p, "ban", 1, "ban_rate", 30, "ban_max_value", 500, "opType", 2));
			assertEquals(1, (int) d.getInt("ban"));
			assertEquals(500, (int) d.getInt("ban_max_value"));
		} finally {
			try (Jedis j = redis(1)) {
				if (old == null) {
					j.hdel("black_rate", "black");
				} else {
					j.hset("black_rate", "black", old);
				}
			}
		}
		try (Jedis j = redis(10)) {
			Map<String, String> h = j.hgetAll(m(gid, p));
			assertEquals("1", h.get("black"));
			assertEquals("1", h.get("group_black"));
			// The stored group_black_rate is 40, taken from black_rate, not the 30 that was sent;
			// group_black_key points at p's own hash.
			assertEquals("40", h.get("group_black_rate"));
			assertEquals("500", h.get("group_black_max_value"));
			assertEquals(m(gid, p), h.get("group_black_key"));
		}
		data(owner, "group/black_member", json("id", gid, "tagId", m, "ban", 1, "ban_rate", 30, "ban_max_value", 300, "opType", 2));
		// A plain member under the owner is blacklisted too, with its own max value of 300.
		assertEquals("300", hget(10, m(gid, m), "group_black_max_value"));
		assertEquals("1", hget(10, m(gid, m), "black"));
		// Targeting oneself is refused with 1014.
		assertEquals(1014, code(owner, "black_member", json("id", gid, "tagId", owner, "ban", 1, "ban_rate", 0,
				"ban_max_value", 0, "opType", 1)));
	}

	@Test
	public void blackMemberWaitsForTheMemberLock() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		assertEquals(0, whileLocked(gid, m, () -> code(owner, "black_member", json("id", gid, "tagId", m, "ban", 1, "ban_rate", 30,
				"ban_max_value", 300, "opType", 1)), () -> "1".equals(hget(10, m(gid, m), "black")) ? 1 : 0));
		assertEquals("1", hget(10, m(gid, m), "black"));
	}

	@Test
	public void blackMemberStoresTheFlagForOpType1() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		data(owner, "group/black_member", json("id", gid, "tagId", p, "ban", 2, "ban_rate", 30, "ban_max_value", 300, "opType", 1));
		// With opType 1, the ban value 2 is stored unchanged as black.
		assertEquals("2", hget(10, m(gid, p), "black"));
	}

	@Test
	public void getBlackMember() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int c = newMember(gid, p);
		hset(10, m(gid, p), "black", "2", "group_black", "1", "group_black_rate", "25", "group_black_max_value", "300",
				"group_black_now_value", "12");
		// c points at p's hash, so the rate, max and current value in the reply (25, 300, 12) and
		// the flags come from p, while playerid stays c.
		hset(10, m(gid, c), "group_black_key", m(gid, p));
		ITObject d = data(owner, "group/get_black_member", json("id", gid, "tagId", c));
		assertEquals(2, (int) d.getInt("black"));
		assertEquals(1, (int) d.getInt("group_black"));
		assertEquals(25, (int) d.getInt("ban_rate"));
		assertEquals(300, (int) d.getInt("ban_max_value"));
		assertEquals(12, (int) d.getInt("ban_value"));
		assertEquals(c, (int) d.getInt("playerid"));
	}

	@Test
	public void banPlay() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int pid = play(owner, gid).getInt("pid");
		assertEquals(0, code(owner, "ban_play", json("id", gid, "pid", pid, "ban", 1)));
		assertEquals("1", hget(11, "g{" + gid + "}:play:" + pid, "ban"));
	}

	@Test
	public void markPlay() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int[] pids = new int[6];
		for (int i = 0; i < 6; i++) {
			pids[i] = play(owner, gid).getInt("pid");
		}
		for (int i = 0; i < 5; i++) {
			// Five plays can be marked; the sixth is refused with 1 and gets no mark field.
			assertEquals(0, code(owner, "mark_play", json("id", gid, "pid", pids[i], "mark", true)));
		}
		assertEquals("1", hget(11, "g{" + gid + "}:play:" + pids[4], "mark"));
		assertEquals(1, code(owner, "mark_play", json("id", gid, "pid", pids[5], "mark", true)));
		assertNull(hget(11, "g{" + gid + "}:play:" + pids[5], "mark"));
		// Unmarking writes 0 rather than deleting the field, and it frees a slot, so the sixth
		// play can then be marked.
		assertEquals(0, code(owner, "mark_play", json("id", gid, "pid", pids[0], "mark", false)));
		assertEquals("0", hget(11, "g{" + gid + "}:play:" + pids[0], "mark"));
		assertEquals(0, code(owner, "mark_play", json("id", gid, "pid", pids[5], "mark", true)));
	}

	@Test
	public void updateInfo() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		String rest = ",\"notice\":\"hi\",\"ban\":true,\"dissolve_opt\":2,\"kick_opt\":2,\"ban_apply\":1,"
				+ "\"ban_chat1\":true,\"ban_chat2\":false,\"option\":3,\"show_num\":9}";
		// The name " New " is trimmed. Boolean ban is stored as "1", while ban_chat1 is stored as
		// the text "true".
		assertEquals(0, code(owner, "update_info", "{\"id\":" + gid + ",\"name\":\" New \"" + rest));
		try (Jedis j = redis(11)) {
			Map<String, String> g = j.hgetAll("g{" + gid + "}");
			assertEquals("New", g.get("name"));
			assertEquals("hi", g.get("notice"));
			assertEquals("1", g.get("ban"));
			assertEquals("3", g.get("option"));
			assertEquals("9", g.get("show_num"));
			assertEquals("true", g.get("ban_chat1"));
		}
		assertEquals("New", sql("SELECT name FROM groups WHERE id=" + gid).getTObject(0).getString("name"));
		// A blank name is refused with 1, and the stored name stays "New".
		assertEquals(1, code(owner, "update_info", "{\"id\":" + gid + ",\"name\":\"  \"" + rest));
		assertEquals("New", hget(11, "g{" + gid + "}", "name"));
	}

	@Test
	public void setMemberMgr() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		assertEquals(31, (int) data(owner, "group/set_member_mgr", json("id", gid, "tagId", m, "opt", 1)).getInt("permission"));
		assertEquals("2", hget(10, m(gid, m), "lev"));
		assertEquals("31", hget(10, m(gid, m), "permission"));
		assertEquals(2, (int) memberRow(gid, m).getInt("lev"));
		assertEquals(0, (int) data(owner, "group/set_member_mgr", json("id", gid, "tagId", m, "opt", 2)).getInt("permission"));
		assertEquals("3", hget(10, m(gid, m), "lev"));
		assertEquals(3, (int) memberRow(gid, m).getInt("lev"));
	}

	@Test
	public void setMemberMgrWaitsForTheMemberLock() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		// As with the ban lock test, the probe reports 1 if lev 2 shows early, and the change must
		// land only after the lock.
		assertEquals(0, whileLocked(gid, m, () -> code(owner, "set_member_mgr", json("id", gid, "tagId", m, "opt", 1)),
				() -> "2".equals(hget(10, m(gid, m), "lev")) ? 1 : 0));
		assertEquals("2", hget(10, m(gid, m), "lev"));
	}

	@Test
	public void setPartner() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newMember(gid, owner);
		ITObject d = data(owner, "group/set_partner", json("id", gid, "tagId", p, "opt", 1));
		assertEquals(owner, (int) d.getInt("parentId"));
		assertEquals(1, (int) d.getInt("partnerLev"));
		assertEquals("1", hget(10, m(gid, p), "partnerLev"));
		assertEquals(owner, (int) memberRow(gid, p).getInt("parentId"));
		int c = newMember(gid, p);
		// A partner named by a level-1 partner gets partnerLev 2, one level below its maker.
		assertEquals(2, (int) data(p, "group/set_partner", json("id", gid, "tagId", c, "opt", 1)).getInt("partnerLev"));
		assertEquals(2, (int) memberRow(gid, c).getInt("partnerLev"));
		try (Jedis j = redis(10)) {
			assertTrue(j.sismember("g{" + gid + "}:par_list:" + p, "" + c));
			// The new partner joins the par_list of every partner above it, here both p and the
			// owner.
			assertTrue(j.sismember("g{" + gid + "}:par_list:" + owner, "" + c));
		}
		// opt 2 sets partnerLev back to 0 in both stores.
		assertEquals(0, (int) data(p, "group/set_partner", json("id", gid, "tagId", c, "opt", 2)).getInt("partnerLev"));
		assertEquals("0", hget(10, m(gid, c), "partnerLev"));
		assertEquals(0, (int) memberRow(gid, c).getInt("partnerLev"));
	}

	@Test
	public void setReward() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p = newPartner(gid, owner);
		int pid = play(owner, gid).getInt("pid");
		int q = newMember(gid, p);
		data(p, "group/set_partner", json("id", gid, "tagId", q, "opt", 1));
		String rk = "g{" + gid + "}:reward:p" + pid;
		assertEquals(0, code(owner, "set_reward", json("id", gid, "tagId", p, "pid", pid, "value", 30, "partnerLev", 1, "all", false)));
		assertEquals(30.0, zscore(10, rk, p), 0);
		assertEquals(1, code(owner, "set_reward", json("id", gid, "tagId", p, "pid", pid, "value", 60, "partnerLev", 1, "all", false)));
		assertEquals(30.0, zscore(10, rk, p), 0);
		assertEquals(0, code(p, "set_reward", json("id", gid, "tagId", q, "pid", pid, "value", 20, "partnerLev", 2, "all", false)));
		assertEquals(1, code(p, "set_reward", json("id", gid, "tagId", q, "pid", pid, "value", 31, "partnerLev", 2, "all", false)));
		// lowering p by 5 lowers the partners below p by the same amount
		assertEquals(0, code(owner, "set_reward", json("id", gid, "tagId", p, "pid", pid, "value", 25, "partnerLev", 1, "all", false)));
		// Lowering p from 30 to 25 cuts 5 from everyone below, so q goes from 20 to 15.
		assertEquals(15.0, zscore(10, rk, q), 0);
	}

	@Test
	public void setRewardLowersRemainingPartnersAfterACancel() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner), pid = play(owner, gid).getInt("pid");
		int q = newPartner(gid, p), r = newPartner(gid, p);
		String rk = "g{" + gid + "}:reward:p" + pid;
		assertEquals(0, code(owner, "set_reward", json("id", gid, "tagId", p, "pid", pid, "value", 30, "partnerLev", 1, "all", false)));
		assertEquals(0, code(p, "set_reward", json("id", gid, "tagId", q, "pid", pid, "value", 25, "partnerLev", 2, "all", false)));
		// r, which had no reward, stops being a partner before the cut.
		data(p, "group/set_partner", json("id", gid, "tagId", r, "opt", 2));
		assertEquals(0, code(owner, "set_reward", json("id", gid, "tagId", p, "pid", pid, "value", 10, "partnerLev", 1, "all", false)));
		// Lowering p from 30 to 10 cuts 20, so q goes from 25 to 5 even after r's removal.
		assertEquals(5.0, zscore(10, rk, q), 0);
	}

	@Test
	public void createGroupRefusesBadNameAndSecondGroup() throws Exception {
		int owner = newUser();
		assertEquals(1, code(owner, "create_group", "{\"name\":\"\",\"type\":1,\"pay_type\":1}"));
		assertEquals(1, code(owner, "create_group", "{\"name\":\"   \",\"type\":1,\"pay_type\":1}"));
		// The name is a single emoji written as a surrogate pair; like empty and blank names, it
		// is refused with 1.
		assertEquals(1, code(owner, "create_group", "{\"name\":\"\\ud83d\\ude00\",\"type\":1,\"pay_type\":1}"));
		hset(0, session(owner), "mng", "1");
		// With mng 1 in the session, even a valid name is refused, and no group row is written.
		assertEquals(1, code(owner, "create_group", "{\"name\":\"a\",\"type\":1,\"pay_type\":1}"));
		assertEquals(0, sql("SELECT id FROM groups WHERE owner=" + owner).size());
		hset(0, session(owner), "mng", "2");
		newGroup(owner);
		int gid = nextId();
		try (Jedis j = redis(1)) {
			j.rpush("free_group", "" + gid);
			// A second group for the same owner is refused with 1027, and the taken id stays in
			// free_group, as the lrem count of 1 shows.
			assertEquals(1027, code(owner, "create_group", "{\"name\":\"b\",\"type\":1,\"pay_type\":1}"));
			assertEquals(1, (long) j.lrem("free_group", 0, "" + gid));
		}
		assertEquals(0, sql("SELECT id FROM groups WHERE id=" + gid).size());
	}

	@Test
	public void selfTargetRefused() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		assertEquals(1, code(owner, "invite_group_member", json("id", gid, "tagId", owner)));
		assertEquals(1, code(owner, "group_kick", json("id", gid, "tagId", owner)));
		// Self-targeted invites and kicks are refused, leaving the owner's opt and the member
		// count unchanged.
		assertEquals("1", hget(10, m(gid, owner), "opt"));
		assertEquals("1", hget(11, "g{" + gid + "}", "gms"));
	}

	@Test
	public void inviteRefusals() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		assertEquals(1, code(owner, "invite_group_member", json("id", gid, "tagId", nextId())));
		int plain = newUser();
		hset(0, session(plain), "invitation", "0");
		// A session with invitation 0 blocks the invite with 1031.
		assertEquals(1031, code(owner, "invite_group_member", json("id", gid, "tagId", plain)));
		int other = newUser();
		int m = newMember(newGroup(other), other);
		// A user who already belongs to another group is refused with 1001.
		assertEquals(1001, code(owner, "invite_group_member", json("id", gid, "tagId", m)));
		assertNull(hget(10, m(gid, plain), "opt"));
		assertNull(hget(10, m(gid, m), "opt"));
		assertEquals("1", hget(11, "g{" + gid + "}", "gms"));
	}

	@Test
	public void plainMemberAndOutsiderRefused() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		int u = newUser();
		// A plain member cannot invite or name partners (1024); an outsider cannot list members
		// (1002).
		assertEquals(1024, code(m, "invite_group_member", json("id", gid, "tagId", u)));
		assertEquals(1024, code(m, "set_partner", json("id", gid, "tagId", owner, "opt", 1)));
		assertEquals(1002, code(u, "get_group_members", json("id", gid, "limit", 0, "num", 10)));
		// A plain member cannot create managers and gets 1022.
		assertEquals(1022, code(m, "set_member_mgr", json("id", gid, "tagId", u, "opt", 1)));
		assertNull(hget(10, m(gid, u), "opt"));
	}

	@Test
	public void managerNeedsPermissionBits() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int mg = newMember(gid, owner);
		int mg2 = newMember(gid, owner);
		int m = newMember(gid, owner);
		data(owner, "group/set_member_mgr", json("id", gid, "tagId", mg, "opt", 1));
		data(owner, "group/set_member_mgr", json("id", gid, "tagId", mg2, "opt", 1));
		// Clearing any single PERMISSION_* bit from 31 refuses the matching action with 1014.
		hset(10, m(gid, mg), "permission", "" + (31 & ~GroupService.PERMISSION_ADD_MEMBER));
		assertEquals(1014, code(mg, "invite_group_member", json("id", gid, "tagId", newUser())));
		hset(10, m(gid, mg), "permission", "" + (31 & ~GroupService.PERMISSION_DEL_MEMBER));
		assertEquals(1014, code(mg, "group_kick", json("id", gid, "tagId", m)));
		hset(10, m(gid, mg), "permission", "" + (31 & ~GroupService.PERMISSION_BAN));
		assertEquals(1014, code(mg, "ban_member", json("id", gid, "tagId", m, "ban", 1, "opType", 1)));
		assertEquals("0", hget(10, m(gid, m), "ban"));
		hset(10, m(gid, mg), "permission", "31");
		// Even with all bits set, one manager cannot kick another.
		assertEquals(1014, code(mg, "group_kick", json("id", gid, "tagId", mg2)));
		assertEquals("1", hget(10, m(gid, mg2), "opt"));
		int u = newUser();
		assertEquals(0, code(mg, "invite_group_member", json("id", gid, "tagId", u)));
		// A member invited by a manager still gets parentId 0, not the manager's uid.
		assertEquals("0", hget(10, m(gid, u), "parentId"));
		assertEquals(0, code(mg, "group_kick", json("id", gid, "tagId", m)));
		assertEquals("2", hget(10, m(gid, m), "opt"));
	}

	@Test
	public void partnerActsOnlyBelowItself() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p1 = newPartner(gid, owner);
		int p2 = newPartner(gid, owner);
		int c1 = newMember(gid, p1);
		assertEquals("" + p1, hget(10, m(gid, c1), "parentId"));
		int pid = play(owner, gid).getInt("pid");
		// p2 is outside c1's branch, so every action on c1 is refused, and find_member returns an
		// empty list rather than an error.
		assertEquals(1003, code(p2, "set_partner", json("id", gid, "tagId", c1, "opt", 1)));
		assertEquals(1014, code(p2, "set_reward", json("id", gid, "tagId", c1, "pid", pid, "value", 0, "partnerLev", 2, "all", false)));
		assertEquals(1014, code(p2, "get_hp_total", json("id", gid, "tagId", c1)));
		assertEquals(1014, code(p2, "ban_member", json("id", gid, "tagId", c1, "ban", 1, "opType", 1)));
		assertEquals(1014, code(p2, "get_child_members", json("id", gid, "tagId", p1, "limit", 0, "num", 10)));
		assertEquals(1014, code(p2, "get_my_members", json("id", gid, "tagId", p1, "limit", 0, "num", 10, "type", 0, "online", 0)));
		assertEquals(0, data(p2, "group/find_member", json("id", gid, "tagId", c1)).getTArray("members").size());
		assertEquals("0", hget(10, m(gid, c1), "ban"));
		// c1's own partner p1 can ban and find it.
		assertEquals(0, code(p1, "ban_member", json("id", gid, "tagId", c1, "ban", 1, "opType", 1)));
		assertEquals("1", hget(10, m(gid, c1), "ban"));
		assertEquals(c1, (int) data(p1, "group/find_member", json("id", gid, "tagId", c1)).getTArray("members").getTObject(0).getInt("uid"));
	}

	@Test
	public void partnerKicksOnlyItsOwnMembersWhenGroupAllows() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int p1 = newPartner(gid, owner);
		int p2 = newPartner(gid, owner);
		int c1 = newMember(gid, p1);
		// Partners cannot kick by default; setting the group option to "1" lets p1 kick its own
		// member, but p2 still cannot.
		assertEquals(1014, code(p1, "group_kick", json("id", gid, "tagId", c1)));
		hset(11, "g{" + gid + "}", "option", "1");
		assertEquals(1014, code(p2, "group_kick", json("id", gid, "tagId", c1)));
		assertEquals("1", hget(10, m(gid, c1), "opt"));
		assertEquals(0, code(p1, "group_kick", json("id", gid, "tagId", c1)));
		assertEquals("2", hget(10, m(gid, c1), "opt"));
	}

	@Test
	public void kickRefusedWhileMemberHoldsPointsChildrenOrGames() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		hset(10, m(gid, m), "hp", "5");
		// A balance of 5 in hp gives 1015; with hp at 0, a balance of 3 in bank_hp gives 1036.
		assertEquals(1015, code(owner, "group_kick", json("id", gid, "tagId", m)));
		hset(10, m(gid, m), "hp", "0", "bank_hp", "3");
		assertEquals(1036, code(owner, "group_kick", json("id", gid, "tagId", m)));
		hset(10, m(gid, m), "bank_hp", "0");
		// A game record from an hour earlier gives 1014.
		exec(String.format("INSERT INTO room_rec_log(gid,uid,time) VALUES(%d,%d,%d)", gid, m, System.currentTimeMillis() / 1000 - 3600));
		assertEquals(1014, code(owner, "group_kick", json("id", gid, "tagId", m)));
		int p = newPartner(gid, owner);
		newMember(gid, p);
		// A partner with a member below it gives 1009.
		assertEquals(1009, code(owner, "group_kick", json("id", gid, "tagId", p)));
		int r = newMember(gid, owner);
		try (Jedis j = redis(0)) {
			j.hset("room:" + r, "status", "1");
			// A session pointing at a room with status 1 gives 1016.
			j.hset(session(r), "room", "room:" + r);
		}
		assertEquals(1016, code(owner, "group_kick", json("id", gid, "tagId", r)));
		// None of the refused kicks changed opt or removed a SQL row.
		for (int uid : new int[] { m, p, r }) {
			assertEquals("1", hget(10, m(gid, uid), "opt"));
			assertNotNull(memberRow(gid, uid));
		}
	}
}

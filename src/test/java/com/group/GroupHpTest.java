/*
 * Exercises the group controller's member endpoints end to end: each test makes a fresh owner,
 * group and members through the base class, calls endpoints by path with a JSON body, and then
 * reads Redis and the SQL tables directly. Code-only calls go through result, and calls that
 * return a payload go through data. The helpers here build member hash keys, seed reward balances,
 * create a play with fixed reward ceilings, and check that Redis and the group_member row hold the
 * same hp. Tests share no state, because every id comes fresh from newUser, newGroup or nextId.
 */
package com.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.google.gson.JsonParser;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.util.DateUtils;

import redis.clients.jedis.Jedis;

/** The hp, reward, bank, partner, mail and member-setting actions of GroupController. */
public class GroupHpTest extends ServerTestBase {

	/**
	 * Every per-member Redis key in these tests starts with this prefix. The braces make gid a
	 * Redis hash tag, so all keys of one group fall in the same cluster slot.
	 */
	private static String mkey(int gid, int uid) {
		return "g{" + gid + "}:m" + uid;
	}

	/**
	 * Long.parseLong throws NumberFormatException when the hp field is absent, so this is only
	 * valid for members that already have an hp field.
	 */
	private static long hp(int gid, int uid) {
		return Long.parseLong(hget(10, mkey(gid, uid), "hp"));
	}

	private static ITObject row(int gid, int uid) throws Exception {
		return sql("SELECT * FROM group_member WHERE groupId=" + gid + " AND uid=" + uid).getTObject(0);
	}

	/**
	 * Checks both stores on purpose, so an endpoint that updates Redis but not the group_member
	 * row (or the reverse) fails the test.
	 */
	private static void assertHp(int gid, int uid, long hp) throws Exception {
		assertEquals(hp, hp(gid, uid));
		assertEquals(hp, (long) row(gid, uid).getLong("hp"));
	}

	/**
	 * Sorting by reason gives a fixed row order when one call writes several rows. In the hp test,
	 * reason 8 (the credit) always comes before 9 (the debit).
	 */
	private static ITArray hpLog(int gid, int uid) throws Exception {
		return sql("SELECT mgr_id,reason,hp,cur_hp FROM group_hp_log WHERE gid=" + gid + " AND uid=" + uid + " ORDER BY reason");
	}

	/**
	 * The expected list boxes hp and cur as Long and the ids as Integer, matching getLong and
	 * getInt. Passing int literals for hp would box them as Integer, and the lists would never be
	 * equal. The row's JSON is the failure message.
	 */
	private static void assertLog(ITObject row, int mgr, int reason, long hp, long cur) {
		assertEquals(row.toJson(), List.of(mgr, reason, hp, cur),
				List.of(row.getInt("mgr_id"), row.getInt("reason"), row.getLong("hp"), row.getLong("cur_hp")));
	}

	/**
	 * A single endpoint both credits and moves hp. When tag equals the caller, the call credits
	 * the caller itself; otherwise it moves hp from the caller to tag, and a negative hp pulls hp
	 * back.
	 */
	private static int hpCall(int uid, int gid, int tag, int hp) throws Exception {
		return result(uid, "group/update_member_hp", json("id", gid, "tag", tag, "hp", hp));
	}

	/** The owner credits itself hp, then moves it to uid. */
	private static void giveHp(int gid, int owner, int uid, int hp) throws Exception {
		// The owner's balance goes up by hp and then down by hp, so it ends where it started. Only
		// uid keeps the hp, plus the log rows and mail that the move leaves behind.
		assertEquals(0, hpCall(owner, gid, owner, hp));
		assertEquals(0, hpCall(owner, gid, uid, hp));
	}

	/**
	 * Adds an ordinary member and then promotes it with opt 1. A failed promotion fails the
	 * calling test here rather than later.
	 */
	private static int manager(int gid, int owner) throws Exception {
		int uid = newMember(gid, owner);
		assertEquals(0, result(owner, "group/set_member_mgr", json("id", gid, "tagId", uid, "opt", 1)));
		return uid;
	}

	/** The reward counter as the game servers leave it, in Redis and in the member row. */
	private static void reward(int gid, int uid, long hp) throws Exception {
		// The take endpoints read the reward from the Redis string key and from the row's
		// reward_hp column. Both are written so the two stores agree before the call.
		try (Jedis j = redis(10)) {
			j.set(mkey(gid, uid) + ":reward_hp", "" + hp);
		}
		DataBase.use().executeUpdate("UPDATE group_member SET reward_hp=" + hp + " WHERE groupId=" + gid + " AND uid=" + uid);
	}

	/**
	 * The play's rewards_val of 100 and xipai_rewards_val of 50 become the max_value and
	 * xipai_max_value ceilings that the reward tests check against.
	 */
	private static int newPlay(int gid, int owner) throws Exception {
		int gameId = nextId();
		try (Jedis j = redis(1)) {
			j.hset("game:" + gameId, Map.of("gameType", "1", "maxPlayers", "4", "opt1", "8"));
		}
		String hpData = "{\"rewards_type\":1,\"rewardValueType\":1,\"rewards_val\":100,\"xipai_rewards_val\":50,\"times\":1,"
				+ "\"rewards_list\":[{\"pumpProportion\":5}]}";
		return data(owner, "group/add_play", json("id", gid, "hpOnOff", 1, "gtype", 1, "gameId", gameId, "name", "p",
				"config", "{\"opt\":1}", "hpData", hpData)).getInt("pid");
	}

	@Test
	public void updateMemberHpMovesHpBetweenOwnerAndMember() throws Exception {
		// Owner credits itself 1000 and moves 300, leaving 700 and 300. Pulling back 100 leaves
		// 800 and 200.
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		assertEquals(0, hpCall(owner, gid, owner, 1000));
		ITObject d = data(owner, "group/update_member_hp", json("id", gid, "tag", m, "hp", 300));
		assertEquals(List.of(700, 300), List.of(d.getInt("mhp"), d.getInt("hp")));
		assertHp(gid, owner, 700);
		assertHp(gid, m, 300);
		assertEquals(0, hpCall(owner, gid, m, -100));
		assertHp(gid, owner, 800);
		assertHp(gid, m, 200);
		// Each move logs one row for the member: the credit under reason 8 and the pull-back under
		// reason 9. cur_hp is the member's balance after the move (300, then 200).
		ITArray log = hpLog(gid, m);
		assertEquals(2, log.size());
		assertLog(log.getTObject(0), owner, 8, 300, 300);
		assertLog(log.getTObject(1), owner, 9, -100, 200);
	}

	@Test
	public void updateMemberScoreSetsScore() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		assertEquals(0, result(owner, "group/update_member_score", json("id", gid, "tag", m, "score", 5)));
		// The hash stores the score as a string, so the value is compared as "5".
		assertEquals("5", hget(10, mkey(gid, m), "score"));
	}

	@Test
	public void updateMemberQueueidSetsPartnerAndItsMembers() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner), c = newMember(gid, a);
		// Setting queueid on partner a must also reach c, which sits under a, not just a's own
		// hash.
		assertEquals(0, result(owner, "group/update_member_queueid", json("id", gid, "tag", a, "queueid", 7)));
		assertEquals("7", hget(10, mkey(gid, a), "queueid"));
		assertEquals("7", hget(10, mkey(gid, c), "queueid"));
	}

	@Test
	public void updateMemberQueueidRefusedWritesNothing() throws Exception {
		int owner = newUser(), gid = newGroup(owner), mgr = manager(gid, owner), m = newMember(gid, owner);
		// 31 with the 8 bit cleared is 23, which gives this manager a permission set without the
		// bit the queueid call checks.
		assertEquals(0, result(owner, "group/set_mgr_permission", json("id", gid, "tagId", mgr, "permission", 31 & ~8)));
		// Concatenating with "" turns a missing field into "null", so the later comparison also
		// holds when neither field existed. Including cache_ver shows the refused call did not
		// touch the hash at all.
		String before = hget(10, mkey(gid, m), "queueid"), ver = hget(10, mkey(gid, m), "cache_ver");
		assertEquals(1014, result(mgr, "group/update_member_queueid", json("id", gid, "tag", m, "queueid", 7)));
		assertEquals(List.of("" + before, "" + ver), List.of("" + hget(10, mkey(gid, m), "queueid"), "" + hget(10, mkey(gid, m), "cache_ver")));
	}

	@Test
	public void updateMemberQueueidWaitsForTheMemberLock() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner);
		// The second lambda runs while a's lock is held and reports whether queueid is already 7.
		// The final value and a later call by a itself show the update completed and nothing
		// stayed blocked.
		assertEquals(0, whileLocked(gid, a, () -> result(owner, "group/update_member_queueid", json("id", gid, "tag", a, "queueid", 7)),
				() -> "7".equals(hget(10, mkey(gid, a), "queueid")) ? 1 : 0));
		assertEquals("7", hget(10, mkey(gid, a), "queueid"));
		assertEquals(0, result(a, "group/update_member_queueid", json("id", gid, "tag", a, "queueid", 8)));
		assertEquals("8", hget(10, mkey(gid, a), "queueid"));
	}

	@Test
	public void updateMemberSeeidSetsSeeid() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		assertEquals(0, result(owner, "group/update_member_seeid", json("id", gid, "tag", m, "seeid", 9)));
		assertEquals("9", hget(10, mkey(gid, m), "seeid"));
	}

	@Test
	public void setXipaiRewardSetsValueUpToPlayCeiling() throws Exception {
		int owner = newUser(), gid = newGroup(owner), pid = newPlay(gid, owner), a = newPartner(gid, owner);
		String set = "group/set_xipai_reward";
		// The play's xipai ceiling is 50, so 30 is accepted and 60 is refused with 1. The stored
		// score stays 30.
		assertEquals(0, result(owner, set, json("id", gid, "tagId", a, "pid", pid, "partnerLev", 1, "value", 30, "all", false)));
		assertEquals(1, result(owner, set, json("id", gid, "tagId", a, "pid", pid, "partnerLev", 1, "value", 60, "all", false)));
		try (Jedis j = redis(10)) {
			assertEquals(30.0, j.zscore("g{" + gid + "}:xipai_reward:p" + pid, "" + a), 0);
		}
	}

	@Test
	public void getRewardsListsValuesAndCeilings() throws Exception {
		int owner = newUser(), gid = newGroup(owner), pid = newPlay(gid, owner), a = newPartner(gid, owner);
		assertEquals(0, result(owner, "group/set_reward", json("id", gid, "tagId", a, "pid", pid, "partnerLev", 1, "all", false, "value", 40)));
		assertEquals(0, result(owner, "group/set_xipai_reward", json("id", gid, "tagId", a, "pid", pid, "partnerLev", 1, "all", false, "value", 30)));
		ITObject d = data(owner, "group/get_rewards", json("id", gid, "tagId", a, "partnerLev", 1));
		ITObject r = d.getTArray("rewards").getTObject(0);
		// The expected values come from this test's two set calls (40 and 30) and from newPlay's
		// ceilings (100 and 50).
		assertEquals(List.of(pid, 40, 100, 30, 50), List.of(r.getInt("pid"), r.getInt("cur_value"), r.getInt("max_value"),
				r.getInt("xipai_cur_value"), r.getInt("xipai_max_value")));
		assertTrue(d.getBoolean("showxipai"));
	}

	@Test
	public void getTakeInfoReportsRewardAndDailyTakings() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		reward(gid, m, 500);
		long now = System.currentTimeMillis() / 1000;
		// Times are Unix seconds. Two reason-12 rows today add up to 50 for day_rewad, and one row
		// exactly 86400 seconds earlier gives 7 for day_rewad_1. total_hp is the seeded reward of
		// 500.
		for (long[] r : new long[][] { { 30, now }, { 20, now }, { 7, now - 86400 } }) {
			DataBase.use().executeUpdate(String.format(
					"INSERT INTO group_hp_log(gid,uid,reason,hp,time) VALUES(%d,%d,12,%d,%d)", gid, m, r[0], r[1]));
		}
		ITObject d = data(owner, "group/get_take_info", json("id", gid, "tagId", m));
		assertEquals(List.of(500L, 50L, 7L), List.of(d.getLong("total_hp"), d.getLong("day_rewad"), d.getLong("day_rewad_1")));
	}

	@Test
	public void takeHpMovesRewardToHp() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		reward(gid, m, 500);
		// Taking 200 of a 500 reward leaves hp 200 and r_hp 300.
		ITObject d = data(owner, "group/take_hp", json("id", gid, "tagId", m, "hp", 200));
		assertEquals(List.of(200L, 300L), List.of(d.getLong("hp"), d.getLong("r_hp")));
		try (Jedis j = redis(10)) {
			assertEquals("300", j.get(mkey(gid, m) + ":reward_hp"));
		}
		assertHp(gid, m, 200);
		assertEquals(300L, (long) row(gid, m).getLong("reward_hp"));
		// The log row has mgr_id 0. Its cur_hp is the reward left after the take (300), not the
		// member's hp.
		assertLog(hpLog(gid, m).getTObject(0), 0, 14, 200, 300);
	}

	@Test
	public void groupTakeHpDrainsRewardAndBank() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// After giveHp the member has 100. Banking 40 leaves 60 hp, and the reward adds 300.
		// Draining both must give 60 + 40 + 300 = 400 hp and zero bank and reward in every store.
		giveHp(gid, owner, m, 100);
		assertEquals(0, result(m, "group/save_bake_hp", json("id", gid, "hp", 40)));
		reward(gid, m, 300);
		assertEquals(0, result(owner, "group/group_take_hp", json("id", gid, "tagId", m)));
		assertHp(gid, m, 400);
		assertEquals("0", hget(10, mkey(gid, m), "bank_hp"));
		ITObject row = row(gid, m);
		assertEquals(List.of(0L, 0L), List.of(row.getLong("reward_hp"), row.getLong("bank_hp")));
		try (Jedis j = redis(10)) {
			assertEquals("0", j.get(mkey(gid, m) + ":reward_hp"));
		}
	}

	@Test
	public void groupTakeHpMovesARewardBeyondInt() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so the move and the stored hp
		// must stay in long arithmetic end to end.
		reward(gid, m, 3_000_000_000L);
		assertEquals(0, result(owner, "group/group_take_hp", json("id", gid, "tagId", m)));
		assertHp(gid, m, 3_000_000_000L);
	}

	@Test
	public void getBankHpReportsHpAndBank() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		giveHp(gid, owner, m, 100);
		assertEquals(0, result(m, "group/save_bake_hp", json("id", gid, "hp", 40)));
		ITObject d = data(m, "group/get_bank_hp", json("id", gid));
		// total_hp is the hp left outside the bank (100 - 40 = 60), not hp plus bank.
		assertEquals(List.of(60L, 40L), List.of(d.getLong("total_hp"), d.getLong("bank_hp")));
	}

	@Test
	public void saveAndTakeBankHpMoveHpAndBank() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		giveHp(gid, owner, m, 100);
		// Saving 40 of 100 gives hp 60 and b_hp 40. Taking 30 back gives hp 90 and b_hp 10.
		ITObject d = data(m, "group/save_bake_hp", json("id", gid, "hp", 40));
		assertEquals(List.of(60L, 40L), List.of(d.getLong("hp"), d.getLong("b_hp")));
		assertHp(gid, m, 60);
		assertEquals("40", hget(10, mkey(gid, m), "bank_hp"));
		assertEquals(40L, (long) row(gid, m).getLong("bank_hp"));
		d = data(m, "group/take_bank_hp", json("id", gid, "hp", 30));
		assertEquals(List.of(90L, 10L), List.of(d.getLong("hp"), d.getLong("b_hp")));
		assertHp(gid, m, 90);
		assertEquals("10", hget(10, mkey(gid, m), "bank_hp"));
		assertEquals(10L, (long) row(gid, m).getLong("bank_hp"));
		// The query filters by gid and reason but not uid, which is enough because only one member
		// moves bank hp here. Sorting by reason puts the take (16, hp -30) before the save (17, hp
		// 40). In both rows cur_hp is the bank balance after the move.
		ITArray log = sql("SELECT reason,hp,cur_hp FROM group_hp_log WHERE gid=" + gid + " AND reason IN (16,17) ORDER BY reason");
		assertEquals(List.of(16, -30L, 10L, 17, 40L, 40L), List.of(log.getTObject(0).getInt("reason"), log.getTObject(0).getLong("hp"),
				log.getTObject(0).getLong("cur_hp"), log.getTObject(1).getInt("reason"), log.getTObject(1).getLong("hp"),
				log.getTObject(1).getLong("cur_hp")));
	}

	@Test
	public void getPartnerDataListsPartnersWithMemberCounts() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner);
		newMember(gid, a);
		// Only partners are listed. total counts a's one member, and the owner itself does not
		// appear.
		ITArray list = data(owner, "group/get_partner_data", json("id", gid, "simple_all", 0, "limit", 0, "num", 10)).getTArray("members");
		assertEquals(1, list.size());
		assertEquals(List.of(a, 1, 1, "u" + a), List.of(list.getTObject(0).getInt("uid"), list.getTObject(0).getInt("partnerLev"),
				list.getTObject(0).getInt("total"), list.getTObject(0).getString("nick")));
	}

	@Test
	public void queryPartnerDataFindsPartnerByNick() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner);
		newMember(gid, owner);
		newMember(gid, a);
		// The owner's direct member is created so that the total of 1 proves only members under a
		// are counted.
		ITArray list = data(owner, "group/query_partner_data", json("id", gid, "qid", 0, "tagName", "u" + a)).getTArray("members");
		assertEquals(1, list.size());
		assertEquals(List.of(a, 1), List.of(list.getTObject(0).getInt("uid"), list.getTObject(0).getInt("total")));
	}

	@Test
	public void setMgrPermissionOnlyForManagers() throws Exception {
		int owner = newUser(), gid = newGroup(owner), mgr = manager(gid, owner), m = newMember(gid, owner);
		assertEquals(0, result(owner, "group/set_mgr_permission", json("id", gid, "tagId", mgr, "permission", 4)));
		assertEquals("4", hget(10, mkey(gid, mgr), "permission"));
		// On a member who is not a manager the call returns 1008, and the permission field stays
		// "0".
		assertEquals(1008, result(owner, "group/set_mgr_permission", json("id", gid, "tagId", m, "permission", 4)));
		assertEquals("0", hget(10, mkey(gid, m), "permission"));
	}

	@Test
	public void setBanDeskBansBothWaysAndLifts() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner), m3 = newMember(gid, owner);
		// The second call names m2 again and removes m3. The sets must stay symmetric: m1 and m2
		// list each other, and m3's set, which held m1 after the first call, ends empty.
		assertEquals(0, result(owner, "group/set_ban_desk", json("id", gid, "tagId", m1, "ban_list", List.of(m2, m3), "del_list", List.of())));
		assertEquals(0, result(owner, "group/set_ban_desk", json("id", gid, "tagId", m1, "ban_list", List.of(m2), "del_list", List.of(m3))));
		try (Jedis j = redis(11)) {
			assertEquals(Set.of("" + m2), j.smembers("ban{" + gid + "}:" + m1));
			assertEquals(Set.of("" + m1), j.smembers("ban{" + gid + "}:" + m2));
			assertEquals(Set.of(), j.smembers("ban{" + gid + "}:" + m3));
		}
	}

	@Test
	public void setBanDeskWithOnlyZeroAppliesRemovalsAndFreesTheLock() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		assertEquals(0, result(owner, "group/set_ban_desk", json("id", gid, "tagId", m1, "ban_list", List.of(m2), "del_list", List.of())));
		// A ban list holding only 0 still applies del_list. The ban_desk lock key must be gone
		// afterwards, so this path also releases the lock.
		assertEquals(0, result(owner, "group/set_ban_desk", json("id", gid, "tagId", m1, "ban_list", List.of(0), "del_list", List.of(m2))));
		try (Jedis j = redis(11)) {
			assertEquals(Set.of(), j.smembers("ban{" + gid + "}:" + m1));
			assertEquals(Set.of(), j.smembers("ban{" + gid + "}:" + m2));
			assertFalse(j.exists("lock:{ban_desk" + gid + "}"));
		}
	}

	@Test
	public void getBanDeskListListsBannedMembers() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		assertEquals(0, result(owner, "group/set_ban_desk", json("id", gid, "tagId", m1, "ban_list", List.of(m2), "del_list", List.of())));
		ITArray list = data(owner, "group/get_ban_desk_list", json("id", gid, "tagId", m1)).getTArray("ban_list");
		assertEquals(1, list.size());
		// Each entry carries the banned uid and its nick.
		assertEquals(List.of(m2, "u" + m2), List.of(list.getTObject(0).getInt("uid"), list.getTObject(0).getString("nick")));
	}

	@Test
	public void banDeskRefusalsGiveBackTheirConnection() throws Exception {
		int owner = newUser(), gid = newGroup(owner), mgr = manager(gid, owner), m = newMember(gid, owner);
		// With permission 15 both ban endpoints refuse this manager with 1014.
		assertEquals(0, result(owner, "group/set_mgr_permission", json("id", gid, "tagId", mgr, "permission", 15)));
		int before = lent(10);
		for (int i = 0; i < 2; i++) {
			assertEquals(1014, result(mgr, "group/get_ban_desk_list", json("id", gid, "tagId", m)));
			assertEquals(1014, result(mgr, "group/set_ban_desk", json("id", gid, "tagId", m, "ban_list", List.of(owner), "del_list", List.of())));
		}
		// Four refusals may raise lent(10) by at most 2, so the refusals cannot each keep what
		// lent counts.
		assertTrue(lent(10) < before + 3);
	}

	@Test
	public void movePartnerPutsPartnerUnderAnother() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner), b = newPartner(gid, owner);
		// Moving b under a makes b a second-level partner. The move must show in the reply, in the
		// Redis hash, in the row, and in a's par_list set.
		ITObject d = data(owner, "group/move_partner", json("id", gid, "tagId", b, "parId", a));
		assertEquals(List.of(a, 2), List.of(d.getInt("parentId"), d.getInt("partnerLev")));
		assertEquals(List.of("" + a, "2"), List.of(hget(10, mkey(gid, b), "parentId"), hget(10, mkey(gid, b), "partnerLev")));
		assertEquals(List.of(a, 2), List.of(row(gid, b).getInt("parentId"), row(gid, b).getInt("partnerLev")));
		try (Jedis j = redis(10)) {
			assertTrue(j.sismember("g{" + gid + "}:par_list:" + a, "" + b));
		}
		// The group's stop flag in database 11 must read "0" after the move, so the move does not
		// leave the group stopped.
		assertEquals("0", hget(11, "g{" + gid + "}", "stop"));
	}

	@Test
	public void movePartnerRefusesAMoveUnderItsOwnDownline() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner), b = newPartner(gid, a);
		// b is under a, so putting a under b would form a loop. The call returns 1, and both
		// parentId fields keep their old values.
		assertEquals(1, result(owner, "group/move_partner", json("id", gid, "tagId", a, "parId", b)));
		assertEquals(List.of("" + owner, "" + a), List.of(hget(10, mkey(gid, a), "parentId"), hget(10, mkey(gid, b), "parentId")));
	}

	@Test
	public void getMailListReturnsHpMailAndMarksRead() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// The hp move done by giveHp is what leaves the one mail read below.
		giveHp(gid, owner, m, 100);
		ITArray list = data(m, "group/get_mail_list", json("id", gid, "uid", m, "limit", 0, "num", 10)).getTArray("mail_list");
		assertEquals(1, list.size());
		// The mail array holds JSON strings rather than objects, so the test parses the array and
		// then parses the first element's string.
		ITObject mail = TObject.newFromJsonData(JsonParser.parseString(list.toJson()).getAsJsonArray().get(0).getAsString());
		assertEquals(List.of(owner, 100), List.of(mail.getInt("mgr_id"), mail.getInt("hp")));
		try (Jedis j = redis(10)) {
			// Listing mail resets the member's mail_tip score to 0.
			assertEquals(0.0, j.zscore("g{" + gid + "}:mail_tip", "" + m), 0);
		}
	}

	@Test
	public void delMailAllDropsMail() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		giveHp(gid, owner, m, 100);
		assertEquals(0, result(m, "group/del_mail_all", json("id", gid, "uid", m)));
		try (Jedis j = redis(10)) {
			assertFalse(j.exists("g{" + gid + "}:mail:" + m));
			assertEquals(0.0, j.zscore("g{" + gid + "}:mail_tip", "" + m), 0);
		}
	}

	@Test
	public void setAutoScoreStoresScaledScore() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner);
		// The score of 5 is stored as 5000, scaled by 1000 in both the hash and the row.
		assertEquals(0, result(owner, "group/set_auto_score", json("id", gid, "uid", a, "score", 5)));
		assertEquals("5000", hget(10, mkey(gid, a), "autoscore"));
		assertEquals(5000, (int) row(gid, a).getInt("autoscore"));
	}

	@Test
	public void setAutoScoreRefusedReportsFailure() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner), b = newPartner(gid, owner);
		// A sibling partner gets -1, and the hash never gains an autoscore field.
		assertEquals(-1, result(b, "group/set_auto_score", json("id", gid, "uid", a, "score", 5)));
		assertNull(hget(10, mkey(gid, a), "autoscore"));
	}

	@Test
	public void getXingyunhaoInfoListsRobotMembers() throws Exception {
		int owner = newUser(), gid = newGroup(owner), bot = newMember(gid, owner);
		newMember(gid, owner);
		int day = DateUtils.getBeginDay();
		// bot is marked only through the gods set in database 1 and a daily win key in database
		// 13. The second member has neither, so it must not be listed.
		try (Jedis j1 = redis(1); Jedis j13 = redis(13)) {
			j1.sadd("gods", "" + bot);
			j13.set(mkey(gid, bot) + ":total_win_self:d" + day, "70");
		}
		ITObject d = data(owner, "group/get_xingyunhao_info", json("id", gid, "limit", 0, "num", 10, "tt", 0, "bt", day, "et", day + 86400));
		// The shared gods set is cleaned up before the asserts, so a failing assert still leaves
		// the set as it was.
		try (Jedis j1 = redis(1)) {
			j1.srem("gods", "" + bot);
		}
		assertEquals(70L, (long) d.getLong("all_total_win"));
		ITArray list = d.getTArray("members");
		assertEquals(1, list.size());
		assertEquals(List.of(bot, 70), List.of(list.getTObject(0).getInt("uid"), list.getTObject(0).getInt("total_win")));
	}

	@Test
	public void groupResetPasswordStoresMd5() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		assertEquals(0, result(owner, "group/group_reset_password", json("id", gid, "tagId", m, "password", "abc")));
		// The stored value is a fixed 32-character hex string, not the plain password that was
		// sent.
		assertEquals("9098b617171e5464c43a69093fed6963", sql("SELECT password FROM account WHERE id=" + m).getTObject(0).getString("password"));
	}

	@Test
	public void groupResetPasswordNeedsRightsOverTarget() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner), p2 = newPartner(gid, owner);
		int pm = newMember(gid, p);
		// p may not act on a sibling partner (1014) or on a user outside the group (1002). It may
		// act on its own member pm.
		assertEquals(1014, result(p, "group/group_reset_password", json("id", gid, "tagId", p2, "password", "abc")));
		assertEquals(1002, result(p, "group/group_reset_password", json("id", gid, "tagId", newUser(), "password", "abc")));
		assertEquals("", sql("SELECT password FROM account WHERE id=" + p2).getTObject(0).getString("password"));
		assertEquals(0, result(p, "group/group_reset_password", json("id", gid, "tagId", pm, "password", "abc")));
	}

	@Test
	public void groupResetLockSetsLock() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// lockType 1 shows up as is_lock 1 on the account row.
		assertEquals(0, result(owner, "group/group_reset_lock", json("id", gid, "tagId", m, "lockType", 1)));
		assertEquals(1, (int) sql("SELECT is_lock FROM account WHERE id=" + m).getTObject(0).getInt("is_lock"));
	}

	@Test
	public void groupResetLockNeedsRightsOverTarget() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner);
		// A partner may not lock the owner, and the owner's is_lock stays 0.
		assertEquals(1014, result(p, "group/group_reset_lock", json("id", gid, "tagId", owner, "lockType", 1)));
		assertEquals(0, (int) sql("SELECT is_lock FROM account WHERE id=" + owner).getTObject(0).getInt("is_lock"));
	}

	@Test
	public void getPartnerListsAllForOwnerAndDownlineForPartner() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner), c = newPartner(gid, a);
		newPartner(gid, owner);
		// The owner sees all three partners, including c, which sits under a. Partner a sees only
		// c, at level 2.
		assertEquals(3, data(owner, "group/get_partner", json("id", gid)).getTArray("partners").size());
		ITArray list = data(a, "group/get_partner", json("id", gid)).getTArray("partners");
		assertEquals(1, list.size());
		assertEquals(List.of(c, 2), List.of(list.getTObject(0).getInt("uid"), list.getTObject(0).getInt("partnerLev")));
	}

	@Test
	public void banMemberPlaySetsAndClearsBannedPlays() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		assertEquals(0, result(owner, "group/ban_member_play", json("id", gid, "uid", m, "pids", List.of(3, 5))));
		// The pids are stored as one comma-joined string in the genusersplay hash, keyed by uid. A
		// call without pids removes the field.
		assertEquals("3,5", hget(2, "genusersplay", "" + m));
		assertEquals(0, result(owner, "group/ban_member_play", json("id", gid, "uid", m)));
		assertNull(hget(2, "genusersplay", "" + m));
	}

	@Test
	public void banMemberPlaySetListsBannedPlays() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		assertEquals(0, result(owner, "group/ban_member_play", json("id", gid, "uid", m, "pids", List.of(3, 5))));
		// The set endpoint reads the stored string back as an array.
		assertEquals("[3,5]", data(owner, "group/ban_member_play_set", json("id", gid, "uid", m)).getTArray("pids").toJson());
	}

	@Test
	public void mgrScriptRefusesShortManagerAndNegativeTarget() throws Exception {
		int owner = newUser(), gid = newGroup(owner), mgr = manager(gid, owner), a = newPartner(gid, owner);
		int b = newMember(gid, owner), c = newMember(gid, a);
		// mgr and a start with 100 each.
		giveHp(gid, owner, mgr, 100);
		giveHp(gid, owner, a, 100);
		// the refused call passes the controller's balance checks, then waits on a's lock while the other call spends the balance
		assertEquals(1013, whileLocked(gid, a, () -> hpCall(mgr, gid, a, 100), () -> hpCall(mgr, gid, b, 100)));
		// The locked call gets 1013 and changes nothing. mgr's 100 went to b.
		assertHp(gid, mgr, 0);
		assertHp(gid, a, 100);
		assertHp(gid, b, 100);
		// This time a spends its 100 on c during the lock, so mgr's pull of 100 from a gets 1012.
		assertEquals(1012, whileLocked(gid, a, () -> hpCall(mgr, gid, a, -100), () -> hpCall(a, gid, c, 100)));
		assertHp(gid, mgr, 0);
		assertHp(gid, a, 0);
		assertHp(gid, c, 100);
		// Neither refused move may leave a log row in either direction between mgr and a.
		assertEquals(0, sql(String.format("SELECT * FROM group_hp_log WHERE gid=%d AND (uid=%d AND mgr_id=%d OR uid=%d AND mgr_id=%d)",
				gid, mgr, a, a, mgr)).size());
	}

	@Test
	public void updateMemberHpChecksWhoMayActOnWhom() throws Exception {
		int owner = newUser(), gid = newGroup(owner), mgr = manager(gid, owner), a = newPartner(gid, owner), b = newMember(gid, owner);
		giveHp(gid, owner, mgr, 100);
		giveHp(gid, owner, a, 100);
		// An ordinary member crediting itself gets 1024.
		assertEquals(1024, hpCall(b, gid, b, 10));
		// A manager acting on the owner, and a partner acting on a manager or on a member outside
		// its downline, all get 1014.
		assertEquals(1014, hpCall(mgr, gid, owner, 10));
		assertEquals(1014, hpCall(a, gid, mgr, 10));
		assertEquals(1014, hpCall(a, gid, b, 10));
		// A manager crediting itself gets 1 rather than 1014.
		assertEquals(1, hpCall(mgr, gid, mgr, 10));
		// 31 with the 4 bit cleared is 27. After that, the manager's move to b is refused too.
		assertEquals(0, result(owner, "group/set_mgr_permission", json("id", gid, "tagId", mgr, "permission", 31 & ~4)));
		assertEquals(1014, hpCall(mgr, gid, b, 10));
		// Every call above was refused. The owner's net change from giveHp is zero, so balances
		// are exactly what giveHp left.
		assertHp(gid, owner, 0);
		assertHp(gid, mgr, 100);
		assertHp(gid, a, 100);
		assertHp(gid, b, 0);
	}

	@Test
	public void updateMemberHpChecksBalancesAndLimits() throws Exception {
		int owner = newUser(), gid = newGroup(owner), a = newPartner(gid, owner), c = newMember(gid, a);
		int big = Integer.MAX_VALUE - 100;
		giveHp(gid, owner, a, 200);
		// A zero amount gets 1.
		assertEquals(1, hpCall(owner, gid, a, 0));
		// a holds 200, so giving 201 fails. Pulling 1 from c (which holds 0) and debiting the
		// owner's own empty balance also fail, all with 1026.
		assertEquals(1026, hpCall(a, gid, c, 201));
		assertEquals(1026, hpCall(a, gid, c, -1));
		assertEquals(1026, hpCall(owner, gid, owner, -1));
		// big is Integer.MAX_VALUE - 100. The owner then adding 101 to itself would reach
		// MAX_VALUE + 1, so that call gets 1047.
		assertEquals(0, hpCall(owner, gid, owner, big));
		assertEquals(1047, hpCall(owner, gid, owner, 101));
		// Pulling 101 from a would also push the owner past the int range, even though a holds
		// 200, so 1047 covers the caller's own balance.
		assertEquals(1047, hpCall(owner, gid, a, -101));
		// After giving big to c the owner is at 0, and it credits itself 101. Sending c 101 more
		// would overflow c, so that call gets 1048, the code for the target's balance.
		assertEquals(0, hpCall(owner, gid, c, big));
		assertEquals(0, hpCall(owner, gid, owner, 101));
		assertEquals(1048, hpCall(owner, gid, c, 101));
		assertHp(gid, owner, 101);
		assertHp(gid, a, 200);
		assertHp(gid, c, big);
	}

	@Test
	public void takeHpRefusesMoreThanTheReward() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// With no reward, taking 10 gets 1035. With a reward of 100, taking 101 also gets 1035.
		assertEquals(1035, result(owner, "group/take_hp", json("id", gid, "tagId", m, "hp", 10)));
		reward(gid, m, 100);
		assertEquals(1035, result(owner, "group/take_hp", json("id", gid, "tagId", m, "hp", 101)));
		// Neither refusal touches the reward, hp or log in either store.
		try (Jedis j = redis(10)) {
			assertEquals("100", j.get(mkey(gid, m) + ":reward_hp"));
		}
		assertHp(gid, m, 0);
		assertEquals(100L, (long) row(gid, m).getLong("reward_hp"));
		assertEquals(0, hpLog(gid, m).size());
	}

	@Test
	public void bankMovesRefuseShortBalances() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		giveHp(gid, owner, m, 100);
		// An empty bank refuses a take of 10, and saving 101 out of 100 hp is refused, both with
		// 1035.
		assertEquals(1035, result(m, "group/take_bank_hp", json("id", gid, "hp", 10)));
		assertEquals(1035, result(m, "group/save_bake_hp", json("id", gid, "hp", 101)));
		assertEquals(0, result(m, "group/save_bake_hp", json("id", gid, "hp", 50)));
		// The bank holds 50, so taking 51 gets 1035 while the 50/50 split stays.
		assertEquals(1035, result(m, "group/take_bank_hp", json("id", gid, "hp", 51)));
		assertHp(gid, m, 50);
		assertEquals("50", hget(10, mkey(gid, m), "bank_hp"));
		assertEquals(50L, (long) row(gid, m).getLong("bank_hp"));
		// Only successful takes write reason 16 (see the bank test above), so no refused take may
		// leave one.
		assertEquals(0, sql("SELECT * FROM group_hp_log WHERE reason=16 AND gid=" + gid).size());
	}
}

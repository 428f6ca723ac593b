/*
 * Exercises the group/log server actions end to end, checking what each returns on data the test
 * itself lays down. Each test builds a group with newUser, newGroup, newMember and newPartner. It
 * then seeds data in one of two ways: through the server's own group actions (update_member_hp,
 * add_play, take_hp, the bank actions), or by writing rows straight into MySQL tables and counters
 * into Redis. Finally it calls one log action and checks fields of its reply. The helpers turn
 * key/value varargs into a request body, check result codes, and write rows and counters in the
 * shape the log actions read back. Time values are seconds, and every day window is built from
 * day() and DAY.
 */
package com.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.util.DateUtils;

import redis.clients.jedis.Jedis;

/** The group/log actions, on data made by the program's own actions or as other programs leave it. */
public class GroupLogTest extends ServerTestBase {

	/**
	 * Seconds in one day; used to step day() back for older rows and forward to close the
	 * [beginTime, endTime) window.
	 */
	private static final int DAY = 86400;

	/**
	 * Start of the current day from DateUtils.getBeginDay, on the same seconds scale as now(). It
	 * is both the window start sent to the actions and the day part of counter keys written by
	 * count.
	 */
	private static int day() {
		return DateUtils.getBeginDay();
	}

	/**
	 * Current Unix time in seconds, cut to int, matching the int time columns written by hpLog and
	 * record.
	 */
	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Posts to group/log/<action> and fails, with the whole reply JSON as the message, unless
	 * result is 0. It then hands back the reply's data object, so callers never see a refused call
	 * as data.
	 */
	private static ITObject data(int uid, String action, Object... kv) throws Exception {
		ITObject reply = post(uid, "group/log/" + action, json(kv));
		assertEquals(reply.toJson(), 0, (int) reply.getInt("result"));
		return reply.getTObject("data");
	}

	/**
	 * Returns the raw result code without asserting, for tests that expect a refusal code rather
	 * than data.
	 */
	private static int code(int uid, String action, Object... kv) throws Exception {
		return result(uid, "group/log/" + action, json(kv));
	}

	/**
	 * Runs a group action outside group/log and asserts it succeeded. The path doubles as the
	 * failure message, so a broken setup step names itself.
	 */
	private static void act(int uid, String path, Object... kv) throws Exception {
		assertEquals(path, 0, result(uid, "group/" + path, json(kv)));
	}

	/**
	 * The arguments are spliced in as text by String.format, and string values get their quotes
	 * from the format strings. Callers therefore pass only digits and plain keys.
	 */
	private static void exec(String sql, Object... args) throws Exception {
		DataBase.use().executeUpdate(String.format(sql, args));
	}

	/**
	 * Writes one group_hp_log row as another program would leave it. pid is always 0, and the test
	 * picks reason, hp, room, time and round directly.
	 */
	private static void hpLog(int gid, int uid, int mgr, int reason, int hp, String room, int time, int round,
			String info) throws Exception {
		// The column list is named here, so this insert does not depend on the table's column
		// order, unlike teamDay and record.
		exec("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,pid,roomid,time,info,round) VALUES(%d,%d,%d,%d,%d,0,'%s',%d,'%s',%d)",
				gid, uid, mgr, reason, hp, room, time, info, round);
	}

	/**
	 * Sets a per-day counter in Redis database 13 under key + ":d" + day, stored as a decimal
	 * string. For example, count("g5:round:p10", day(), 3) writes "3" at g5:round:p10:d<day()>,
	 * which the log actions read back over the requested day range.
	 */
	private static void count(String key, int day, int value) {
		// try-with-resources returns the connection at the end of each call; nothing is held
		// between calls.
		try (Jedis r = redis(13)) {
			r.set(key + ":d" + day, "" + value);
		}
	}

	/**
	 * Positional insert into team_round_stat_day for today: uid, parent, day, rounds, bigwins,
	 * win, reward. It relies on the table's column order.
	 */
	private static void teamDay(int uid, int parent, int rounds, int bigwins, int win, int reward) throws Exception {
		exec("INSERT INTO team_round_stat_day VALUES(%d,%d,%d,%d,%d,%d,%d)", uid, parent, day(), rounds, bigwins, win,
				reward);
	}

	/**
	 * Positional insert into room_rec_log: gid, uid, parent, room id, record key, time. The key is
	 * meant to name a Redis hash made by recHash, though tests also pass keys with no hash behind
	 * them.
	 */
	private static void record(int gid, int uid, int parent, String room, String key, int time) throws Exception {
		exec("INSERT INTO room_rec_log VALUES(%d,%d,%d,'%s','%s',%d)", gid, uid, parent, room, key, time);
	}

	/**
	 * Writes the record hash in Redis database 5 with create_time and roomid. It returns the key,
	 * so a call can sit inline as record's key argument and the two stay paired.
	 */
	private static String recHash(String key, String created) {
		try (Jedis r = redis(5)) {
			r.hset(key, Map.of("create_time", created, "roomid", "r"));
		}
		return key;
	}

	/** The owner credits himself 1000 and hands 300 of it to the member: all through update_member_hp. */
	private static void ownerFunds(int gid, int owner, int member) throws Exception {
		// Order matters: the owner first credits himself 1000 so he has hp to hand on. After both
		// calls he holds 700 and the member 300, which getHpCountInfo later sums back to 1000.
		act(owner, "update_member_hp", "id", gid, "tag", owner, "hp", 1000);
		act(owner, "update_member_hp", "id", gid, "tag", member, "hp", 300);
	}

	/** A play made by add_play (game hash as the game service leaves it); its pid. */
	private static int newPlay(int gid, int owner) throws Exception {
		// A fresh id from nextId keeps each test's game hash apart from others in the shared Redis
		// database.
		int game = nextId();
		try (Jedis r = redis(1)) {
			// add_play is called next and refers to this game by id, so the hash must exist before
			// that call.
			r.hset("game:" + game, Map.of("gameType", "1", "maxPlayers", "4", "opt1", "8"));
		}
		// Builds the add_play body by hand because it nests config and hpData objects. hpOnOff is
		// 0 and the reward value is 0.
		ITObject reply = post(owner, "group/add_play", String.format("{\"id\":%d,\"gameId\":%d,\"name\":\"p\",\"hpOnOff\":0,"
				+ "\"gtype\":1,\"config\":{\"opt\":1},\"hpData\":{\"rewards_type\":1,\"rewardValueType\":1,\"rewards_val\":0,\"times\":1}}",
				gid, game));
		assertEquals(reply.toJson(), 0, (int) reply.getInt("result"));
		// The pid the server assigned is what the counter keys in the play tests are built from.
		return reply.getTObject("data").getInt("pid");
	}

	/**
	 * Matches on String.valueOf(value), so an int uid or pid compares equal to the string field
	 * the server returns. Only the first match is returned. If nothing matches, the AssertionError
	 * carries the whole array for diagnosis.
	 */
	private static ITObject row(ITArray arr, String field, Object value) {
		for (int i = 0; i < arr.size(); i++) {
			if (String.valueOf(value).equals(arr.getTObject(i).getString(field))) {
				return arr.getTObject(i);
			}
		}
		throw new AssertionError(field + "=" + value + " not in " + arr.toJson());
	}

	/**
	 * Collects a field as strings into a set, dropping order and duplicates. Assertions on it test
	 * which values appear, not how many rows or in what order.
	 */
	private static Set<String> values(ITArray arr, String field) {
		Set<String> set = new HashSet<>();
		for (int i = 0; i < arr.size(); i++) {
			set.add(arr.getTObject(i).getString(field));
		}
		return set;
	}

	/**
	 * Adds up a field with getLong, so int-sized hp or counts cannot overflow the sum.
	 */
	private static long sum(ITArray arr, String field) {
		long s = 0;
		for (int i = 0; i < arr.size(); i++) {
			s += arr.getTObject(i).getLong(field);
		}
		return s;
	}

	@Test
	public void getRewardLogSumsTodaysRewardRows() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// Four rows fall in today's window. The fifth, five days back, lies outside it, and the
		// reason 7 row is not among the rows this action counts.
		hpLog(gid, m, 0, 12, 50, "100001", now(), 2, "");
		hpLog(gid, m, 0, 21, 30, "100002", now(), 1, "");
		hpLog(gid, m, 0, 12, 0, "100003", now(), 5, "");
		hpLog(gid, m, 0, 7, -5, "100001", now(), 1, "");
		hpLog(gid, m, 0, 12, 20, "100004", day() - 5 * DAY, 1, "");
		ITObject d = data(owner, "get_reward_log", "id", gid, "tagId", m, "limit", 0, "num", 10, "beginTime", day(),
				"endTime", day() + DAY);
		// total_num 3 counts the three reason 12 and 21 rows, including the zero-hp one, and
		// total_hp is 50 + 30 + 0 = 80. The listed rows hold only 50 and 30, so the zero-hp row is
		// counted but not listed.
		assertEquals(3, (int) d.getInt("total_num"));
		assertEquals(80, (int) d.getInt("total_hp"));
		assertEquals(Set.of("50", "30"), values(d.getTArray("reward_logs"), "hp"));
	}

	@Test
	public void getRewardCountReadsPlayOrGroupCounters() throws Exception {
		int owner = newUser(), gid = newGroup(owner);
		count("g" + gid + ":valid_room:p10", day(), 3);
		count("g" + gid + ":round:p10", day(), 5);
		count("g" + gid + ":hp_cost:p10", day(), 100);
		count("g" + gid + ":hp_reward:p10", day(), 40);
		count("g" + gid + ":round", day(), 9);
		ITObject d = data(owner, "get_reward_count", "id", gid, "pid", 10, "beginTime", day(), "endTime", day() + DAY);
		// gains is 60 = hp_cost 100 minus hp_reward 40, both read from the play 10 counters.
		// v_round and round come straight from their counters.
		assertEquals("[3, 5, 100, 60]", List.of(d.getInt("v_round"), d.getInt("round"), d.getInt("hp_cost"),
				d.getInt("gains")).toString());
		// With pid 0 the action reads the group-wide round counter, 9, not the play 10 one, 5.
		assertEquals(9, (int) data(owner, "get_reward_count", "id", gid, "pid", 0, "beginTime", day(), "endTime",
				day() + DAY).getInt("round"));
	}

	@Test
	public void getHplogMgrListsHpMovesOfTheType() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// ownerFunds leaves two moves with the owner as manager: his own +1000 and the member's
		// +300. Type 1 therefore lists both uids, and m_nick on the member's row names the owner.
		ownerFunds(gid, owner, m);
		ITArray logs = data(owner, "get_hplog_mgr", "id", gid, "limit", 0, "num", 10, "type", 1, "qid", 0,
				"tagName", "").getTArray("hp_logs");
		assertEquals(Set.of("" + owner, "" + m), values(logs, "uid"));
		assertEquals("u" + owner, row(logs, "uid", m).getString("m_nick"));
		assertEquals(300, (int) row(logs, "uid", m).getInt("hp"));
	}

	@Test
	public void getHplogMgrCountCountsOwnerHpMoves() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		ownerFunds(gid, owner, m);
		// upper: his own +1000 and m's +300; sub: the 300 taken from his own hp
		count("g" + gid + ":hp_cost", day(), 70);
		count("g" + gid + ":hp_cost", DateUtils.getBeginLastday(), 20);
		ITObject d = data(owner, "get_hplog_mgr_count", "id", gid);
		// hp_upper 1300 = 1000 + 300, the two credits. hp_sub 300 is the amount the owner's own hp
		// lost when handing it on.
		assertEquals(1300, (long) d.getLong("hp_upper"));
		assertEquals(300, (long) d.getLong("hp_sub"));
		assertEquals(70, (long) d.getLong("hp_cost"));
		assertEquals(20, (long) d.getLong("last_hp_cost"));
	}

	@Test
	public void getHplogMgrInfoListsManagersWithLevel() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		ownerFunds(gid, owner, m);
		// Only the owner moved hp, so one manager line comes back, carrying lev 1 and the same
		// 1300 and 300 as the counts.
		ITArray infos = data(owner, "get_hplog_mgr_info", "id", gid, "beginTime", day(), "endTime", day() + DAY,
				"type", 1).getTArray("infos");
		assertEquals(1, infos.size());
		ITObject info = infos.getTObject(0);
		assertEquals("u" + owner, info.getString("nick"));
		assertEquals(1, (int) info.getInt("lev"));
		assertEquals(1300, (long) info.getLong("hp_upper"));
		assertEquals(300, (long) info.getLong("hp_sub"));
	}

	@Test
	public void getHplogInfoListsMembersHpChanges() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		ownerFunds(gid, owner, m);
		// The reason 7 row for the same member is filtered out by choose 2, leaving only the +300
		// row that update_member_hp logged with reason 8.
		hpLog(gid, m, 0, 7, -5, "100001", now(), 1, "");
		ITArray logs = data(owner, "get_hplog_info", "id", gid, "tagId", m, "limit", 0, "num", 10, "choose", 2,
				"beginTime", day(), "endTime", day() + DAY).getTArray("hp_logs");
		assertEquals(1, logs.size());
		assertEquals(300, (int) logs.getTObject(0).getInt("hp"));
		assertEquals(8, (int) logs.getTObject(0).getInt("reason"));
		assertEquals("u" + owner, logs.getTObject(0).getString("m_nick"));
	}

	@Test
	public void getHplogDetailInfoListsOneRoomsGameRows() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// Four rows share room 123456 and one belongs to room 999999. The action keeps only two of
		// them.
		hpLog(gid, m, 0, 6, -20, "123456", now(), 1, "");
		hpLog(gid, m, 0, 7, -3, "123456", now(), 1, "");
		hpLog(gid, m, 0, 20, 0, "123456", now(), 1, "");
		hpLog(gid, m, 0, 6, -9, "999999", now(), 1, "");
		hpLog(gid, m, 0, 8, 40, "123456", now(), 1, "");
		ITArray logs = data(owner, "get_hplog_detail_info", "id", gid, "tagId", m, "roomId", "123456", "time", now())
				.getTArray("hp_logs");
		assertEquals(2, logs.size());
		// -23 = -20 + -3, the reason 6 and 7 rows of room 123456. That room's reason 20 and reason
		// 8 rows are left out, and so is room 999999.
		assertEquals(-23, sum(logs, "hp"));
	}

	@Test
	public void getHplogPumpListsPumpRowsAndTotals() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		hpLog(gid, m1, 0, 7, 5, "100001", now(), 1, "");
		hpLog(gid, m2, 0, 7, 7, "100001", now(), 1, "");
		count("g" + gid + ":hp_cost", day(), 12);
		count("g" + gid + ":hp_reward", day(), 4);
		count("g" + gid + ":round", day(), 6);
		// pump is -(win_score + round_reward) of the owner's direct members' team days
		teamDay(m1, owner, 3, 1, -30, 10);
		ITObject d = data(owner, "get_hplog_pump", "id", gid, "limit", 0, "num", 10, "beginTime", day(), "endTime",
				day() + DAY);
		ITArray logs = d.getTArray("hp_logs");
		assertEquals(2, logs.size());
		assertEquals("u" + m2, row(logs, "uid", m2).getString("nick"));
		// gains 8 = hp_cost 12 - hp_reward 4, and count 6 is today's round counter. Both come from
		// Redis, not from the two rows listed.
		assertEquals(8, (int) d.getInt("gains"));
		assertEquals(6, (int) d.getInt("count"));
		assertEquals(20, (int) d.getInt("pump"));
	}

	@Test
	public void getMemberRankSumsRoundsPerMember() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		// Positional group_member_log rows: gid, uid, pid 10, three numbers, time. The rank tests
		// show the fifth column summed as round and the sixth as score. m1 has two rows here and
		// m2 one.
		exec("INSERT INTO group_member_log VALUES(%d,%d,10,1,3,10,%d),(%d,%d,10,0,2,5,%d),(%d,%d,10,2,4,50,%d)", gid, m1,
				now(), gid, m1, now(), gid, m2, now());
		ITObject d = data(m1, "get_member_rank", "id", gid, "pid", 0, "limit", 0, "num", 10, "beginTime", day(),
				"endTime", day() + DAY);
		ITArray ranks = d.getTArray("ranks");
		// m1 ranks first with round 3 + 2 = 5 over m2's 4. The caller is m1, an ordinary member,
		// and gets the whole group's ranking.
		assertEquals(m1, (int) ranks.getTObject(0).getInt("uid"));
		assertEquals(5, (int) ranks.getTObject(0).getInt("round"));
		assertEquals("u" + m2, ranks.getTObject(1).getString("nick"));
		assertEquals(3, (int) d.getInt("allActiveNum"));
	}

	@Test
	public void getMemberStatJoinsRoundsPumpAndCharges() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		// m1 has round 3 and score 40; m2 has round 1 and score -10. Their hp rows add pump for m1
		// and a reason 18 change for m2.
		exec("INSERT INTO group_member_log VALUES(%d,%d,10,2,3,40,%d),(%d,%d,10,0,1,-10,%d)", gid, m1, now(), gid, m2,
				now());
		hpLog(gid, m1, 0, 7, 6, "100001", now(), 1, "");
		hpLog(gid, m2, 0, 18, 5, "", now(), 0, "");
		ITArray members = data(owner, "get_member_stat", "id", gid, "qid", 0, "partner_id", 0, "limit", 0, "num", 10,
				"tt", 0, "sortType", 0).getTArray("members");
		assertEquals(2, members.size());
		assertEquals(m1, (int) members.getTObject(0).getInt("uid"));
		// pump 6 is m1's reason 7 row.
		assertEquals(6, (int) members.getTObject(0).getInt("pump"));
		// m2's score of -5 is its logged score -10 plus the +5 of its reason 18 row.
		assertEquals(-5, (int) members.getTObject(1).getInt("score"));
	}

	@Test
	public void getPartnerStatListsPartnersWithTeamDay() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner);
		newMember(gid, p);
		newMember(gid, p);
		// Only p has a team day, so only he is listed. His rounds 8, bigwins 2 and win 100 come
		// back as total_round, valid_round and total_win.
		teamDay(p, owner, 8, 2, 100, 0);
		ITArray members = data(owner, "get_partner_stat", "id", gid, "limit", 0, "num", 10, "tt", 0, "bt", day(), "et",
				day() + DAY).getTArray("members");
		assertEquals(1, members.size());
		ITObject line = members.getTObject(0);
		assertEquals(p, (int) line.getInt("uid"));
		// total counts p's two members.
		assertEquals(2, (int) line.getInt("total"));
		assertEquals(8, (int) line.getInt("total_round"));
		assertEquals(2, (int) line.getInt("valid_round"));
		assertEquals(100, (int) line.getInt("total_win"));
		assertEquals(3, (long) line.getTObject("hpall").getLong("total_member"));
	}

	@Test
	public void findPartnerStatGivesOnePartner() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner);
		// A second partner with no data shows tagId narrowing the list to one line.
		newPartner(gid, owner);
		newMember(gid, p);
		teamDay(p, owner, 4, 1, -20, 0);
		ITArray members = data(owner, "find_partner_stat", "id", gid, "tagId", p, "limit", 0, "num", 10, "tt", 0, "bt",
				day(), "et", day() + DAY).getTArray("members");
		assertEquals(1, members.size());
		assertEquals(p, (int) members.getTObject(0).getInt("uid"));
		assertEquals(1, (int) members.getTObject(0).getInt("total"));
		assertEquals(-20, (int) members.getTObject(0).getInt("total_win"));
	}

	@Test
	public void getPartnerStatMemberListsSubPartners() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner);
		// The owner's own plain member must not appear; only partner p is listed under the owner.
		newMember(gid, owner);
		newMember(gid, p);
		teamDay(p, owner, 5, 0, 0, 0);
		// The brace form g{gid} is the key shape read here; reward_tongji takes this d_reward
		// counter.
		count("g{" + gid + "}:m" + p + ":d_reward", day(), 9);
		ITArray members = data(owner, "get_partner_stat_member", "id", gid, "uid", owner, "root_uid", owner, "limit", 0,
				"num", 10, "tt", 0, "bt", day(), "et", day() + DAY).getTArray("members");
		assertEquals(1, members.size());
		assertEquals(p, (int) members.getTObject(0).getInt("uid"));
		assertEquals(5, (int) members.getTObject(0).getInt("total_round"));
		assertEquals(9, (int) members.getTObject(0).getInt("reward_tongji"));
	}

	@Test
	public void partnerStatMemberOnlyForOwnBranch() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner), p2 = newPartner(gid, owner);
		// p asks about p2's branch, which is not his, and both the list and the find action refuse
		// with the same code. Asking about himself succeeds.
		assertEquals(1014, code(p, "get_partner_stat_member", "id", gid, "uid", p2, "root_uid", owner, "limit", 0,
				"num", 10, "tt", 1));
		assertEquals(1014, code(p, "find_partner_stat_member", "id", gid, "uid", p2, "root_uid", owner, "tagId", p2,
				"limit", 0, "num", 10, "tt", 1));
		assertEquals(0, code(p, "get_partner_stat_member", "id", gid, "uid", p, "root_uid", owner, "limit", 0,
				"num", 10, "tt", 1));
	}

	@Test
	public void findPartnerStatMemberGivesRewardsOfOnePartner() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner), p2 = newPartner(gid, owner);
		// reward_tongji reads p's reward_log counter. reward_hp reads the part of it tied to the
		// owner through the reward_log_to:par<owner> key. p2's 50 is left out because tagId
		// selects p.
		count("g{" + gid + "}:m" + p + ":reward_log", day(), 11);
		count("g{" + gid + "}:m" + p + ":reward_log_to:par" + owner, day(), 4);
		count("g{" + gid + "}:m" + p2 + ":reward_log", day(), 50);
		ITArray members = data(owner, "find_partner_stat_member", "id", gid, "uid", owner, "root_uid", owner, "tagId",
				p, "limit", 0, "num", 10, "tt", 0, "bt", day(), "et", day() + DAY).getTArray("members");
		assertEquals(1, members.size());
		assertEquals(11, (int) members.getTObject(0).getInt("reward_tongji"));
		assertEquals(4, (int) members.getTObject(0).getInt("reward_hp"));
	}

	@Test
	public void getDirectStatMemberListsPartnerAndPlainMembers() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner);
		// Under p sit two members. The owner's third member sits outside p's branch.
		int m1 = newMember(gid, p);
		newMember(gid, p);
		newMember(gid, owner);
		count("g{" + gid + "}:m" + m1 + ":reward_log", day(), 2);
		count("g{" + gid + "}:m" + m1 + ":reward_log_to:par" + p, day(), 6);
		ITArray members = data(owner, "get_direct_stat_member", "id", gid, "uid", p, "root_uid", owner, "limit", 0,
				"num", 10, "tt", 0, "bt", day(), "et", day() + DAY).getTArray("members");
		// Three lines come back for p's branch. m1's reward figures come from his reward_log
		// counter and the reward_log_to:par<p> share.
		assertEquals(3, members.size());
		assertEquals("u" + m1, row(members, "uid", m1).getString("nick"));
		assertEquals(2, (int) row(members, "uid", m1).getInt("reward_tongji"));
		assertEquals(6, (int) row(members, "uid", m1).getInt("reward_hp"));
	}

	@Test
	public void directStatMemberOnlyForOwnBranch() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner), p2 = newPartner(gid, owner);
		assertEquals(1014, code(p, "get_direct_stat_member", "id", gid, "uid", p2, "root_uid", owner, "limit", 0,
				"num", 10, "tt", 1));
	}

	@Test
	public void getPartnerStatPlayGivesCountersPerPlay() throws Exception {
		int owner = newUser(), gid = newGroup(owner), pid = newPlay(gid, owner), p = newPartner(gid, owner);
		// Per-play counters for p: round from valid_round:p<pid>, pump from hp_cost:m<p>:p<pid>,
		// award from the play's reward_log. The hp_cost key uses the brace-free g<gid> form.
		count("g{" + gid + "}:m" + p + ":valid_round:p" + pid, day(), 3);
		count("g" + gid + ":hp_cost:m" + p + ":p" + pid, day(), 20);
		count("g{" + gid + "}:m" + p + ":p" + pid + ":reward_log", day(), 7);
		ITArray members = data(owner, "get_partner_stat_play", "id", gid, "uid", p, "parent_id", owner, "limit", 0,
				"num", 10, "tt", 0, "bt", day(), "et", day() + DAY).getTArray("members");
		assertEquals(1, members.size());
		ITObject line = row(members, "pid", pid);
		assertEquals("[3, 20, 7]", List.of(line.getInt("round"), line.getInt("pump"), line.getInt("award"))
				.toString());
	}

	@Test
	public void getPartnerStatPlayReadsMonthCounters() throws Exception {
		int owner = newUser(), gid = newGroup(owner), pid = newPlay(gid, owner), p = newPartner(gid, owner);
		// With tt 2 the action reads month counters, keyed with ":m" plus getBeginLastMonth and no
		// ":d" day suffix, so these are set directly rather than through count.
		String month = ":m" + DateUtils.getBeginLastMonth();
		try (Jedis r = redis(13)) {
			r.set("g{" + gid + "}:m" + p + ":valid_round:p" + pid + month, "3");
			r.set("g" + gid + ":hp_cost:m" + p + ":p" + pid + month, "20");
			r.set("g{" + gid + "}:m" + p + ":p" + pid + ":reward_log" + month, "7");
		}
		ITObject line = row(data(owner, "get_partner_stat_play", "id", gid, "uid", p, "parent_id", owner, "limit", 0,
				"num", 10, "tt", 2).getTArray("members"), "pid", pid);
		assertEquals("[3, 20, 7]", List.of(line.getInt("round"), line.getInt("pump"), line.getInt("award")).toString());
	}

	@Test
	public void partnerStatPlayOnlyForOwnBranch() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner), p2 = newPartner(gid, owner);
		assertEquals(1014, code(p, "get_partner_stat_play", "id", gid, "uid", p2, "parent_id", owner, "limit", 0,
				"num", 10, "tt", 1));
	}

	@Test
	public void getCostCountGivesGroupCountersPerPlay() throws Exception {
		int owner = newUser(), gid = newGroup(owner), pid = newPlay(gid, owner);
		// The group counters for one play come back multiplied by 100 in cosume_logs. For example,
		// round 4 → 400 and diamo_cost 2 → 200.
		count("g" + gid + ":round:p" + pid, day(), 4);
		count("g" + gid + ":valid_room:p" + pid, day(), 3);
		count("g" + gid + ":no_valid_room:p" + pid, day(), 1);
		count("g" + gid + ":diamo_cost:p" + pid, day(), 2);
		ITObject line = row(data(owner, "get_cost_count", "id", gid, "beginTime", day(), "endTime", day() + DAY)
				.getTArray("cosume_logs"), "pid", pid);
		assertEquals("[400, 300, 100, 200]", List.of(line.getInt("round"), line.getInt("valid"),
				line.getInt("no_valid"), line.getInt("diamo_cost")).toString());
	}

	@Test
	public void getRoundCountGivesThirtyDays() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		count("g" + gid + ":round:p10", day(), 5);
		count("g" + gid + ":round:p10", day() - 3 * DAY, 2);
		// The caller is an ordinary member, and the action still answers for the group's play 10.
		ITArray rounds = data(m, "get_round_count", "id", gid, "pid", 10).getTArray("rounds");
		assertEquals(30, rounds.size());
		// Thirty days, oldest first: index 29 is today (5) and index 26 is three days back (2).
		// Every other day is 0, so the sum is 7.
		assertEquals(day(), (int) rounds.getTObject(29).getInt("time"));
		assertEquals(5, (int) rounds.getTObject(29).getInt("num"));
		assertEquals(2, (int) rounds.getTObject(26).getInt("num"));
		assertEquals(7, sum(rounds, "num"));
	}

	@Test
	public void getHpconsumeCountGivesThreeDays() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		// consume_hp keys use the brace-free g<gid> form and come back as three days, oldest
		// first: two days back 0, yesterday 4, today 15.
		count("g" + gid + ":m" + m + ":consume_hp", day(), 15);
		count("g" + gid + ":m" + m + ":consume_hp", day() - DAY, 4);
		ITArray list = data(m, "get_hpconsume_count", "id", gid, "tagId", m).getTArray("list");
		assertEquals(3, list.size());
		assertEquals(0, (int) list.getTObject(0).getInt("num"));
		assertEquals(4, (int) list.getTObject(1).getInt("num"));
		assertEquals(15, (int) list.getTObject(2).getInt("num"));
	}

	@Test
	public void hpconsumeCountOnlyForSelfOrChildren() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner), m2 = newMember(gid, owner);
		// A member asking about another member is refused, while the owner asking about the same
		// member succeeds.
		assertEquals(1014, code(m, "get_hpconsume_count", "id", gid, "tagId", m2));
		assertEquals(0, code(owner, "get_hpconsume_count", "id", gid, "tagId", m2));
	}

	@Test
	public void getRecordsListsRecentRecordsNewestFirst() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		record(gid, m1, 0, "100001", recHash("rec" + gid + ":1", "t1"), now() - 100);
		record(gid, m2, 0, "100002", recHash("rec" + gid + ":2", "t2"), now());
		// No hash is written for the ":gone" key, and the ":old" record lies five days back. Of
		// the four rows, only the two recent ones with a hash are expected back.
		record(gid, m1, 0, "100003", "rec" + gid + ":gone", now() - 50);
		record(gid, m2, 0, "100004", recHash("rec" + gid + ":old", "t0"), day() - 5 * DAY);
		ITArray recs = data(owner, "get_records", "platform", "w", "id", gid, "limit", 0, "num", 10, "qid", 0)
				.getTArray("records");
		assertEquals(2, recs.size());
		// Newest first: the record at now() comes before the one at now() - 100, and create_time
		// is read from its hash.
		assertEquals("rec" + gid + ":2", recs.getTObject(0).getString("military_id"));
		assertEquals("t1", recs.getTObject(1).getString("create_time"));
	}

	@Test
	public void getPersonRecordsGivesOwnRoomsTotalAndConsume() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner), other = newMember(gid, owner);
		String a = recHash("rec" + gid + ":a", "ta");
		record(gid, m, 0, "111111", a, now() - 10);
		// Two rows for the same room and key, plus one more for another room, give m three rows.
		// total counts all three, while the records list holds each key once.
		record(gid, m, 0, "111111", a, now() - 5);
		record(gid, m, 0, "222222", recHash("rec" + gid + ":b", "tb"), now());
		record(gid, other, 0, "333333", recHash("rec" + gid + ":c", "tc"), now());
		// consume comes from today's consume_hp counter for the caller.
		count("g" + gid + ":m" + m + ":consume_hp", day(), 25);
		ITObject d = data(m, "get_person_records", "platform", "w", "id", gid, "limit", 0, "num", 10, "qid", m, "tt", 0);
		assertEquals(3, (int) d.getInt("total"));
		assertEquals(25, (int) d.getInt("consume"));
		assertEquals(Set.of("rec" + gid + ":a", "rec" + gid + ":b"), values(d.getTArray("records"), "military_id"));
	}

	@Test
	public void findRecordRoomGivesTheRoomsRecordsOnce() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		String a = recHash("rec" + gid + ":a", "ta"), b = recHash("rec" + gid + ":b", "tb");
		record(gid, m1, 0, "654321", a, now());
		// The same key a appears for two players and a third row adds key b in the same room. rec
		// lists each key once, and room 111111 is left out.
		record(gid, m2, 0, "654321", a, now());
		record(gid, m1, 0, "654321", b, now());
		record(gid, m1, 0, "111111", recHash("rec" + gid + ":c", "tc"), now());
		ITObject d = data(owner, "find_record_room", "platform", "w", "id", gid, "roomid", "654321");
		assertTrue(d.getBoolean("is_rec"));
		assertEquals(2, d.getTArray("rec").size());
		assertEquals(Set.of(a, b), values(d.getTArray("rec"), "military_id"));
	}

	@Test
	public void getTakeLogListsRewardWithdrawals() throws Exception {
		int owner = newUser(), gid = newGroup(owner), p = newPartner(gid, owner);
		try (Jedis r = redis(10)) {
			// The reward balance for p is set in Redis database 10 so that take_hp has 200 to
			// withdraw.
			r.set("g{" + gid + "}:m" + p + ":reward_hp", "500");
		}
		act(p, "take_hp", "id", gid, "hp", 200);
		// A reason 12 row written directly for p must not show up in the take log; only the
		// withdrawal's 200 does.
		hpLog(gid, p, 0, 12, 30, "", now(), 0, "");
		ITArray logs = data(owner, "get_take_log", "id", gid, "tagId", p, "limit", 0, "num", 10, "beginTime", day(),
				"endTime", day() + DAY).getTArray("hp_logs");
		assertEquals(1, logs.size());
		assertEquals(200, (int) logs.getTObject(0).getInt("hp"));
	}

	@Test
	public void getBankLogListsSavesAndTakes() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		ownerFunds(gid, owner, m);
		// This relies on the 300 from ownerFunds. The save is listed as +100 and the take as -40.
		act(m, "save_bake_hp", "id", gid, "hp", 100);
		act(m, "take_bank_hp", "id", gid, "hp", 40);
		ITArray logs = data(m, "get_bank_log", "id", gid, "limit", 0, "num", 10, "beginTime", day(), "endTime",
				day() + DAY).getTArray("hp_logs");
		assertEquals(Set.of("100", "-40"), values(logs, "hp"));
	}

	@Test
	public void getBankLogListsMovesMadeOnTheMembersBankByAnother() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		ownerFunds(gid, owner, m);
		// With tagId the owner works on m's bank. The moves are listed in m's bank log, and the
		// owner's own bank log stays empty.
		act(owner, "save_bake_hp", "id", gid, "tagId", m, "hp", 50);
		act(owner, "take_bank_hp", "id", gid, "tagId", m, "hp", 20);
		ITArray logs = data(m, "get_bank_log", "id", gid, "limit", 0, "num", 10, "beginTime", day(), "endTime",
				day() + DAY).getTArray("hp_logs");
		assertEquals(Set.of("50", "-20"), values(logs, "hp"));
		assertEquals(0, data(owner, "get_bank_log", "id", gid, "limit", 0, "num", 10, "beginTime", day(), "endTime",
				day() + DAY).getTArray("hp_logs").size());
	}

	@Test
	public void getHpCountInfoSumsGroupHpAndPartnerRewards() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner), p = newPartner(gid, owner);
		ownerFunds(gid, owner, m);
		// p's hp is forced to -50 directly in group_member to give a negative balance.
		exec("UPDATE group_member SET hp=-50 WHERE groupId=%d AND uid=%d", gid, p);
		try (Jedis r = redis(10)) {
			r.set("g{" + gid + "}:m" + p + ":reward_hp", "80");
		}
		ITObject d = data(owner, "get_hp_count_info", "id", gid);
		// hp_num1 1000 is the owner's 700 plus m's 300. hp_num2 50 is the size of p's -50. hp_num3
		// 80 is p's reward_hp in Redis.
		assertEquals(1000, (long) d.getLong("hp_num1"));
		assertEquals(50, (long) d.getLong("hp_num2"));
		assertEquals(80, (long) d.getLong("hp_num3"));
	}

	@Test
	public void roleChecksRefuseOtherMembers() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner), p = newPartner(gid, owner);
		int p2 = newPartner(gid, owner), pm = newMember(gid, p), outsider = newUser();
		// Each call pairs a caller with an action they may not use and checks the exact refusal
		// code. The pm case shows a partner may read a member of his own branch.
		assertEquals(1008, code(p, "get_hplog_mgr_count", "id", gid));
		assertEquals(1022, code(p, "get_reward_count", "id", gid, "pid", 0, "beginTime", day(), "endTime", day()));
		assertEquals(1024, code(m, "get_hplog_info", "id", gid, "tagId", m, "limit", 0, "num", 1, "choose", 2,
				"beginTime", 0, "endTime", 0));
		assertEquals(1014, code(p, "get_hplog_info", "id", gid, "tagId", m, "limit", 0, "num", 1, "choose", 2,
				"beginTime", 0, "endTime", 0));
		assertEquals(0, code(p, "get_hplog_info", "id", gid, "tagId", pm, "limit", 0, "num", 1, "choose", 2,
				"beginTime", 0, "endTime", 0));
		assertEquals(1014, code(p, "get_reward_log", "id", gid, "tagId", m, "limit", 0, "num", 1, "beginTime", 0,
				"endTime", 0));
		assertEquals(1014, code(p, "get_take_log", "id", gid, "tagId", m, "limit", 0, "num", 1, "beginTime", 0,
				"endTime", 0));
		assertEquals(1024, code(m, "get_take_log", "id", gid, "limit", 0, "num", 1, "beginTime", 0, "endTime", 0));
		assertEquals(1014, code(p, "find_partner_stat", "id", gid, "tagId", p2, "limit", 0, "num", 1, "tt", 1));
		assertEquals(1014, code(p, "get_member_stat", "id", gid, "qid", m, "partner_id", 0, "limit", 0, "num", 1,
				"tt", 0, "sortType", 0));
		// The caller belongs to no group.
		assertEquals(1002, code(outsider, "get_round_count", "id", gid, "pid", 0));
	}

	@Test
	public void hplogChooseAndMgrTypeSelectReasons() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner);
		ownerFunds(gid, owner, m);
		// hp equals reason on each row, and these rows sit beside ownerFunds' reason 8 credit to
		// m.
		for (int reason : new int[] { 7, 12, 14, 15, 21 }) {
			hpLog(gid, m, 0, reason, reason, "", now(), 0, "");
		}
		// Each entry is "choose:expected reasons". For example, 24 = 8 | 16 yields 7 and 12
		// together, the union of what 8 and 16 give alone, and 0 yields no rows.
		String[] chosen = { "8:7", "16:12", "64:14", "1:15", "128:21", "24:7,12", "0:" };
		for (String c : chosen) {
			ITArray logs = data(owner, "get_hplog_info", "id", gid, "tagId", m, "limit", 0, "num", 10, "choose",
					Integer.parseInt(c.split(":")[0]), "beginTime", day(), "endTime", day() + DAY).getTArray("hp_logs");
			Set<String> want = c.endsWith(":") ? Set.of() : Set.of(c.split(":")[1].split(","));
			assertEquals(c, want, values(logs, "reason"));
		}
		ITArray subs = data(owner, "get_hplog_mgr", "id", gid, "limit", 0, "num", 10, "type", 2, "qid", 0)
				.getTArray("hp_logs");
		assertEquals(1, subs.size());
		// Type 2 lists the single -300 row from the owner handing hp to m, with m as its mgr_id.
		assertEquals(-300, (int) subs.getTObject(0).getInt("hp"));
		assertEquals(m, (int) subs.getTObject(0).getInt("mgr_id"));
		// qid narrows type 1 to rows of that uid, so only m's +300 remains and the owner's +1000
		// drops out.
		ITArray byQid = data(owner, "get_hplog_mgr", "id", gid, "limit", 0, "num", 10, "type", 1, "qid", m)
				.getTArray("hp_logs");
		assertEquals(Set.of("" + m), values(byQid, "uid"));
	}

	@Test
	public void partnerCountersAreHisOwn() throws Exception {
		int owner = newUser(), gid = newGroup(owner), pid = newPlay(gid, owner), p = newPartner(gid, owner);
		int pm = newMember(gid, p);
		act(owner, "update_member_hp", "id", gid, "tag", owner, "hp", 1000);
		act(owner, "update_member_hp", "id", gid, "tag", p, "hp", 500);
		act(p, "update_member_hp", "id", gid, "tag", pm, "hp", 200);
		ITObject info = data(p, "get_hplog_mgr_info", "id", gid, "beginTime", day(), "endTime", day() + DAY, "type", 2)
				.getTArray("infos").getTObject(0);
		// Only p's own 200 to pm counts toward his hp_upper, not the 500 he received. A partner's
		// line carries no lev.
		assertEquals(200, (long) info.getLong("hp_upper"));
		assertFalse(info.containsKey("lev"));
		count("g{" + gid + "}:m" + p + ":valid_round:p" + pid, day(), 3);
		count("g{" + gid + "}:m" + p + ":valid_round2:p" + pid, day(), 3);
		count("g{" + gid + "}:m" + p + ":valid_diamo:p" + pid, day(), 9);
		// The group-wide round counter of 40 is ignored for a partner, who gets figures from his
		// own counters.
		count("g" + gid + ":round:p" + pid, day(), 40);
		ITObject line = row(data(p, "get_cost_count", "id", gid, "beginTime", day(), "endTime", day() + DAY)
				.getTArray("cosume_logs"), "pid", pid);
		// For a partner, round is valid_round × 100 = 300, valid is valid_round2 × 100 = 300,
		// no_valid is their difference 0, and diamo_cost is the unscaled valid_diamo 9.
		assertEquals("[300, 300, 0, 9]", List.of(line.getInt("round"), line.getInt("valid"),
				line.getInt("no_valid"), line.getInt("diamo_cost")).toString());
	}

	@Test
	public void costCountOfAPartnerSplitsRoundsIntoValidAndNot() throws Exception {
		int owner = newUser(), gid = newGroup(owner), pid = newPlay(gid, owner), p = newPartner(gid, owner);
		count("g{" + gid + "}:m" + p + ":valid_round:p" + pid, day(), 5);
		count("g{" + gid + "}:m" + p + ":valid_round2:p" + pid, day(), 3);
		ITObject line = row(data(p, "get_cost_count", "id", gid, "beginTime", day(), "endTime", day() + DAY)
				.getTArray("cosume_logs"), "pid", pid);
		// 5 and 3 give round 500 and valid 300, so no_valid = 500 - 300 = 200.
		assertEquals("[500, 300, 200]", List.of(line.getInt("round"), line.getInt("valid"), line.getInt("no_valid"))
				.toString());
	}

	@Test
	public void partnerSeesOnlyHisTeamsRecords() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m = newMember(gid, owner), p = newPartner(gid, owner);
		int pm = newMember(gid, p);
		record(gid, m, 0, "100001", recHash("rec" + gid + ":m", "tm"), now());
		// pm's record carries p as parent. m's record has parent 0 and sits outside p's branch.
		record(gid, pm, p, "100002", recHash("rec" + gid + ":pm", "tp"), now());
		assertEquals(Set.of("rec" + gid + ":pm"), values(data(p, "get_records", "platform", "w", "id", gid, "limit", 0,
				"num", 10, "qid", 0).getTArray("records"), "military_id"));
		// A qid outside p's branch returns an empty list rather than a refusal code.
		assertEquals(0, data(p, "get_records", "platform", "w", "id", gid, "limit", 0, "num", 10, "qid", m)
				.getTArray("records").size());
		assertEquals(2, data(owner, "get_records", "platform", "w", "id", gid, "limit", 0, "num", 10, "qid", 0)
				.getTArray("records").size());
		assertFalse(data(p, "find_record_room", "platform", "w", "id", gid, "roomid", "100001").getBoolean("is_rec"));
		assertTrue(data(p, "find_record_room", "platform", "w", "id", gid, "roomid", "100002").getBoolean("is_rec"));
		// Every other room id here has six digits. The five-digit id comes back with is_rec false
		// and no rec array.
		ITObject shortId = data(owner, "find_record_room", "platform", "w", "id", gid, "roomid", "10000");
		assertFalse(shortId.getBoolean("is_rec"));
		assertNull(shortId.getTArray("rec"));
	}

	@Test
	public void rankAndStatSortBySelectedColumn() throws Exception {
		int owner = newUser(), gid = newGroup(owner), m1 = newMember(gid, owner), m2 = newMember(gid, owner);
		// m1 plays pid 10 with round 6 and score 10; m2 plays pid 11 with round 2 and score 50.
		// Each sort therefore picks a different first row.
		exec("INSERT INTO group_member_log VALUES(%d,%d,10,5,6,10,%d),(%d,%d,11,0,2,50,%d)", gid, m1, now(), gid, m2,
				now());
		// type 1 ranks by score, so m2 with 50 comes first.
		ITArray byScore = data(owner, "get_member_rank", "id", gid, "pid", 0, "type", 1, "limit", 0, "num", 10,
				"beginTime", day(), "endTime", day() + DAY).getTArray("ranks");
		assertEquals(m2, (int) byScore.getTObject(0).getInt("uid"));
		// pid 10 keeps only m1's row.
		ITArray byPid = data(owner, "get_member_rank", "id", gid, "pid", 10, "limit", 0, "num", 10, "beginTime",
				day(), "endTime", day() + DAY).getTArray("ranks");
		assertEquals(Set.of("" + m1), values(byPid, "uid"));
		// sortType 4 is round ascending, so m2 with 2 comes first. sortType 1 is score descending,
		// again m2. sortType 0 puts m1 first with the higher round of 6.
		ITArray roundAsc = data(owner, "get_member_stat", "id", gid, "qid", 0, "partner_id", 0, "limit", 0, "num", 10,
				"tt", 0, "sortType", 4).getTArray("members");
		assertEquals(m2, (int) roundAsc.getTObject(0).getInt("uid"));
		ITArray scoreDesc = data(owner, "get_member_stat", "id", gid, "qid", 0, "partner_id", 0, "limit", 0, "num", 10,
				"tt", 0, "sortType", 1).getTArray("members");
		assertEquals(m2, (int) scoreDesc.getTObject(0).getInt("uid"));
		ITArray winDesc = data(owner, "get_member_stat", "id", gid, "qid", 0, "partner_id", 0, "limit", 0, "num", 10,
				"tt", 0, "sortType", 0).getTArray("members");
		assertEquals(m1, (int) winDesc.getTObject(0).getInt("uid"));
	}
}

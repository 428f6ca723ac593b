package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.CountUtil;
import com.data.util.Utility;
import com.group.MainServer;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

public class GroupService {
	
	private static final Logger log = Logger.getLogger(GroupService.class);
	
	/**
	 * 修改hp
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @throws Exception 
	 */
	public final static ITObject updateMemberHp(int groupId,int uid,int tagId, int hp, boolean self,int otherId)throws Exception{
		String tag_key = GroupMemberCache.genKey(groupId, tagId);	

		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		try {
			// Only the target's member key is locked. Concurrent changes to the same target are
			// serialized, but the manager's key is not locked.
			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if(tag_bean == null)throw new WebException(1002);
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if(mng_bean == null)throw new WebException(1002);
			//消耗	
			if(hp<0){
				// Only debits require that neither the manager nor the target is in a room.
				// Credits skip this check.
				if(GroupRoomService.checkRoom(groupId, uid))throw new WebException(1034);
				if(GroupRoomService.checkRoom(groupId, tagId))throw new WebException(1034);
			}
			
			//hp不能超出int32最大范围，最大2147483647
			if(hp >0){
				int pre_hp = Integer.parseInt(jedis10.hget(tag_key, "hp"));
				// The sum is widened to long so it can't wrap before the check. For example,
				// pre_hp 2147483000 plus hp 1000 gives 2147484000, which is over
				// Integer.MAX_VALUE, so the request is rejected. The target's hash must hold "hp",
				// or parseInt throws.
				if(pre_hp + (long) hp > Integer.MAX_VALUE){
					//商家分数超出最大限制
					throw new WebException(1);
				}
			}
			
			int mgn_partner = mng_bean.partnerLev;
			int mgn_lev = mng_bean.lev;
			// A level 1 target can only change itself. A level 2 target can be changed by itself
			// or a level 1 manager.
			if(tag_bean.lev == 1){
				if(uid!=tagId)throw new WebException(1014);
			}else if(tag_bean.lev == 2){
				if(mgn_lev!=1 && uid!=tagId)throw new WebException(1014);
			}
			
			if(mgn_lev == 3 && mgn_partner == 0)throw new WebException(1024);
			//管理员没有加减权限
			if(mgn_lev == 2 && (mng_bean.permission & 4) == 0)throw new WebException(1014);
			
			// Managers below level 1 cannot change their own balance unless self is set.
			if(!self && mgn_lev != 1 && uid == tagId){
				throw new WebException(1);
			}
			if(mgn_lev == 3){	
				if(!self){
					// A level 3 manager must appear in the target's parent list. self only
					// switches the last argument passed to getMemberParents.
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, false);
					if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
				}else{
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId,true);
					if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
				}			
			}
			
			//高分转低分
			String lua = MainServer.lua_map.get("mgr");
			// The "mgr" script changes both Redis balances. The key order (manager, target) and
			// the argument order (hp, manager level) must match the script. The SQL below runs
			// only after the script succeeds.
			Object obj = jedis10.evalsha(lua, Arrays.asList(mng_bean.redis_key,tag_key),Arrays.asList(hp+"",mgn_lev+""));
			if(obj == null){
				throw new WebException(1);
			}
			
			if (obj instanceof Long) {
				Long code = (Long)obj;
				//商家分数不足
				if(code == 3){	
					throw new WebException(1013);
				}
				
				//我的分数不能为负
				if(code == 4){	
					throw new WebException(1012);
				}
				// Any Long code other than 3 or 4 returns null with no SQL, mail or statistics
				// written.
				return null;
			}
			// Index 0 is the manager's new hp and index 1 is the target's. The target's value is
			// logged as cur_hp.
			ArrayList<Long> arr = (ArrayList<Long>)obj;
			
			ITObject resData = TObject.newInstance();
			
			int mhp = arr.get(0).intValue();			
			int thp = arr.get(1).intValue();
			resData.putInt("mhp", mhp);
			resData.putInt("hp", thp);		
			
			String sql = "";	
			if(!self)
				log.info("updateMemberHp uid:" + uid + " tagId:" + tagId + " hp:"+hp/100);
			int reason = 8;
			if(mgn_lev>1){
				
				if(mgn_lev == 2){
					//高管改下级(高管库存+-)
					reason = hp<0?9:8;
				}else{
					//上级改下级(上级库存+-)
					reason = hp<0?11:10;
				}
				
				// For level 2 and 3 managers, the manager is debited and the target credited. The
				// manager's log row uses reason 9/8 for level 2 and 11/10 for level 3. The
				// target's row always uses 9/8.
				sql = String.format("UPDATE group_member SET hp=hp+%s WHERE  groupId = %s and uid=%s ",-hp,groupId,uid);
				DataBase.use().executeUpdate(sql);	
				sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
									groupId,uid,tagId,reason,-hp,mhp,0,System.currentTimeMillis()/1000);
				DataBase.use().executeUpdate(sql);	
				
				sql = String.format("UPDATE group_member SET hp=hp+%s WHERE  groupId = %s and uid=%s ",hp,groupId,tagId);
				DataBase.use().executeUpdate(sql);
				
				reason = hp<0?9:8;
				sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
						groupId,tagId,uid,reason,hp,thp,0,System.currentTimeMillis()/1000);
				DataBase.use().executeUpdate(sql);	
													
			}else{						
				reason = hp<0?9:8;
				sql = String.format("UPDATE group_member SET hp=hp+%s WHERE groupId = %s and uid=%s",hp,groupId,tagId);
				DataBase.use().executeUpdate(sql);
				// Here uid equals tagId, so the debit and the credit hit the same row and the
				// stored hp is unchanged. Only the log row, with otherId as mgr_id, records the
				// move.
				if(uid==tagId && otherId>0){
					//自己给自己加减分
					sql = String.format("UPDATE group_member SET hp=hp+%s WHERE groupId = %s and uid=%s",-hp,groupId,uid);
					DataBase.use().executeUpdate(sql);					
					sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
							groupId,uid,otherId,reason,hp,thp,0,System.currentTimeMillis()/1000);
					DataBase.use().executeUpdate(sql);	
				}else{
					// When uid equals tagId and otherId is 0 or less, only the credit above
					// applies, so the member's own hp changes by hp.
					if(uid!=tagId){
						//上级给下级加减分，上级要扣掉相应的值
						sql = String.format("UPDATE group_member SET hp=hp+%s WHERE groupId = %s and uid=%s",-hp,groupId,uid);
						DataBase.use().executeUpdate(sql);	
					}
					sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
							groupId,tagId,uid,reason,hp,thp,0,System.currentTimeMillis()/1000);
					DataBase.use().executeUpdate(sql);	
				}
				
			}
			
			//推送
			ITObject mail_data = TObject.newInstance();
			mail_data.putInt("mgr_id", uid);
			AccountBean acc = AccountCache.getAccount(uid);		
			mail_data.putString("nick",acc.nick);
			mail_data.putString("headurl", acc.portrait);
			mail_data.putInt("hp", hp);
			mail_data.putInt("type", 1);
			
			int time = (int) (System.currentTimeMillis()/1000);
			mail_data.putInt("time", time);
			String mail_key = GroupCache.genMailKey(groupId, tagId);
			// Mail is scored by time in seconds. In the tip set, tagId is a single member, so
			// repeated adjustments keep one entry.
			jedis10.zadd(mail_key, time,mail_data.toJson());
			
			String mail_tip_key = GroupCache.genMailTipKey(groupId);
			jedis10.zadd(mail_tip_key, 1,tagId+"");
			
			//通知经理人有新消息
			GroupPublisherService.updateMailTipEvt(groupId, tagId);
	
			//统计	
			//c_tem：upper--加，sub--减	
			String c_tem = hp>0 ? "upper":"sub";		
			Jedis jedis9 = null;
			// hp of 0 counts as "sub". Below level 3, both the group-wide and per-user counters
			// grow. Level 3 only grows the per-user hp_par counter.
			if(mgn_lev < 3){
				String hp_mgr_key = String.format("g%s:hp_mgr:%s",groupId,c_tem);	
				String hp_mgr_id_key = String.format("g%s:hp_mgr:%s:u%s",groupId,c_tem,uid);					    
				jedis9 = Redis.use("group1_db9").getJedis();	
				try {
					// hp is made non-negative only after the mail is built, so the mail keeps the
					// signed value.
					hp = Math.abs(hp);
					CountUtil.countLogByDay(hp_mgr_key, hp,jedis9);
					CountUtil.countLogByDay(hp_mgr_id_key, hp, jedis9);
				} finally {
					jedis9.close();
				}
			}else{
				String hp_par_id_key = String.format("g%s:hp_par:%s:u%s",groupId,c_tem,uid);				    
				jedis9 = Redis.use("group1_db9").getJedis();	
				try {
					hp = Math.abs(hp);
					CountUtil.countLogByDay(hp_par_id_key, hp, jedis9);
				} finally {
					jedis9.close();
				}
			}				
			
			return resData;
		} finally {
			lock.unlock();		
		}	
	}
	
	/**
	 * 获取领取详细
	 * @param groupId
	 * @param uid
	 * @return
	 * @throws Exception 
	 */
	public final static ITObject getTakeInfo(int groupId,int uid,int tagId)throws Exception{
		Jedis jedis10 = Redis.use("group1_db10").getJedis();	
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null) throw new WebException(1002);		
			// Level 3 and above may only view members whose parent list contains them. Lower
			// levels may view anyone.
			if(uid_bean.lev >= 3 && uid!=tagId){				
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
			}
		}finally {
			jedis10.close();
		}
		
		// The braces make groupId the Redis Cluster hash tag for this key.
		String rhp_key = String.format("g{%s}:m%s:reward_hp",groupId,tagId);
			
		String r_hp = Redis.use("group1_db10").get(rhp_key);
		int _r_hp = 0;
		if(StringUtil.isNotEmpty(r_hp))_r_hp = Integer.parseInt(r_hp);
		
		String sql = "";
		long day_rewad = 0;
		long day_rewad_1 = 0;
		long day_rewad_2 = 0;
		GroupBean gb = GroupCache.getGroup(groupId);
		if(gb.owner==tagId){
			// The window starts two days before today's start and ends at today's end, grouped per
			// day, newest first. Days with no rows are skipped, so index 1 or 2 may be an older
			// day than the name suggests. Missing days leave 0.
			sql = String.format(" SELECT -sum(win_score+round_reward) reward FROM `team_round_stat_day` WHERE  stat_day >= %s AND stat_day < %s and uid!=%s and parent_uid=%s group by stat_day order by stat_day desc", 
					DateUtils.getBeginDay()-2*24*3600, DateUtils.getEndDay(), gb.owner, gb.owner);
			ITArray rewardArray = DataBase.use().executeQueryByTArray(sql);
			if(rewardArray.size()!=0){
				ITObject rewardData = rewardArray.getTObject(0);
				day_rewad = rewardData.getDouble("reward").longValue();
			}
			
			if(rewardArray.size()>1){
				ITObject rewardData_1 = rewardArray.getTObject(1);				
				day_rewad_1 = rewardData_1.getDouble("reward").longValue();
			}
			if(rewardArray.size()>2){
				ITObject rewardData_2 = rewardArray.getTObject(2);				
				day_rewad_2 = rewardData_2.getDouble("reward").longValue();
			}
		}else{					
			// %% escapes the percent signs for String.format, so SQL receives '%Y-%m-%d'. Only
			// reason 12 rows are summed.
			sql = String.format("SELECT SUM(h.hp) reward FROM group_hp_log h "
					+ "WHERE h.time >= %s AND h.time < %s AND h.reason = %s and gid=%s and uid=%s "
					+ "GROUP BY FROM_UNIXTIME(h.time, '%%Y-%%m-%%d') "
					+ "order by h.time desc",
					DateUtils.getBeginDay()-2*24*3600,
					DateUtils.getEndDay(),
					12,groupId,tagId);
			
			log.info("rewardsql:"+sql);
			
			ITArray rewardArray = DataBase.use().executeQueryByTArray(sql);
			if(rewardArray.size()!=0){
				ITObject rewardData = rewardArray.getTObject(0);
				day_rewad = rewardData.getDouble("reward").longValue();
			}
			
			if(rewardArray.size()>1){
				ITObject rewardData_1 = rewardArray.getTObject(1);				
				day_rewad_1 = rewardData_1.getDouble("reward").longValue();
			}
			if(rewardArray.size()>2){
				ITObject rewardData_2 = rewardArray.getTObject(2);				
				day_rewad_2 = rewardData_2.getDouble("reward").longValue();
			}
		}
		
		ITObject resData = TObject.newInstance();
		resData.putLong("total_hp", _r_hp);
		resData.putLong("day_rewad", day_rewad);
		resData.putLong("day_rewad_1", day_rewad_1);
		resData.putLong("day_rewad_2", day_rewad_2);
		log.info("resData:"+resData);
		return resData;	
	}
	
	

	public final static ITObject getBankInfo(int groupId,int uid,int tagId)throws Exception{
		Jedis jedis10 = Redis.use("group1_db10").getJedis();	
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null) throw new WebException(1002);		
			if(uid_bean.lev >= 3 && uid!=tagId){				
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
			}
		}finally {
			jedis10.close();
		}
		
		// Missing hash fields read as 0.
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		String r_hp = Redis.use("group1_db10").hget(mng_key, "hp");
		long _r_hp = 0;
		if(StringUtil.isNotEmpty(r_hp))_r_hp = Long.parseLong(r_hp);
		String b_hp = Redis.use("group1_db10").hget(mng_key, "bank_hp");
		long _b_hp = 0;
		if(StringUtil.isNotEmpty(b_hp))_b_hp = Long.parseLong(b_hp);
		
		int day_rewad = 0;			
		Jedis jedis9 = Redis.use("group1_db9").getJedis();	
		try {
			String key = String.format("g%s:hp_reward:m%s",groupId,tagId);										
			day_rewad = CountUtil.getCountLogByDay(key, jedis9);
		} finally {
			jedis9.close();
		}
		
		ITObject resData = TObject.newInstance();
		resData.putLong("total_hp", _r_hp);	
		resData.putLong("bank_hp", _b_hp);	
		return resData;	
	}
	
	
	/**
	 * 提取
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @return
	 * @throws Exception 
	 */
	public final static ITObject takeHp(int groupId,int uid,int tagId, long hp)throws Exception{
		log.info("takeHp uid:" + uid + " tagId:" + tagId + " hp:" + hp/1000);
		// Zero or negative amounts are rejected before the lock is taken.
		if(hp<=0){
			//分数为负
			throw new WebException(1);	
		}
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();	
		RedisLock lock = new RedisLock(mng_key, jedis10);
		
		
		try {
			lock.lock();			
			
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null) throw new WebException(1002);		
			if(uid_bean.lev >= 3 && uid!=tagId){				
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
			}			
			
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, tagId);
			if(mng_bean == null)throw new WebException(1002);			
			String key = String.format("g{%s}:m%s:reward_hp",groupId,tagId);			
			
			String r_hp = jedis10.get(key);
			if(StringUtil.isEmpty(r_hp))throw new WebException(1035);
			// This is a first check against the reward balance. The script checks again and
			// returns code 3 if it is short.
			if(Long.parseLong(r_hp)<hp)throw new WebException(1035);
			
			long mng_hp = Long.parseLong(jedis10.hget(mng_key, "hp"));
			//开桌检测
			if(GroupRoomService.checkRoom(groupId, tagId))throw new WebException(1034);
			
			String lua = MainServer.lua_map.get("take_hp");
			Object obj = jedis10.evalsha(lua, Arrays.asList(key,mng_key),Arrays.asList((int) hp+""));
			
			
			if(obj == null){
				throw new WebException(1);
			}
			
			if (obj instanceof Long) {
				Long code = (Long)obj;
				//奖励分数不足
				if(code == 3){					
					throw new WebException(1035);
				}											
				return null;
			}
			ArrayList<Long> arr = (ArrayList<Long>)obj;
			
			// Index 0 is the remaining reward and index 1 is the member's new hp.
			int _r_hp = arr.get(0).intValue();
			
			int mhp = arr.get(1).intValue();
			
			
			String sql = String.format("update group_member set reward_hp = reward_hp-%s,hp=hp+%s where uid = %s AND groupId = %s",hp,hp,tagId,groupId);
			Utility.evtdb(groupId, 1,sql);		
			log.info("提取sql:"+sql);
			// Withdrawal log rows use reason 14 and carry no mgr_id.
			sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,'',%s)",
					groupId,tagId,14,hp,_r_hp,0,System.currentTimeMillis()/1000);
			Utility.evtdb(groupId, 1,sql);	
					
			
			ITObject resData = TObject.newInstance();
			resData.putInt("hp", mhp);				
			resData.putLong("r_hp", _r_hp);				
			
			return resData;
		}finally {
			lock.unlock();
		}
	}

}

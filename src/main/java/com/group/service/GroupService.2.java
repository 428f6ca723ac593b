package com.group.service;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Manages group membership: adding members, setting and clearing parent relations,
 * and updating member scores, diaokong ids, queues and visibility.
 */
public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);
	// 申请加入
	/**
	 * uid 管理员的uid，tagId审核加入的玩家uid
	 */
	public static final int addMember(int groupId,int uid, int tagId) throws Exception {
		log.info("addMember uid:" + uid + " tagId:" + tagId);
		GroupBean gb = GroupCache.getGroup(groupId);
		String g_key = gb.redis_key;
		int type = gb.type;
		int gms = gb.gms;
		//检测群成员数上限
		if(type ==1 &&gms>=3000000){
			return 1033;
		}
		if(type ==2 &&gms>=3000000){
			return 1033;
		}
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		RedisLock lock1=null;
		try {
			lock.lock();

			//检测成员是否存在
			String session_key = AccountCache.genKey(tagId);
			List<String> s_list = Redis.use("group1_db0").hmget(session_key,
					new String[]{"id", "invitation"});
			if (StringUtil.isEmpty(s_list.get(0))) {
				return 1;
			}
			int invitation = 0;
			if (StringUtil.isNotEmpty(s_list.get(1))) {
				invitation = Integer.parseInt(s_list.get(1));
			}
			// 非代理用户不能加入
			if(invitation ==0){
				return 1031;
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock1.lock();
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if (mng_bean == null) {
				return 1002;
			}
			
			//权限检测
			int mgn_lev = mng_bean.lev;
			int mgn_partnerLev = mng_bean.partnerLev;
			if (mgn_lev == 3 && mgn_partnerLev == 0) {
				return 1024;// 没有权限
			}
			if(mgn_lev==2){
				if ((mng_bean.permission & 0x2) == 0) {
					throw new WebException(1014);
				}
			}
			
			String member_opt = jedis10.hget(tag_key, "opt");
			boolean exits = false;
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1")) {
				exits = true;
			}
			if(exits){
				return 1001;
			}
			
			Jedis jedis11 = Redis.use("group1_db11").getJedis();
			if (!exits) {
				String joins_key = GroupCache.genJoinsKey(groupId);
				log.info("addMember joins_key:" + joins_key);
				if(jedis11.sismember(joins_key, tagId+"")){
					jedis11.srem(joins_key, new String[]{tagId+""} );
					int joins = jedis11.scard(joins_key).intValue();
					log.info("addMember joins:" + joins);
					GroupPublisherService.updateJoinsEvt(groupId, joins);
				}
			}
			try{
				int mgn_uid = 0;
				if (mgn_lev == 3) {
					mgn_uid = uid;
				}
				long time = System.currentTimeMillis()/1000;
				//判断用户在数据库中是否存在
				String sql = String.format("select uid from group_member where uid=%s", tagId);
				ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
				if(tmplist.size()>0)
				{
					return 1001;
				}
				//写数据库
				sql = String.format("INSERT INTO group_member(uid,groupId,join_time,parentId) VALUES(%s,%s,%s,%s)",
						tagId, groupId, time, mgn_uid);
				Utility.evtdb(groupId, 1, sql);					
				//写redis
				Map<String, String> redis_map = memberToRedis(groupId + "", tagId, 3, 0,
						mgn_uid , time );
				redis_map.put("queueid", mng_bean.queueid+"");
				jedis10.hmset(tag_key, redis_map);
				BaseCache.updateCacheVer(jedis10, tag_key);
				
				jedis11.hincrBy(g_key, "gms", 1); //(群成员数增加1)
				BaseCache.updateCacheVer(jedis11, g_key);
				String key = GroupCache.genGroupsKey(tagId);
				jedis11.zadd(key, 0, groupId+"");// 群成员加入群,默认权最小
				
				//检测在管理员设置中群封用户
				String group_ban = jedis10.hget(mng_key, "group_ban");
				if(!StringUtil.isEmpty(group_ban)&&Integer.parseInt(group_ban)==1){
					sql = String.format("update group_member set ban = %s where uid = %s AND groupId = %s", group_ban, tagId, groupId);
					Utility.evtdb(groupId, 1, sql);
					
					jedis10.hset(tag_key, "ban", group_ban);
					jedis10.hset(tag_key, "group_ban", group_ban);
					BaseCache.updateCacheVer(jedis10, tag_key);
				}
				sql = String.format("update account set is_bangding =1 where id = %s", tagId);
				Utility.evtdb(groupId, 1, sql);
			}finally{
				jedis11.close();
			}
			
			return 0;
		} finally {
			log.info("lock1 time:"+lock1);
			if(lock1!=null){
				lock1.unlock(false);
			}
			log.info("lock time:"+lock);
			lock.unlock();
		}
	}
	

	
	// 取消设置上级
	public static final ITObject cancelParent(int groupId, int uid, int tagId) throws Exception {
		log.info("setParent uid:" + uid + " tagId:" + tagId);
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		RedisLock lock1=null;
		try {
			lock.lock();

			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if (tag_bean == null) {
				throw new WebException(1002);
			}

			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock1.lock();
			
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			if (mng == null) {
				throw new WebException(1002);
			}
			int mgn_lev = mng.lev;
			int mgn_partner = mng.partnerLev;
			
			int member_lev = tag_bean.lev;
			if(member_lev<3) {
				//不是普通成员
				throw new WebException(1010);
			}
			
			int member_parentId = tag_bean.parentId;
			if (member_parentId > 0) {
				//已经有上级
				if(uid != member_parentId){
					throw new WebException(1003);//上级不是这个人
				}
			}
			
			GroupCache.getGroup(groupId);
			
			int tag_partner_lev = 0;
			
			int parent = uid;
			//取消上级写数据库
			String sql = String.format("update group_member set parentId = %s,partnerLev=%s WHERE uid = %s and groupId = %s", parent,tag_partner_lev, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			GroupPublisherService.updateMemberEvt(groupId, tagId, 3, tag_partner_lev);
			
			jedis10.hset(tag_key, "parentId", parent+"");
			jedis10.hset(tag_key, "partnerLev",tag_partner_lev +"");
			BaseCache.updateCacheVer(jedis10, tag_key);
			//清除各级上级的子列表缓存
			if (mgn_lev == 3) {
				List<Integer> list = Utility.getMemberParents(jedis10, groupId, uid,
						true);
				for (Integer par : list) {
					String pl_key = GroupCache.genParListKey(groupId, par);
					jedis10.del(pl_key);
				}
			}
			ITObject resData = TObject.newInstance();
			resData.putInt("parentId", parent);
			resData.putInt("partnerLev", tag_partner_lev);
			return resData;
		}finally {
			if(lock1!=null){
				lock1.unlock(false);
			}
			lock.unlock();
		}
	}
	// 设置上级
	public static final ITObject setParent(int groupId, int uid, int tagId) throws Exception {
		log.info("setParent uid:" + uid + " tagId:" + tagId);
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		RedisLock lock1=null;
		try {
			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if (tag_bean == null) {
				throw new WebException(1002);
			}

			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock1.lock();
			
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			if (mng == null) {
				throw new WebException(1002);
			}
			int mgn_lev = mng.lev;
			int mgn_partner = mng.partnerLev;
			if (mgn_lev == 3 && mgn_partner == 0) {
				throw new WebException(1024);// 没有权限
			}
			
			
			int member_lev = tag_bean.lev;
			if(member_lev<3) {
				//不是普通成员
				throw new WebException(1010);
			}
			
			int member_partner = tag_bean.partnerLev;
			if(member_partner>0) {
				//已经是合伙人
				throw new WebException(1023);
			}
			
			int member_parentId = tag_bean.parentId;
			if (member_parentId > 0) {
				//已经有上级
				if(uid != member_parentId){
					throw new WebException(1003);//上级不是这个人
				}
			}
			
			GroupBean gb = GroupCache.getGroup(groupId);
			
			int tag_partner_lev = 1;
			
			int parent = uid;
			if(mgn_lev<3){
				parent = gb.owner;
			}else{
				tag_partner_lev = mgn_partner+1;
			}
			//设置上级写数据库
			String sql = String.format("update group_member set parentId = %s,partnerLev=%s WHERE uid = %s and groupId = %s", parent,tag_partner_lev, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			GroupPublisherService.updateMemberEvt(groupId, tagId, 3, tag_partner_lev);
			
			jedis10.hset(tag_key, "parentId", parent+"");
			jedis10.hset(tag_key, "partnerLev",tag_partner_lev +"");
			BaseCache.updateCacheVer(jedis10, tag_key);
			//合伙人设置的下级要加入各级上级的子列表中
			if (mgn_lev == 3) {
				List<Integer> list = Utility.getMemberParents(jedis10, groupId, uid,
						true);
				for (Integer par : list) {
					String pl_key = GroupCache.genParListKey(groupId, par);
					jedis10.sadd(pl_key, tagId+"");
				}
			}
			ITObject resData = TObject.newInstance();
			resData.putInt("parentId", parent);
			resData.putInt("partnerLev", tag_partner_lev);
			return resData;
		}finally {
			if(lock1!=null){
				lock1.unlock(false);
			}
			lock.unlock();
		}
	}

	// 设置成员积分
	public static final void updateMemberScore(int groupId, int uid, int tagId, int score)
			throws Exception {
		log.info("updateMemberScore uid:" + uid + " tagId:" + tagId + " score:" + score);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {

			// 管理员重新设置的时候要检测权限
			if (mng_bean.lev >= 3) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId,
						tagId, false);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
			jedis10.hset(tag_bean.redis_key, "score", score + "");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
		} finally {
			jedis10.close();
		}
	}

	public static final void updateMemberDiaokong(int groupId, int uid, int tagId, int diaokongid)throws Exception {
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		
		Jedis jedis1b = Redis.use("group1_db1").getJedis();
		try {
			// 只能修改已有的值
			String diaokong = jedis1b.hget("gods_value", Integer.toString(tagId));
			if(!StringUtil.isNotEmpty(diaokong)){
				throw new WebException(1014);
			}
			jedis1b.hset("gods_value", Integer.toString(tagId), Integer.toString(diaokongid));
		} finally {
			jedis1b.close();
		}
	}

	public static final void  updateMemberQueue(int groupId, int uid, int tagId,
			int queueid) throws Exception {
		log.info("updateMemberQueue uid:" + uid + " tagId:" + tagId + " queue:" + queueid);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			// 修改成员队列
			jedis10.hset(tag_bean.redis_key, "queueid", queueid + "");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
			// 已加入的才能修改
			String opt1 = jedis10.hget(gm_key, "opt");
			if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
				throw new WebException(1002);
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			//检测权限
			try {
				lock1.lock();
				int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
				if(mgn_lev==2) {
					//管理员没有权限抛错
					String permission = jedis10.hget(mng_key, "permission");
					if(StringUtil.isEmpty(permission)||(Integer.parseInt(permission) & 0x8) ==0){
						throw new WebException(1014);
					}
				}else if (mgn_lev >= 3 && uid != tagId) {
					// 上级修改的时候要检测权限
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId,
							tagId, true);
					if (par_list == null || !par_list.contains(uid)) {
						throw new WebException(1014);
					}
				}
				//检测在管理员设置中群封用户
				String group_ban = jedis10.hget(mng_key, "group_ban");
				if(!StringUtil.isEmpty(group_ban)&&Integer.parseInt(group_ban)==1){
					throw new WebException(1025);
				}
			}finally {
				lock1.unlock(false);
			}
			//检测是否有区级
			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if(gmb.partnerLev>0)
				isPartner = true;
			if(isPartner) {
				//合伙人：逐层更新其所有下级的queueid
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tagId);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);
				gm_key = GroupMemberCache.genKey(groupId, tagId);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while (!arrayList.isEmpty()) {
				
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format(
								"select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)",
								groupId, child_list2, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(gm_key, "queueid", queueid+"");
									BaseCache.updateCacheVer(jedis10, gm_key);
									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}
			}else {
				jedis10.hset(gm_key, "queueid",queueid+"");
				BaseCache.updateCacheVer(jedis10, gm_key);
			}
			
		} finally {
			lock.unlock();
		}
		
	}
	public static final void updateMemberSee(int groupId, int uid, int tagId,
			int seeid) throws Exception {
		log.info("updateMemberSee uid:" + uid + " tagId:" + tagId + " seeid:" + seeid);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			// 管理员重新设置的时候要检测权限
			if (mng_bean.lev >= 3) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId,
						tagId, false);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
			jedis10.hset(tag_bean.redis_key, "seeid", seeid+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
		} finally {
			jedis10.close();
		}
	}
	
}

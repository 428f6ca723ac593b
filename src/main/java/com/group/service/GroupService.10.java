package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);

	/**
	 * 	获取合伙人成员列表
	 * @param groupId
	 * @param uid
	 * @param limit
	 * @param num
	 * @param qid
	 * @return
	 * @throws Exception
	 */
	public final static ITObject getPartnerMemebers(int groupId, int uid, int limit, int num, int qid) throws Exception{
		ITArray list = null;
		// self is true only for a positive qid equal to the caller. In that case the caller's own
		// row is returned with partnerLev 1 and no query runs.
		boolean self = qid > 0 && qid == uid;
		if(self){
			list = TArray.newInstance();
			ITObject obj = TObject.newInstance();
			obj.putInt("uid", uid);
			obj.putInt("partnerLev", 1);
			list.addTObject(obj);
		}
		//查询下级成员
		if(qid == 0 || !self){
			String qid_sql = "";
			if(qid > 0){
				qid_sql = "AND uid="+qid;
			}
			// limit is the row offset and num the row count. qid 0 lists all direct children, and
			// another positive qid narrows the result to that one uid.
			String sql = String.format("SELECT uid,partnerLev,join_time FROM group_member WHERE groupId=%s AND parentId=%s %s limit %s,%s", 
					groupId, uid, qid_sql, limit, num);
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			if(list != null){
				for(int i=0;i<arr.size();i++){
					list.addTObject(arr.getTObject(i));
				}
			}else{
				list = arr;
			}
		}

		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			for(int i=0;i<list.size();i++){
				ITObject obj = list.getTObject(i);
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
				
				obj.putString("nick", acc.nick);
				obj.putString("portrait", acc.portrait);

				// This is the per-member round counter in db10. A missing value counts as 0.
				String gmr = String.format("g{%s}:m%s:round_log", groupId, obj.getInt("uid"));
				String val = jedis10.get(gmr);
				int value = 0;
				if(StringUtil.isNotEmpty(val)){
					value = Integer.parseInt(val);
				}
				obj.putInt("round", value);

				 
				// online is 1 whenever GroupCache returns a member bean for this uid, otherwise 0.
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				if(gmb != null){
					obj.putInt("online", 1);
				}else{  
					obj.putInt("online", 0);
				}
			}
		} finally {
			jedis10.close();
		}
		
		ITObject obj = TObject.newInstance();
		obj.putTArray("members", list);
		obj.putInt("limit", limit);
		return obj;
	}

	/**
	 * 设置权限
	 * @param groupId
	 * @param tag
	 * @param permission
	 * @throws Exception
	 */
	public static void setMgrPermission(int groupId, int tag, int permission) throws Exception {
		log.info("setMgrPermission tag:"+tag+ " permission:"+permission);
        
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        String gm_key = GroupMemberCache.genKey(groupId,tag);
        RedisLock lock = new RedisLock(gm_key, jedis10);
        try {
        	lock.lock();
        	
        	// hmget returns values in field order: index 0 is opt, index 1 is lev.
        	List<String> _list =  jedis10.hmget(gm_key,"opt","lev");
        	String opt1 = _list.get(0);
    		//检查status标记是否是审核中
    		if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1)
    			throw new WebException(1002);
    		
    		// Only members with lev 2 can be given a permission value. A missing lev makes
    		// parseInt throw.
    		int _lev = Integer.parseInt(_list.get(1));
    		//检查成员身份
    		if(_lev != 2)
    			throw new WebException(1008);
    		
    		jedis10.hset(gm_key, "permission", permission+"");
    		BaseCache.updateCacheVer(jedis10, gm_key);
        }finally {
			lock.unlock();
		}
	}

	/**
	 * 封禁名单列表
	 * @param groupId
	 * @param uid
	 * @param tag
	 * @return
	 * @throws Exception
	 */
	public static ITArray getBanDeskList(int groupId, int uid, int tag) throws Exception {
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        String mng_key = GroupMemberCache.genKey(groupId,uid);
        RedisLock lock1 = new RedisLock(mng_key, jedis10);
        try {
        	lock1.lock();
        	int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
        	if(mgn_lev == 2){
        		String permission = jedis10.hget(mng_key, "permission");
        		// A lev 2 member needs bit 4 (value 16) of permission to manage ban lists. Other
        		// levels skip this check.
        		if(StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & (1 << 4))==0)
            		throw new WebException(1014);
        	}
        	
        }finally {
			// The manager lock covers only the permission check, not the ban set reads below.
			lock1.unlock(false);
		}

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		// The braces form a Redis Cluster hash tag, so every ban key of one group maps to the same
		// slot.
		String ban_key = "ban{" + groupId + "}:"+tag;

		try{
			Set<String> sets = jedis11.smembers(ban_key);
			ITArray arr = TArray.newInstance();

			// Stale ids are pruned while listing. An id is removed when its account is gone or its
			// opt is not 1.
			for(String id : sets){
				ITObject obj = TObject.newInstance();

				int _id = Integer.parseInt(id);

				AccountBean acc = AccountCache.getAccount(_id);
				//返回的列表，账号不存在将删除相应的记录
				if(acc == null){
					jedis11.srem(ban_key, id);
					continue;
				}

				String key = GroupMemberCache.genKey(groupId, acc.id);
				String opt = jedis10.hget(key, "opt");
	    		//检查status标记是否是审核中
	    		if(!StringUtil.isEmpty(opt) && Integer.parseInt(opt) == 1){
	    			obj.putInt("uid", _id);
	    			obj.putString("nick", acc.nick);
	    			obj.putString("portrait", acc.portrait);
	    			arr.addTObject(obj);
	    		}else{
	    			//如果非组员，则删除相关记录
	    			jedis11.srem(ban_key, id);
	    		}
			}

			return arr;
		}finally{
			jedis11.close();
			jedis10.close();
		}
	}

	/**
	 * 设置封禁名单
	 * @param groupId
	 * @param uid
	 * @param tag
	 * @param ban_list
	 * @param del_list
	 * @throws Exception
	 */
	public static void setBanDesk(int groupId, int uid, int tag, ITArray ban_list, ITArray del_list)
			throws Exception {
		log.info("setBanDesk uid:"+uid+" tag:"+tag+ " ban_list:"+ban_list+" del_list:"+del_list);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String mng_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock1 = new RedisLock(mng_key, jedis10);
		try {
			lock1.lock();
			int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
			if (mgn_lev == 2) {
				String permission = jedis10.hget(mng_key, "permission");
				if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & (1 << 4)) == 0)
					throw new WebException(1014);
			}

		} finally {
			lock1.unlock(false);
		}

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		String ban_key = "ban{" + groupId + "}:" + tag+"";
		
		RedisLock lock = new RedisLock("ban_desk"+groupId, jedis11);
		try {
			lock.lock();
			
			String tag_str = tag+"";
			//使用pipeline合并提交Redis命令
			Pipeline pipeline = jedis11.pipelined();
			// tag's own set is rebuilt from scratch. Each ban is kept in both directions:
			// ban{g}:tag holds id, and ban{g}:id holds tag.
			pipeline.del(ban_key);
			//删除已禁的成员
			if( del_list.size() > 0 ){
				for (int i = 0; i < del_list.size(); i++) {
					int _id = del_list.getInt(i);
					// Id 0 and tag itself are never treated as ban entries.
					if(_id == 0 || _id == tag)
						continue;
					
					String key = "ban{"+groupId+"}:"+_id;
					pipeline.srem(key, tag_str);
				}
			}

			// A list holding only 0 stops here without adding any ban.
			if( ban_list.size() == 1 && ban_list.getInt(0)==0)
				return;
			
			// At most the first 20 ids are used. With 25 ids, the last 5 are ignored.
			int size = Math.min(ban_list.size(), 20);
			for (int i = 0; i < size ; i++) {
				int _id = ban_list.getInt(i);
				
				if(_id == 0 || _id == tag)
					continue;
				
				String key = GroupMemberCache.genKey(groupId, _id);
				// This read goes straight to db10, not through the pipeline, so it returns
				// immediately.
				String opt = jedis10.hget(key, "opt");
				
				if(StringUtil.isEmpty(opt) || Integer.parseInt(opt) != 1)
					continue;

				//建立ban_key
				String _bkey = "ban{"+groupId+"}:"+_id;
				pipeline.sadd(ban_key, _id+"");
				//建立相应被功能对象列表
				pipeline.sadd(_bkey, tag_str);
				
			}
			//同步写入的数据
			pipeline.sync();
			
		} finally {
			lock.unlock();
			jedis10.close();
		}
	}



	/**
	 * 移动合伙人
	 * 
	 * @param groupId
	 * @param uid
	 * @param tag
	 * @throws Exception
	 */
	public final static ITObject movePartner(int groupId,int uid,int tag) throws Exception{
		log.info("movePartner uid:"+uid+" tag:"+tag);
		if(uid == tag)
			throw new WebException(1);

		String group_key = GroupCache.genKey(groupId);

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		RedisLock lock = new RedisLock(group_key, jedis11);
		RedisLock lock1 = null,lock2=null;
		String gm_key3=GroupMemberCache.genKey(groupId, tag);
		try{
			lock.lock();
			// The group is flagged stop=1 for the whole move. The finally block resets it to 0 and
			// bumps the cache version even when the move throws.
			jedis11.hset(group_key, "stop", "1");
			BaseCache.updateCacheVer(jedis11, group_key);
			
			String tag_key = GroupMemberCache.genKey(groupId, tag);
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock2 = new RedisLock(tag_key, jedis10);
			// Locks are taken in a fixed order: group, then manager, then the member being moved.
			lock1.lock();
			lock2.lock();
			
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tag);  //要移动的成员
			// 检查成员身份
			if (tag_bean == null)
				throw new WebException(1002);
			
			GroupMemberBean mng_bean = GroupCache.getMember(groupId,uid);   //伞下操作者 
			if(mng_bean == null)throw new WebException(1002);
			
			int mgn_lev = mng_bean.lev;
			int mgn_partner = mng_bean.partnerLev;
			
			int member_partner = tag_bean.partnerLev;
			int member_parentId = tag_bean.parentId;
			if(member_parentId == uid)
				throw new WebException(1);
			
			//重新调整合伙人关系
			List<Integer> child_list = Utility.getChildParentList(groupId, tag, true);   //要移动的成员的所有合伙人


			log.info("movePartner uid:"+uid+" tag:"+tag+"queueid:"+mng_bean.queueid);
			jedis10.hset(tag_bean.redis_key, "queueid", mng_bean.queueid+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tag));

			String opt1 = jedis10.hget(gm_key3, "opt");
			//检查status标记是否是审核中
			if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1)
				throw new WebException(1002);
			
			boolean isPartner = false;
			GroupMemberBean gmb3= GroupCache.getMember(groupId, tag);
			if(gmb3.partnerLev>0 ){
				isPartner=true;
			}
			
			if (isPartner) {//更新合伙人队列值以更新好权限
				// 更新该成员队列值
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tag);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tag);

				gm_key3=GroupMemberCache.genKey(groupId, tag);
				BaseCache.updateCacheVer(jedis10, gm_key3);
				// This walk goes level by level. hashSet starts with tag, so tag's own queueid,
				// written above, is not written again. Every other member reached gets the
				// manager's queueid once.
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);

						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId,true);// 要移动的成员的所有合伙人

						// The result includes tmpTagId itself, but it is already in hashSet and is
						// skipped.
						String sql3 = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,child_list2,tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql3);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key3 = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(gm_key3, "queueid", mng_bean.queueid + "");
									BaseCache.updateCacheVer(jedis10, gm_key3);
									
									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}
			}else{//非合伙人,更新成员队列值
				jedis10.hset(gm_key3, "queueid", mng_bean.queueid+"");
				BaseCache.updateCacheVer(jedis10, gm_key3);
			}
			
			
			//重新赋值合伙人,(以前的父辈所有的被移动成员,删除)
			List<Integer> tag_par_list = Utility.getMemberParents(jedis10, groupId, tag, false);
			List<Integer> mng_par_list = null;
			// Entries are added to the manager's parents' lists only when the manager's lev is 3.
			if(mgn_lev == 3){  //自己用户,(自己的父辈所有的被移动成员,增加)
				//最终用户重新添加列表
				mng_par_list = Utility.getMemberParents(jedis10, groupId, uid, true);
			}			
			
			Pipeline pipeline = jedis10.pipelined();
			//清除被移动成员在各玩法奖励中的记录
			String gp_key = GroupCache.genPidsKey(groupId);
			// Only pids scored from 10 to 11 in the group pid set have their reward entries
			// cleared.
			Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 10,11);
			for(String pid : pids)
			{
				 String p_reward_key = GroupCache.genRewardKey(groupId, Integer.parseInt(pid));
				 for(Integer child:child_list){
					 pipeline.zrem(p_reward_key, child.toString());
				 }
				 
				 //清除洗牌奖励
				 String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(pid));
				 for(Integer child:child_list){
					 pipeline.zrem(p_xipai_reward_key, child.toString());
				 }
			}
			
			if(tag_par_list != null){
				for(Integer par : tag_par_list){
					String list_key = GroupCache.genParListKey(groupId, par);
					for(Integer child:child_list){
						pipeline.srem(list_key, child.toString());
					}
				}
			}
			//父ID改变
			pipeline.hset(tag_key, "parentId", uid+"");
			pipeline.hincrBy(tag_key, "cache_ver", 1);
			
			// The member is placed one level below the manager, and the whole moved subtree shifts
			// by the same amount. For example, a manager at partnerLev 2 and a member at 1 gives
			// diff 2, so the member becomes 3 and each entry in child_list also gains 2.
			int diff = mgn_partner+1 - member_partner;
			if(diff != 0){
				for(Integer child:child_list){
					String key = GroupMemberCache.genKey(groupId, child);
					pipeline.hincrBy(key, "partnerLev", diff);
					pipeline.hincrBy(key, "cache_ver", 1);
				}
			}
			
			if(mgn_lev == 3){  //自己用户
				for(Integer par : mng_par_list){
					String list_key = GroupCache.genParListKey(groupId, par);
					for(Integer child:child_list){
						pipeline.sadd(list_key, child.toString());
					}
				}
			}
			
			//同步写入的数据
			pipeline.sync();
			
			//修改数据库中group_member内的信息
			String sql = String.format("update group_member set parentId=%s where uid=%s and groupId=%s", uid,tag,groupId);
			// The database is updated only after the Redis pipeline has been synced.
			Utility.evtdb(groupId, 1, sql);
			
			if(diff != 0){
				String p = "";
				int len = child_list.size();
				for(int i=0;i<len;i++){
					Integer child = child_list.get(i);
					// This builds a comma list, e.g. [5,8,9] becomes "5,8,9".
					p = p+child+(i < len-1? ",":"");
				}
				sql = String.format("update group_member set partnerLev=partnerLev+%s where uid in(%s) and groupId=%s", diff,p, groupId);
				Utility.evtdb(groupId, 1, sql);
			}

			ITObject resData= TObject.newInstance();
			resData.putInt("parentId", uid);
			// This value always equals the manager's partnerLev plus 1.
			resData.putInt("partnerLev", member_partner+diff);
			
			return resData;
		}finally{
			jedis11.hset(group_key, "stop", "0");
			BaseCache.updateCacheVer(jedis11, group_key);
			
			lock.unlock();
			lock1.unlock(false);
			lock2.unlock();
		}
	}
	

	/**
	 * 邮件列表获取
	 * 
	 * @param groupId
	 * @param uid
	 * @param limit
	 * @param num
	 * @return
	 */
	public static ITArray getMailList(int groupId, int uid, int limit, int num) {
		String mail_key = GroupCache.genMailKey(groupId, uid);

		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		try {
			int time = (int) (System.currentTimeMillis() / 1000);
			// 3600*24*10 = 864000 seconds, so mail older than ten days is dropped before reading.
			int s_time = time - 3600 * 24 * 10;
			jedis10.zremrangeByScore(mail_key, 0, s_time);
			// Mail is returned newest first, skipping limit entries and taking num.
			Set<String> sets = jedis10.zrevrangeByScore(mail_key, time, s_time, limit, num);
			ITArray arr = TArray.newInstance();
			for (String str : sets) {
				arr.addString(str);
			}

			String mail_tip_key = GroupCache.genMailTipKey(groupId);
			// 更新已读标志
			jedis10.zadd(mail_tip_key, 0, uid + "");

			return arr;
		} finally {
			jedis10.close();
		}
	}

	/**
	 * 所有邮件删除
	 * 
	 * @param groupId
	 * @param uid
	 */
	public static void delMailAll(int groupId, int uid) {
		String mail_key = GroupCache.genMailKey(groupId, uid);

		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			jedis10.del(mail_key);

			String mail_tip_key = GroupCache.genMailTipKey(groupId);
			// 更新已读标志
			jedis10.zadd(mail_tip_key, 0, uid + "");
		} finally {
			jedis10.close();
		}
	}
	
	
	/**
	 * 设置合伙人自摸底分
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param score
	 */
	public final static int  setPartenerAutoScore(int groupId,int uid,int tagId,int score ){
		
		log.info("setPartenerAutoScore uid:"+uid+" tagId:"+tagId+" score:"+score);
		
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		 Jedis jedis10 = Redis.use("group1_db10").getJedis();
	       try {
	    	   String opt1 = jedis10.hget(gm_key, "opt");
			//检查status标记是否是审核中
			if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1)
				throw new WebException(1002);
	        
		  String mng_key= GroupMemberCache.genKey(groupId, uid);
		  RedisLock lock1=new RedisLock(mng_key, jedis10);
		  try{
			  lock1.lock();
			  int  mgn_lev=Integer.parseInt(jedis10.hget(mng_key, "lev"));
			  if(mgn_lev == 2){
				  String permission = jedis10.hget(mng_key, "permission");
					// A lev 2 member needs bit 3 (value 8) of permission to set autoscore.
					if(StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & (1 << 3))==0)
						throw new WebException(1014);
		        }else if(mgn_lev >= 3 && uid != tagId){
					//自己用户或群主权限，检查合伙人关系      
		        	 List<Integer>  par_list=Utility.getMemberParents(jedis10,groupId,tagId,true);
		        	 // A lev 3 or higher manager acting on someone else must appear in tagId's
		        	 // parent chain. A null chain is refused as well.
		        	 if(par_list==null || !par_list.contains(uid)){
		        		 throw new WebException(1014);  
		        	 }     	 
		        }
			  
		  }finally{
	        	lock1.unlock(false);  
	        }
		  // The score is stored scaled by 1000, so 5 becomes 5000, in both the database and the
		  // cache.
		  score = score*1000;
		  String sql = String.format("update group_member set autoscore = %s where uid = %s AND groupId = %s ", score,tagId,groupId);
		  Utility.evtdb(groupId, 1, sql);
		  //更新缓存
		  jedis10.hset(gm_key, "autoscore", score+"");
		  BaseCache.updateCacheVer(jedis10, gm_key);
	       }catch(Exception e){
	    	   return 1;
	       }finally {
	           jedis10.close();
	       }
		
		return 1;   
		
	}
	
	public final static ITObject getAllPartner(int groupId,int uid) throws Exception{
		
		ITObject obj1= TObject.newInstance();
		
		GroupBean gb = GroupCache.getGroup(groupId);
		// The owner gets every partner in the group. Anyone else gets only the partners under
		// them.
		if(gb.owner == uid){
			String sql = "select gm.uid,gm.partnerLev,a.nick from group_member gm,account a where gm.uid=a.id and gm.groupId=? and gm.partnerLev>0";
			ITArray arr = DataBase.use().executeQueryByTArrayLogin(sql,new String[]{groupId+""});
			// For the owner, the "partners" key is set only when at least one partner exists.
			if(arr.size()>0)
				obj1.putTArray("partners", arr);
		}else{
			  ITArray allPartners = getAllUnderPartnersBatch(groupId, uid);
			  obj1.putTArray("partners", allPartners);
		}
		
		return obj1;
	}

	public static ITArray getAllUnderPartnersBatch(int groupId,int uid) {
	        try {
	            // 用一个列表保存所有找到的下线合伙人
	            ITArray allPartners = TArray.newInstance();
	            // 用一个集合来保存已经处理过的用户id，防止重复查询
	            Set<Integer> processedUids = new HashSet<>();
	            // 使用队列进行BFS遍历
	            Queue<Integer> uidQueue = new LinkedList<>();
	            uidQueue.add(uid);

	            // 进行BFS遍历
	            while (!uidQueue.isEmpty()) {
	                // 取出队列中的下一个用户id
	                Integer currentUid = uidQueue.poll();

	                // 执行SQL查询，查找当前用户的直接下线合伙人（只查询一次）
	                String sql = "select gm.uid,gm.partnerLev,a.nick from group_member gm,account a where gm.uid=a.id and gm.groupId=? and gm.partnerLev>0 and gm.parentId=?";
	                ITArray directPartners = DataBase.use().executeQueryByTArrayLogin(sql,new String[]{groupId+"",currentUid+""});

	                // 处理直接下线合伙人
	            	for (int i = 0; i < directPartners.size(); i++) {
	                    ITObject partner = directPartners.getTObject(i);
	                    Integer partnerUid = partner.getInt("uid");

	                    // 如果这个用户还没有被处理过，才加入队列中
	                    if (!processedUids.contains(partnerUid)) {
	                        // 标记该用户已处理
	                        processedUids.add(partnerUid);
	                        // 将该用户加入结果列表
	                        allPartners.addTObject(partner);
	                        // 将该用户加入队列，继续查找其下线
	                        uidQueue.add(partnerUid);
	                    }
	                }
	            }

	            return allPartners;

	        } catch (Exception e) {
	           log.error("查询伞下合伙人失败", e);
	            // Callers receive null rather than an exception when the walk fails.
	            return null;
	        }
	}
	
	public static void sp_add_member(int groupId,int mgn_uid,int tagId){
		try {
		// FOR UPDATE locks any existing row. An existing member raises 1001, which is only logged
		// below.
		String sql = String.format("select uid from group_member where uid = %s AND groupId = %s for update", tagId,groupId);
		ITArray arr= DataBase.use().executeQueryByTArray(sql);
		    if(arr.size()>0)
		    	throw new WebException(1001);
		    log.info("录入group_member: tagId-"+tagId+",parentId-"+mgn_uid);
		    String addSql = "INSERT INTO group_member(uid,groupId,join_time,parentId) VALUES(%s,%s,%s,%s)";
		    // join_time is written in milliseconds here.
		    addSql = String.format(addSql, tagId,groupId,System.currentTimeMillis(),mgn_uid);
		    DataBase.use().executeUpdate(addSql);
		} catch (Exception e) {
			log.error("加入成员失败",e);
		}
		
	}

}

package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Member listings and subtree totals for a group. Rows come from group_member and are enriched
 * from the account and group caches and from Redis databases 1, 9 and 10.
 */
public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);

	
	/**
	 * 获取群成员[子选项]
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param online 未使用
	 * @param type 未使用
	 * @param limit limit value
	 * @param num limt num
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMembers_child(int groupId, int uid,int tagId,int online, int type, int limit, int num) throws Exception 
	{
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try
		{
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean==null )
			{
				throw new WebException(1002);
			}		
			// A member of lev 3 or higher may list another member only if uid appears in tagId's
			// parent chain; otherwise the call fails with 1014. Listing oneself (uid == tagId)
			// skips the check.
			if ( uid_bean.lev >= 3 && (uid != tagId ) )
			{
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId,true);
					if (par_list==null || !par_list.contains(uid ) )
					{
						throw new WebException(1014);
					}
			}
		}
		finally
		{
			// The db10 connection is returned before the member query, so it is not held while
			// rows are processed.
			jedis10.close();
		}
		
		ITObject obj1 = TObject.newInstance();
		String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban "; 
		String order_sql = "ORDER BY lev ASC,partnerLev DESC,hp DESC,uid ASC";//排序的sql		
		
		String where = "FROM group_member WHERE groupId = "+groupId;
		
		long allOtherHp = 0;
		long allNum = 0;				
		// A positive limit is treated as one-based and turned into a zero-based offset. For
		// example, limit 1 gives offset 0 and limit 21 gives offset 20. The adjusted value is what
		// is echoed back as "limit".
		if ( limit > 0 )
		{
			limit -= 1;
		}
		where += String.format("  AND parentId=%s",tagId);
		String limit_sql = String.format("limit %s,%s",limit,num);//limit sql
		
		sql = String.format("%s %s %s %s",sql,where,order_sql,limit_sql);
		log.info("sql:"+sql);	
		ITArray arr = TArray.newInstance();
		ITArray arr1 = DataBase.use().executeQueryByTArray(sql);
		if(arr1.size()>0)
		{
			for (int i = 0; i< arr1.size(); i++)
			{
				ITObject obj = arr1.getTObject(i);			
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));	
				
				// Members without an account are skipped. On the first page (offset 0), tagId's
				// own row is also left out.
				if (acc==null || (limit == 0 && acc.id == tagId) )
				{
						continue;
				}
				if (acc!=null)
				{
					obj.putString("nick", acc.nick);
					obj.putString("portrait", acc.portrait);
				}
				else
				{
					obj.putString("nick","");
					obj.putString("portrait","");
				}
								
				// The parent's nick comes from the account cache, then from the account table, and
				// is empty if neither has the id.
				if (obj.getInt("parentId")>0 )
				{
					AccountBean parent_acc = AccountCache.getAccount(obj.getInt("parentId"));
					if (parent_acc != null)
					{
						obj.putString("parentId_nick", parent_acc.nick);
					}
					else
					{
						String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
						ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
						if (resultArray.size()==0)
						{
							obj.putString("parentId_nick","");
						}
						else
						{
							ITObject userData = resultArray.getTObject(0);
							obj.putString("parentId_nick", userData.getUtfString("nick"));
						}
					}
				}
				else if ( obj.getInt("lev") <= 2 && tagId != obj.getInt("uid") )
				{
						AccountBean uid_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", uid_acc.nick);
						log.info("litte mgr uid:" + obj.getInt("uid") );
				}
				else if ( obj.getInt("lev") == 3 && tagId != obj.getInt("uid") )
				{
						AccountBean uid_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", uid_acc.nick);
						log.info("aa litte mgr uid:" + obj.getInt("uid") );
				}
				
				// A row whose member is no longer in the group cache is deleted from arr1, and the
				// index is stepped back so the following row is not skipped.
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				if (gmb==null)
				{
					arr1.del(i);
					i--;
				}
				else
				{
					obj.putInt("last_time", gmb.last_time);
					obj.putInt("permission", gmb.permission);
					obj.putInt("score", gmb.score);
					obj.putInt("queueid", gmb.queueid);
					obj.putInt("seeid", gmb.seeid);
					
					Jedis jedis1b = Redis.use("group1_db1").getJedis();
					try
					{
						// A missing or empty entry in gods_value is reported as -1.
						String diaokongid=jedis1b.hget("gods_value",Integer.toString(acc.id));
                        if (StringUtil.isNotEmpty(diaokongid))
                        {
                        	int id = Integer.parseInt(diaokongid); 
                        	obj.putInt("diaokongid",id);
                        }
                        else
                        {
                        	obj.putInt("diaokongid",-1);
                        }                                                                                
					}
					finally
					{
				       		jedis1b.close();
					}
										
					String ugm_key = GroupMemberCache.genKey(groupId, acc.id);
					String group_ban = Redis.use("group1_db10").hget(ugm_key, "group_ban");
					// group_ban is reported as 1 only when the stored field parses to exactly 1. A
					// missing field or any other number gives 0.
					if ( !StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban) == 1 ) 
					{
						obj.putInt("group_ban", 1);
					}
					else
					{
						obj.putInt("group_ban", 0);
					}
									
					obj.putInt("online", 1);
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try
					{
						// The window is the current day: begintime is the value returned by
						// getBeginDay, and endtime is 86400 seconds later.
						int endtime = (DateUtils.getBeginDay()+86400);	
						int begintime = endtime - 86400;
						GroupLogService.getMemberData(jedis9, acc.id, obj,groupId, 0, begintime, endtime,false,false);
					}
					finally
					{
						jedis9.close();
					}
					arr.addTObject(obj);					
				}
				
			}
		}
		log.info("arr = " + arr);
		
		// The aggregate fields are always 0 in this listing; totals are computed by getMemberCount
		// and getAllHpCache.
		obj1.putLong("otherHp", allOtherHp );
		obj1.putLong("member_num", 0 );
		obj1.putLong("hp_num1", 0 );
		obj1.putLong("hp_num2", 0 );
		obj1.putTArray("members", arr);
		obj1.putInt("limit", (int)limit);
		
		return obj1;
	}
	
	
	/**
	 * 获取群成员
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param online 未使用
	 * @param type 1 管理员查看时只查群主直属及无上级的成员
	 * @param limit limit value
	 * @param num limt num
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMembers_1(int groupId, int uid,int tagId,int online, int type, int limit, int num) throws Exception 
	{
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try
		{
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean==null )
			{
				throw new WebException(1002);
			}		
			if ( uid_bean.lev >= 3 && (uid != tagId ) )
			{
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId,true);
					if (par_list==null || !par_list.contains(uid ) )
					{
						throw new WebException(1014);
					}
			}
		}
		finally
		{
			jedis10.close();
		}
		
		ITObject obj1 = TObject.newInstance();
		String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban "; 
		String order_sql = "ORDER BY lev ASC,partnerLev DESC,hp DESC,uid ASC";//排序的sql		
		
		GroupBean group = GroupCache.getGroup(groupId);
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, tagId);
		// The view is decided by the listed member tagId, not by the caller. Below lev 3 it is a
		// manager view of the whole group, or with type 1 only the owner's direct members and
		// parentless members. Otherwise it shows only tagId's direct children, paged one-based.
		boolean mgr = mgr_gmb.lev < 3;
		
		String where = "FROM group_member WHERE groupId = "+groupId;
		
		long allOtherHp = 0;
		long allNum = 0;
		if ( !mgr )
		{
			if ( limit > 0 )
			{
				limit -= 1;
			}
			where += String.format("  AND parentId=%s",tagId);
		}
		else
		{
			if (type == 1)
			{
				GroupBean groupBean = GroupCache.getGroup(groupId);
				where += String.format("  AND (parentId=%s OR parentId = 0)",groupBean.owner);
			}
		}
		String limit_sql = String.format("limit %s,%s",limit,num);//limit sql
		
		sql = String.format("%s %s %s %s",sql,where,order_sql,limit_sql);
		ITArray arr = TArray.newInstance();
		// At offset 0, tagId itself is prepended from the cache, and its database row is skipped
		// in the loop below so it does not appear twice. In the manager view offset 0 means the
		// caller passed 0. In the child view it means the caller passed 0 or 1.
		if ( limit == 0 )
		{
			ITObject obj = TObject.newInstance();
			obj.putInt("uid", tagId);
			obj.putInt("join_time", mgr_gmb.join_time);
			obj.putInt("last_time", mgr_gmb.last_time);
			obj.putInt("permission", mgr_gmb.permission);
			obj.putInt("parentId", mgr_gmb.parentId);
			AccountBean acc = AccountCache.getAccount(tagId);
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
			obj.putInt("online", 1);
			
			if (mgr_gmb.parentId > 0)
			{
				AccountBean parent_acc = AccountCache.getAccount(mgr_gmb.parentId);
				if (parent_acc != null)
				{
					obj.putString("parentId_nick", parent_acc.nick);
				}
				else 
				{
					String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", mgr_gmb.parentId);
					ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
					if (resultArray.size()==0)
					{
						obj.putString("parentId_nick","");
					}
					else
					{
						ITObject userData = resultArray.getTObject(0);
						obj.putString("parentId_nick", userData.getUtfString("nick"));
					}						
				}
			}
			else
			{
				obj.putString("parentId_nick", "");
			}
			
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try
			{
				int endtime = (DateUtils.getBeginDay()+86400);	
				int begintime = endtime - 86400;
				GroupLogService.getMemberData(jedis9, acc.id, obj,groupId, 0, begintime, endtime,false,false);										
			}
			finally
			{
				jedis9.close();
			}
			obj.putInt("partnerLev", mgr_gmb.partnerLev);
			obj.putInt("ban", mgr_gmb.ban);
			obj.putInt("lev", mgr_gmb.lev);
			
			String ugm_key = GroupMemberCache.genKey(groupId, tagId);
			// hp comes from the Redis member hash, not the table, and parseLong throws if the
			// field is absent.
			String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
			obj.putLong("hp",Long.parseLong(hp));
			
			arr.addTObject(obj);
		}
		log.info("sql:"+sql);	
		ITArray arr1 = DataBase.use().executeQueryByTArray(sql);
		if(arr1.size()>0)
		{
			for (int i = 0; i< arr1.size(); i++)
			{
				ITObject obj = arr1.getTObject(i);			
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));	
				
				if (acc==null || (limit == 0 && acc.id == tagId) )
				{
						continue;
				}
				if (acc!=null)
				{
					obj.putString("nick", acc.nick);
					obj.putString("portrait", acc.portrait);
				}
				else
				{
					obj.putString("nick","");
					obj.putString("portrait","");
				}
								
				if (obj.getInt("parentId")>0 )
				{
					AccountBean parent_acc = AccountCache.getAccount(obj.getInt("parentId"));
					if (parent_acc != null)
					{
						obj.putString("parentId_nick", parent_acc.nick);
					}
					else
					{
						String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
						ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
						if (resultArray.size()==0)
						{
							obj.putString("parentId_nick","");
						}
						else
						{
							ITObject userData = resultArray.getTObject(0);
							obj.putString("parentId_nick", userData.getUtfString("nick"));
						}
					}
				}
				else if ( mgr_gmb.lev < 3 )
				{
					if ( obj.getInt("lev") <= 2 && tagId != obj.getInt("uid") )
					{
						AccountBean uid_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", uid_acc.nick);
						log.info("litte mgr uid:" + obj.getInt("uid") );
					}
					else if ( obj.getInt("lev") == 3 && tagId != obj.getInt("uid") )
					{
						AccountBean uid_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", uid_acc.nick);
						log.info("aa litte mgr uid:" + obj.getInt("uid") );
					}
				}
				
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				if (gmb==null)
				{
					arr1.del(i);
					i--;
				}
				else
				{
					obj.putInt("last_time", gmb.last_time);
					obj.putInt("permission", gmb.permission);
					obj.putInt("score", gmb.score);
					obj.putInt("queueid", gmb.queueid);
					obj.putInt("seeid", gmb.seeid);
					
					Jedis jedis1b = Redis.use("group1_db1").getJedis();
					try
					{
						String diaokongid=jedis1b.hget("gods_value",Integer.toString(acc.id));
                        if (StringUtil.isNotEmpty(diaokongid))
                        {
                        	int id = Integer.parseInt(diaokongid); 
                        	obj.putInt("diaokongid",id);
                        }
                        else
                        {
                        	obj.putInt("diaokongid",-1);
                        }                                                                                
					}
					finally
					{
				       		jedis1b.close();
					}
					
					String ugm_key = GroupMemberCache.genKey(groupId, acc.id);
					// The Redis hp overwrites the hp column selected from group_member, and
					// parseLong throws if the field is absent.
					String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
					obj.putLong("hp",Long.parseLong(hp));
					String group_ban = Redis.use("group1_db10").hget(ugm_key, "group_ban");
					if ( !StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban) == 1 ) 
					{
						obj.putInt("group_ban", 1);
					}
					else
					{
						obj.putInt("group_ban", 0);
					}
									
					obj.putInt("online", 1);
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try
					{
						int endtime = (DateUtils.getBeginDay()+86400);	
						int begintime = endtime - 86400;
						GroupLogService.getMemberData(jedis9, acc.id, obj,groupId, 0, begintime, endtime,false,false);
					}
					finally
					{
						jedis9.close();
					}
					arr.addTObject(obj);					
				}
				
			}
		}
		
		obj1.putLong("otherHp", allOtherHp );
		obj1.putLong("member_num", 0 );
		obj1.putLong("hp_num1", 0 );
		obj1.putLong("hp_num2", 0 );
		obj1.putTArray("members", arr);
		obj1.putInt("limit", (int)limit);
		
		return obj1;
	}
	
	
	/**
	 * 获取下属总人数与总hp，结果在redis中缓存cache_time秒
	 * @param uid		用户id
	 * @return
	 * @throws Exception
	 */
	public static final  ITObject getAllHpCache(int groupId,int uid,int cache_time) throws Exception 
	{			
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		String all_temp_hp_key = gm_key + ":all_temp_hp";
		String all_temp_member_key = gm_key + ":all_temp_total_member";
		String all_temp_hp = Redis.use("group1_db10").get(all_temp_hp_key);
		String all_temp_member = Redis.use("group1_db10").get(all_temp_member_key);
		
		ITObject obj1 = TObject.newInstance();	
		// It counts as a cache hit only when both keys are present and non-empty. If either is
		// missing, both values are recomputed and rewritten.
		if ( all_temp_hp!=null && !StringUtil.isEmpty(all_temp_hp) && all_temp_member!=null && !StringUtil.isEmpty(all_temp_member))
		{
			obj1.putLong("hp", Long.parseLong(all_temp_hp) );
			obj1.putLong("total_member", Long.parseLong(all_temp_member));
		}
		else
		{
			obj1.putLong("hp", 0 );
			obj1.putLong("total_member", 0 );	
			
			String sql = "SELECT uid "; 					
			String where = "FROM group_member WHERE groupId = "+groupId;
			
			String count_where = where;
			
			String childSql = getMemberAllChildren3(groupId, uid);
			count_where = String.format(" %s and uid in (%s)", where, childSql);
			
			// A single query returns the member count and the sum of hp+bank_hp+reward_hp over the
			// uids selected by getMemberAllChildren3. IFNULL makes the sum 0 when no row matches.
			String count_sql = String.format("SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1",count_where,count_where);
			log.info("dbg getAllHp count_sql");
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size()>0)
			{
				ITObject obj = arr.getTObject(0);
				long _allNum = obj.getLong("num");		
				
				String uidKey = "g{"+ groupId +"}:m"+uid;
				// The sum is read as a double and truncated to a long.
				long _allHp= obj.getDouble("t_hp1").longValue();
				
				

				obj1.putLong("hp", _allHp );
				obj1.putLong("total_member", _allNum);
				
				// Each key gets its own TTL of cache_time seconds, so one can outlive the other;
				// the check above treats that as a miss.
				Redis.use("group1_db10").set(all_temp_hp_key, ""+_allHp);
				Redis.use("group1_db10").expire(all_temp_hp_key, cache_time);
				
				Redis.use("group1_db10").set(all_temp_member_key, ""+_allNum);
				Redis.use("group1_db10").expire(all_temp_member_key, cache_time);
			}
			else
			{
				obj1.putLong("hp", 0 );
				obj1.putLong("total_member", 0 );	
			}
		}										
		return obj1;
	}
	
	/**
	 * 获取群成员人数与hp合计
	 * @param groupId
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMemberCount(int groupId, int uid) throws Exception 
	{
		ITObject obj1 = TObject.newInstance();
		String sql = "SELECT uid "; 
		
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, uid);
		// Managers below lev 3 get totals for the whole group straight from the table. Everyone
		// else gets totals for their own subtree, cached for 30 seconds.
		boolean mgr = mgr_gmb.lev < 3;
		
		String where = "FROM group_member WHERE groupId = "+groupId;
		
		String count_where = where;
		
		long allOtherHp = 0;
		long allHp = 0;
		if (!mgr)
		{
			obj1.putLong("member_num", 0 );
			obj1.putLong("hp_num1", 0 );
			obj1.putLong("hp_num2", 0 );
			
			ITObject obj2 = getAllHpCache(groupId, uid, 30);
			obj1.putLong("member_num", obj2.getLong("total_member") );
			obj1.putLong("hp_num1", obj2.getLong("hp") );
			obj1.putLong("hp_num2", 0 );
		}
		else
		{
			sql = String.format("%s %s",sql,where);						
			String count_sql = String.format("SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1",count_where,count_where);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			
			if(arr.size()>0)
			{
				ITObject obj = arr.getTObject(0);
				allHp = obj.getDouble("t_hp1").longValue();
				
				obj1.putLong("member_num", obj.getLong("num") );
				obj1.putLong("hp_num1", obj.getDouble("t_hp1").longValue() );
				obj1.putLong("hp_num2", 0 );
			}
			else
			{
				obj1.putLong("member_num", 0 );
				obj1.putLong("hp_num1", 0 );
				obj1.putLong("hp_num2", 0 );		
			}
		}
		
		obj1.putLong("otherHp", allOtherHp );
		if ( mgr_gmb.lev == 1 )
		{
			log.info("otherHp = " + allOtherHp);
			log.info("allHp = " + allHp);
		}
		return obj1;
	}
	
}

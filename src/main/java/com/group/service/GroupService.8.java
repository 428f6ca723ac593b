package com.group.service;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);
	
    /**
     * 设置洗牌奖励
     * parentId 下级的parentId
     * tagId 下级ID
     * pid 玩法
     * value 洗牌奖励
     * all 是否应用全局
     * isSingle 是否应用同模式
     * @throws Exception 
     */
    public static final int setXiPaiReward(int groupId, int parentId, int tagId, int partnerLev, int pid, int value, boolean all, int isSingle) throws Exception {
        
    	log.info("setXiPaiReward parentId:"+parentId+" tagId:"+tagId+" pid:"+pid+" value:"+value+" all:"+all+" isSingle:"+isSingle);		
		
 		GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
 		
 		if (gpbm == null) {
 			throw new WebException(1007);
 		}
 		
 		ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
 		
 		int maxRound = 0;
 		
 		if (hpObj.getInt("maxRound") != null) {
 			maxRound = hpObj.getInt("maxRound");
 		} 
 		        
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        
		lock.lock();
		
		try {
        
	        GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
	        
	        if (uid_bean == null) {
	        	throw new WebException(1002);
	        }
	        
	        if (uid_bean.lev >= 3 && parentId != tagId) {
	        	List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
	        	if (par_list == null || !par_list.contains(parentId)) {
	        		throw new WebException(1014);
	        	}
	        }
	        
	        String p_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
	        
	        int p_reward = 0;//父亲的洗牌奖励
	        
	        if (partnerLev == 1) {
	        	p_reward = gpbm.xipai_reward;
	        } else {
	        	Double tem = jedis10.zscore(p_reward_key, parentId+"");
	        	p_reward = tem == null ? 0 : tem.intValue();
	        }
	        
	        if (value > p_reward) {//设置的数值超过了父亲的加成
	        	return 1;
	        }
	        
	        int tagOldReward = 0;//设置的旧的加成数值
	        
	        int diff = 0;
	        
	        Double tem = jedis10.zscore(p_reward_key, tagId+"");
	    	tagOldReward = tem == null ? 0 : tem.intValue();
	    	
	    	if (value < tagOldReward) {//如果下级的加成数值小于旧的数值
	        	diff = tagOldReward - value;
	        }
	        
	        if (!all) {//只能同个玩法
	        	jedis10.zadd(p_reward_key, value, tagId+""); 
	        	
	        	if (diff > 0) {	        		
	        		List<Integer> listParent = Utility.getChildParentList(groupId, tagId, false);
	        		
	        		for (Integer parId : listParent) {
	        			Double temPar = jedis10.zscore(p_reward_key, parId+"");
	        			p_reward = temPar == null ? 0 : temPar.intValue();
	        			int newValue = 0;
	        			if (p_reward > diff) {
	        				newValue = p_reward - diff;
	        			}
	        			jedis10.zadd(p_reward_key, newValue, parId+"");
	        		}	        		
	        	}
	        	return 0;
	        }
	        
	        String gp_key = GroupCache.genPidsKey(groupId);
	        
	        Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11, 11);
	        
	        if (pids.size() > 0) {	
	        
	        	for (String strPid : pids) {
	        		
	        		p_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
	    	        
	    	        GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
	    	        
	    	        if (isSingle > 0) {
	    	        	ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
		    	        
		    	        int tempMaxRound = 0;
		    	 		
		    	 		if (hpObjTemp.getInt("maxRound") != null) {
		    	 			tempMaxRound = hpObjTemp.getInt("maxRound");
		    	 		} 	    	    	        	
	    	        	if (maxRound == 1 && tempMaxRound != 1 || maxRound != 1 && tempMaxRound == 1) {
	    	        		continue;
	    	    		}	    	        	        	
	    	        }
	    	        
	    	        if (gpb.xipai_rewardValueType != gpbm.xipai_rewardValueType) {//改后台玩法跟此玩法洗牌奖励值类型不一样
	    	        	continue;
	    	        }
	    	        int p_reward_max = 0;
	    	        if (partnerLev == 1) {
	    	        	p_reward_max = gpb.xipai_reward;
	    	        } else {
	    	        	tem = jedis10.zscore(p_reward_key, parentId+"");
	    	        	p_reward_max = tem == null ? 0 : tem.intValue();
	    	        }
	    	        if (p_reward_max < value) {//设置的数值超过了父亲的加成
			        	return 1;
			        }
	        	}	
	        	
	        	for (String strPid : pids) {
	        		
	        		tagOldReward = 0;//设置的旧的加成数值
	    	        
	    	        diff = 0;
	    	        
	    	        GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
	    	        
	    	        if (isSingle > 0) {
	    	        	ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
		    	        
		    	        int tempMaxRound = 0;
		    	 		
		    	 		if (hpObjTemp.getInt("maxRound") != null) {
		    	 			tempMaxRound = hpObjTemp.getInt("maxRound");
		    	 		} 	    	    	        	
	    	        	if (maxRound == 1 && tempMaxRound != 1 || maxRound != 1 && tempMaxRound == 1) {
	    	        		continue;
	    	    		}	    	        	        	
	    	        }
	    	        
	    	        if (gpb.xipai_rewardValueType != gpbm.xipai_rewardValueType) {//改后台玩法跟此玩法洗牌奖励值类型不一样
	    	        	continue;
	    	        }
	    	        
	    	        p_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
	    	        
	    	        tem = jedis10.zscore(p_reward_key, tagId+"");
	    	    	tagOldReward = tem == null ? 0 : tem.intValue();
	    	    	
	    	    	if (value < tagOldReward) {//如果下级的加成数值小于旧的数值
	    	        	diff = tagOldReward - value;
	    	        }	        
	    	    	
		        	jedis10.zadd(p_reward_key, value, tagId+""); 
		        	
		        	if (diff > 0) {	        		
		        		List<Integer> listParent = Utility.getChildParentList(groupId, tagId, false);
		        		
		        		for (Integer parId : listParent) {
		        			Double temPar = jedis10.zscore(p_reward_key, parId+"");
		        			p_reward = temPar == null ? 0 : temPar.intValue();
		        			int newValue = 0;
		        			if (p_reward > diff) {
		        				newValue = p_reward - diff;
		        			}
		        			jedis10.zadd(p_reward_key, newValue, parId+"");
		        		}	        		
		        	}
	        	}	        	        	
	        }     	        	        	        	        
	        return 0;
		} finally {
			lock.unlock();
		}        
    }
    
    public static final int topGroup(int groupId, int uid, boolean top) throws Exception {
    	
        String group_key = GroupCache.genKey(groupId);
        
        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        
        RedisLock lock = new RedisLock(group_key, jedis11);

		try {
            String opt1 = jedis11.hget(group_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1018);
    		} 
    		
    		long time = top ? System.currentTimeMillis()/1000 : 0;
    		
    		jedis11.zadd(GroupCache.genGroupsKey(uid), time, groupId+"");
    		
    		String gm_key = GroupMemberCache.genKey(groupId, uid);
    		
    		Jedis jedis10 = Redis.use("group1_db10").getJedis();
    		try {
    			jedis10.hset(gm_key, "top_time", time+"");
	        	
	    		BaseCache.updateCacheVer(jedis10, gm_key);
    		} finally {
                jedis10.close();
            }
    		
    		return (int)time;
		} finally {
			lock.unlock();
		}        
    }
    
    public static final void updateGroupInfo(int groupId, String name, ITObject reqData) throws Exception {
    	
    	log.info("updateGroupInfo name:"+name+" reqData:"+reqData.toString());
    	boolean ban = reqData.getBoolean("ban");
    	String notice = reqData.getString("notice");
    	int dissolve_opt = reqData.getInt("dissolve_opt");
    	int kick_opt = reqData.getInt("kick_opt");
    	int ban_apply = reqData.getInt("ban_apply");
    	boolean ban_chat1 = reqData.getBoolean("ban_chat1");
    	boolean ban_chat2 = reqData.getBoolean("ban_chat2");
    	int option = reqData.getInt("option");
    	int showNum = reqData.getInt("show_num");
    	
    	int exit_opt = 0;
    	
    	String _ban = (ban ? 1 : 0) + "";
    	
    	//转义名称中的引号和反斜杠，避免拼接SQL被注入
    	String safeName = name == null ? null : name.replace("\\", "\\\\").replace("'", "''");
    	
    	String sql = String.format("update groups set name='%s' where id = %s", safeName, groupId);
		
		Utility.evtdb(groupId, 1, sql);
		
    	Map<String,String> map = new HashMap<String,String>();
    	
    	map.put("name", name);
    	map.put("notice", name);
    	map.put("ban", _ban);
    	map.put("dissolve_opt", dissolve_opt+"");
    	map.put("kick_opt", kick_opt+"");
    	map.put("notice", notice);
    	map.put("ban_apply", ban_apply+"");
    	map.put("ban_chat1", ban_chat1+"");
    	map.put("ban_chat2", ban_chat2+"");
    	map.put("exit_opt", exit_opt+"");
    	map.put("option", option+"");
    	map.put("show_num", showNum+"");
    	
    	String key = GroupCache.genKey(groupId);
    	
    	Jedis jedis11 = Redis.use("group1_db11").getJedis();
    	
    	try {
	    	jedis11.hmset(key, map);
	    	
	    	BaseCache.updateCacheVer(jedis11, key);
    	} finally {
            jedis11.close();
        }
    	
    	GroupPublisherService.updateGroupEvt(groupId, name, ban, notice, option, showNum);
    }
    
    public static final void banMember(int groupId, int uid, int tagId, int optType, int ban) throws Exception {
    	
    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		RedisLock lock = new RedisLock(gm_key, jedis10);

		try {
			
            String opt1 = jedis10.hget(gm_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1002);
    		}     		
    		
    		String mng_key = GroupMemberCache.genKey(groupId, uid);
	        
    		RedisLock lock1 = new RedisLock(mng_key, jedis10);
	        
    		try {
	    		lock1.lock();
	    		
	    		int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
	    		
	    		if (mgn_lev == 2) {//管理者，看看有没权限
	    			String permission = jedis10.hget(mng_key, "permission");
	    			if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & 8) == 0) {
	    				throw new WebException(1014);
	    			}
	    		} else if (mgn_lev >= 3 && uid != tagId) {//代理，操作者 必须是 被操作者的父级才行，或者被操作者就是操作者
	    			List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
	    			
	    			if (par_list == null || !par_list.contains(uid)) {
	    				throw new WebException(1014);
		        	}
	    		}
	    		
	    		String group_ban = jedis10.hget(mng_key, "group_ban");
	    		
	    		if (!StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban) == 1) {
	    			throw new WebException(1025);
	    		}
    		} finally {
    			lock1.unlock(false);
    		}
    		
    		log.info("uid:"+uid+" ban_member:"+tagId+" optType:"+optType+" ban:"+ban);
    		
    		boolean isPartner = false; 
    		
    		GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
    		
    		if (optType == 2 && gmb.partnerLev > 0) {
    			isPartner = true;
    		} 
    		
    		String _ban = ban+"";
    		
	        if (isPartner) {
	        	
	        	HashSet<Integer> hashSet = new HashSet<Integer>();
	        	hashSet.add(tagId);
	        	
	        	ArrayList<Integer> arrayList = new ArrayList<Integer>();
	        	arrayList.add(tagId);
	        	
	        	gm_key = GroupMemberCache.genKey(groupId, tagId);
		    	jedis10.hset(gm_key, "ban", _ban);
		    	jedis10.hset(gm_key, "group_ban", _ban);
		    	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值
	        	
	        	while(!arrayList.isEmpty()) {
	        		
	        		ArrayList<Integer> arrayListTemp = new ArrayList<>();
	        		
	        		arrayListTemp.addAll(arrayList);
	        		
	        		arrayList.clear();
	        		
	        		for (int i = 0;i<arrayListTemp.size();i++) {
	        			
	        			int tmpTagId = arrayListTemp.get(i);
	        			
			        	String child_list2 = Utility.getChildParentSql(groupId, tmpTagId,true);
			        	
			        	String sql = String.format("update group_member set ban = %s where groupId = %s and (parentId in(%s) or uid = %s)", _ban, groupId, child_list2, tmpTagId);
			    		
			    		Utility.evtdb(groupId, 1, sql);
			    		
			    		sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_list2, tmpTagId);
			    		
			    		ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
			    		
			    		if (tmplist.size() > 0) {
			    			
			    			for (int j = 0; j<tmplist.size() ; j++) {
			    				
			    				ITObject tem = tmplist.getTObject(j);
			    				
			    				int childId = tem.getInt("uid");
			    				
			    				if (!hashSet.contains(childId)) {
			    					
			    					gm_key = GroupMemberCache.genKey(groupId, childId);
			    			    	jedis10.hset(gm_key, "ban", _ban);
			    			    	jedis10.hset(gm_key, "group_ban", _ban);
			    			    	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值
			    					
			    					hashSet.add(childId);
			    					
			    					arrayList.add(childId);
			    				}
			    			}
			    		}
	        		}	        			        		
	        	}	        	
	        } else {
	    		String sql = String.format("update group_member set ban = %s where uid = %s AND groupId = %s", _ban,tagId,groupId);
	    		
	    		Utility.evtdb(groupId, 1, sql);
	    		
	    		jedis10.hset(gm_key, "ban", _ban);
            	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值 	
	    	}
	        
		} finally {
			lock.unlock();
		}
    }
    
    public static final void blackPartner(int groupId, int uid, int tagId, int optType, int ban, int ban_rate, int ban_value) throws Exception {
    	
	    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
			
			Jedis jedis10 = Redis.use("group1_db10").getJedis();
	
			RedisLock lock = new RedisLock(gm_key, jedis10);
	
			try {
				boolean isPartner = false; 
	    		
	    		GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
	    		
	    		if (optType == 2 && gmb.partnerLev > 0) {
	    			
	    			isPartner = true;
	    		} 
				
	        	gm_key = GroupMemberCache.genKey(groupId, tagId);
		    	jedis10.hset(gm_key, "parent_black_max_value", ban_value+"");
			} finally {
				lock.unlock();
			}
    }
    
    public static final void blackMember(int groupId, int uid, int tagId, int optType, int ban, int ban_rate, int ban_value) throws Exception {    	
        
    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		RedisLock lock = new RedisLock(gm_key, jedis10);

		try {
			
            String opt1 = jedis10.hget(gm_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1002);
    		}     		
    		
    		String mng_key = GroupMemberCache.genKey(groupId, uid);
	        
    		new RedisLock(mng_key, jedis10);
    		
    		boolean isPartner = false; 
    		
    		GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
    		
    		if (optType == 2 && gmb.partnerLev > 0) {
    			
    			isPartner = true;
    		} 	        
	        
    		if (ban != 0) {//黑名单
    			if (Redis.use("group1_db1").sismember("gods", Integer.toString(tagId))) {
			    }
    		}
    		
    		String _ban = ban+"";
    		
    		if (ban == 1 ) {
        		try {
        			ban_rate = Integer.parseInt(Redis.use("group1_db1").hget("black_rate", "black"));
        		} catch (Exception e) {
        			
        		}
        	} else if (ban == 2 ) {
        		try {
        			ban_rate = Integer.parseInt(Redis.use("group1_db1").hget("black_rate", "white"));
        		} catch (Exception e) {
        			
        		}
        	}
    		
    		log.info("uid:"+uid+" black_member:"+tagId+" ban:"+ban+" ban_rate:"+ban_rate+" ban_value:"+ban_value);
    		
	        if (isPartner) {
	        	HashSet<Integer> hashSet = new HashSet<Integer>();
	        	hashSet.add(tagId);
	        	
	        	ArrayList<Integer> arrayList = new ArrayList<Integer>();
	        	arrayList.add(tagId);
	        	
	        	gm_key = GroupMemberCache.genKey(groupId, tagId);
		    	jedis10.hset(gm_key, "black", _ban);
		    	jedis10.hset(gm_key, "group_black", _ban);
		    	String _ban_rate = ban_rate+"";
		    	jedis10.hset(gm_key, "group_black_rate", _ban_rate);
		    	jedis10.hset(gm_key, "group_black_key", gm_key);
		    	String _ban_value = ban_value+"";
		    	jedis10.hset(gm_key, "group_black_max_value", _ban_value);
		    	jedis10.hset(gm_key, "group_black_now_value", "0");
		    	
		    	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值
	    	} else {
	    		jedis10.hset(gm_key, "group_black_max_value", ban_value+"");
            	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值 	
	    	}
		} finally {
			lock.unlock();
		}
    }
    
    public static final void banPlay(int groupId, int pid, int ban) throws Exception{
    	
    	log.info("banPlay pid:"+pid+" ban:"+ban);
    	
    	String p_key = GroupCache.genPlayKey(groupId, pid);
    	
    	String _ban = ban+"";
    	
    	Redis.use("group1_db11").hset(p_key, "ban", _ban);
    	
    	Redis.use("group1_db11").hincrBy(p_key, "cache_ver", 1);
    }
    
    public static final void banMemberPlay(int groupId, String pids, int uid) throws Exception {
    	log.info("banPlay pid:"+pids+" member:"+uid);
    	Redis.use("group1_db2").hset("genusersplay", uid + "", pids.replace("[", "").replace("]", "").replaceAll(" ", ""));
    }
    
    public static final void cleanMemberPlay(int groupId, int uid) throws Exception {
    	log.info("cleanPlay  member:"+uid);
    	Redis.use("group1_db2").hdel("genusersplay", uid + "");
    }
    
    public static final ITArray getMemberPlayList(int groupId, int uid) throws Exception {
    	log.info("cleanPlay  member:"+uid);
    	String list = Redis.use("group1_db2").hget("genusersplay", uid + "");
    	
    	ITArray arr = TArray.newInstance();
    	
		if (list == null || list.length() == 0) {
			
		} else {
			String[] pids = list.split(",");
			
			if (pids.length > 0) {
				
				for (int i = 0;i < pids.length; i++) {
					arr.addInt(Integer.parseInt(pids[i]));
				}
			}
		}
    	return arr;
    }
    
    public static final void markPlay(int groupId, int pid, int mark) throws Exception{
    	
    	String p_key = GroupCache.genPlayKey(groupId, pid);
    	
    	String _mark = mark+"";
    	
    	Redis.use("group1_db11").hset(p_key, "mark", _mark);
    	
    	Redis.use("group1_db11").hincrBy(p_key, "cache_ver", 1);
    }
    
    public static final int getMarkedPlayCount(int groupId) throws Exception {
    	
    	Jedis jedis11 = Redis.use("group1_db11").getJedis();
    	
    	int count = 0;
    	
    	try {		
            String gpids_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = jedis11.zrangeByScore(gpids_key, 10, 11);
            
            String key = "g{"+groupId+"}:play:";
            
            for (String tem : pids) {
            	String gp_key = key+tem; 
            	
            	String str = Redis.use("group1_db11").hget(gp_key, "mark");
            	
            	if (str != null) {
                	
            		int val = Integer.parseInt(str);
                	
                	if (val == 1) {
                		
                		count++;
                	}
                }
            }
	    } finally {
	    	jedis11.close();
	    }
		
    	return count;
    }
    
    public static final ITObject updateMemberMgr(int groupId, int tagId, int opt) throws Exception {
    	
    	log.info("updateMemberMgr tagId:"+tagId+" opt:"+opt);
    	
    	Jedis jedis10 = Redis.use("group1_db10").getJedis();
    	
    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
        
        RedisLock lock = new RedisLock(gm_key, jedis10);
        
        try {
        	String opt1 = jedis10.hget(gm_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1002);
    		} 
    		
    		int clev = Integer.parseInt(jedis10.hget(gm_key, "lev"));
    		
    		if (opt == 1 && clev == 3) {//设置管理员
    			
    			int partnerLev = Integer.parseInt(jedis10.hget(gm_key, "partnerLev"));
    			
    			if (partnerLev > 0) {
    				throw new WebException(1023);
    			}
    			
    			int member_parentId = Integer.parseInt(jedis10.hget(gm_key, "parentId"));
    			
    			if (member_parentId > 0) {
    				throw new WebException(1003);
    			}
    			
    		    clev = 2;
    		} else if (opt == 2 && clev == 2) {//取消管理员
    			clev = 3;
    		} else {
    			throw new WebException(1);
    		}
    		
    		String sql = String.format("update group_member set lev = %s where uid = %s AND groupId = %s", clev,tagId,groupId);
    		
    		Utility.evtdb(groupId, 1, sql);
    		
    		GroupPublisherService.updateMemberEvt(groupId, tagId, 2, clev);
    		
	    		jedis10.hset(gm_key, "lev", clev+"");
            	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值 
            	
            	int permission = 0;
            	
            	if (clev == 2) {
            		//管理员默认权限
            		permission = 31;
            		jedis10.hset(gm_key, "permission", permission+"");
            	} else {
            		jedis10.hset(gm_key, "permission", permission+"");
            	}
                
                ITObject resData = TObject.newInstance();
        		
        		resData.putInt("permission", permission);	
        		
        		return resData;
    		
        } finally {
        	lock.unlock();
        }
    }
}

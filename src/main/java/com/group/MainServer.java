/*
 * Sets up the group web service. The constructor starts a ten-minute cache-purge timer, registers
 * four Lua scripts with Redis and starts two Quartz cron jobs. The framework then calls
 * configRoute, which binds three URL prefixes to controllers behind one interceptor. The SHA1
 * digest of each script is kept in the shared static lua_map under a short name, and onStop halts
 * only the purge timer.
 */
package com.group;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.group.controller.GroupController;
import com.group.controller.GroupLogController;
import com.group.controller.GroupRoomController;
import com.group.job.UpdatePlayRoomJob;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;
import com.taurus.core.util.FileUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import redis.clients.jedis.Jedis;

public class MainServer extends Extension{
    
    /**
     * A single worker thread means purge runs never overlap; onStop shuts this thread down.
     */
    private ScheduledThreadPoolExecutor timeScheduler = new ScheduledThreadPoolExecutor(1);
    
	private final static String WEB_CONFIG_KEY = "web_config";
    private final static String FORCE_VER_KEY = "force_ver";
    /**
     * Maps a short script name to the SHA1 digest returned by SCRIPT LOAD and is filled once in
     * the constructor. A name is absent if loading stopped before reaching its script.
     */
    public static Map<String, String> lua_map = new HashMap<>();
    
    public MainServer(){        
        // clear the account and group caches every 10 minutes
        timeScheduler.scheduleAtFixedRate(new Runnable(){
            @Override
            public void run() {
            	// The initial delay is zero, so both caches are also purged as soon as the server
            	// is constructed.
            	AccountCache.clearData();
            	GroupCache.clearData();
                System.gc();
            }
        }, 0, 10*60, TimeUnit.SECONDS);
        
        loadLua();
        
        this.initJob();
    }
    
    public int readVersion(){
    	// Reads field force_ver of hash web_config from the group1_db1 connection. A missing field
    	// yields null, and parseInt then throws NumberFormatException.
    	return Integer.parseInt(Redis.use("group1_db1").hget(WEB_CONFIG_KEY, FORCE_VER_KEY));
    }
	
	public void configRoute(Routes me) {
        me.setInterceptor(new WebInterceptor());
		me.add("group", GroupController.class);
		me.add("group/room", GroupRoomController.class);
		me.add("group/log", GroupLogController.class);
	}
	
	private static void loadLua(){
        String path = System.getProperty("WORKDIR");
		try{
        	// The finally block closes the connection even when a read or load throws. The first
        	// failure skips every later script and is only printed.
        	Jedis jedis10 = Redis.use("group1_db10").getJedis();
			String str;
			try{
				str = FileUtil.readTxt(path+"/config/mgr.lua");
				lua_map.put("mgr", jedis10.scriptLoad(str));
				
				str = FileUtil.readTxt(path+"/config/trade.lua");
				lua_map.put("trade", jedis10.scriptLoad(str));
				str = FileUtil.readTxt(path+"/config/take_hp.lua");
				lua_map.put("take_hp", jedis10.scriptLoad(str));
				str = FileUtil.readTxt(path+"/config/bank_hp.lua");
				lua_map.put("bank_hp", jedis10.scriptLoad(str));
				
			}finally{
				jedis10.close();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
    public void initJob(){
		try{
		    SchedulerFactory sf = new StdSchedulerFactory();
		    Scheduler sched = sf.getScheduler();
		    
		    JobDetail job = JobBuilder.newJob(UpdatePlayRoomJob.class).withIdentity("update_play_room", "group").build();
		    // Fires at each second divisible by five, for example :00, :05, :10.
		    CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity("update_play_room_trigger","group").withSchedule(CronScheduleBuilder.cronSchedule("0/5 * * * * ? ")).build();
		    sched.scheduleJob(job, trigger);

		    // Runs the same UpdatePlayRoomJob class under a second identity, firing every three
		    // seconds.
		    job = JobBuilder.newJob(UpdatePlayRoomJob.class).withIdentity("create_play_room", "group").build();
		    trigger = TriggerBuilder.newTrigger().withIdentity("create_play_room_trigger","group").withSchedule(CronScheduleBuilder.cronSchedule("0/3 * * * * ? ")).build();
		    sched.scheduleJob(job, trigger);
		    
		    sched.start();
	    }catch(Exception e){
	    }
    }
    
	@Override
	public void onStart(){
		System.out.println("web group start!");
	}

	public void onStop() {
        if(timeScheduler != null){
        	// Interrupts a purge in progress and cancels all further runs.
        	timeScheduler.shutdownNow();
        }
	}

}

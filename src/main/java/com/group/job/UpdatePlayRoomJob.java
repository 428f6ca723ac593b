/*
 * Prunes finished or vanished rooms from every group's room index in one pass. Group ids come from
 * SQL, each index is read whole from db11, and each member is looked up as a hash in the default
 * Redis store.
 */
package com.group.job;

import java.util.Set;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import redis.clients.jedis.Jedis;

/**
 * Runs under both triggers of MainServer.initJob: removes from every group's room index
 * (db11 zset, members "room:<id>") the rooms whose db0 hash is gone or whose status is 2 or 3.
 * Removing is idempotent, so the two job details overlapping each other does no harm.
 */
@DisallowConcurrentExecution
public class UpdatePlayRoomJob implements Job {

	private static final Logger log = Logger.getLogger(UpdatePlayRoomJob.class);

	@Override
	public void execute(JobExecutionContext context) {
		try {
			ITArray groups = DataBase.use().executeQueryByTArray("SELECT id FROM groups");
			// Both connections are held for the whole pass and closed together, even when a lookup
			// throws.
			try (Jedis jedis0 = Redis.use().getJedis(); Jedis jedis11 = Redis.use("group1_db11").getJedis()) {
				for (int i = 0; i < groups.size(); i++) {
					String rooms_key = GroupCache.genRoomsKey(groups.getTObject(i).getInt("id"));
					Set<String> rooms = jedis11.zrange(rooms_key, 0, -1);
					for (String room : rooms) {
						String status = jedis0.hget(room, "status");
						// A missing hash gives a null status, so the exists check is what catches
						// deleted rooms.
						if (!jedis0.exists(room) || "2".equals(status) || "3".equals(status)) {
							jedis11.zrem(rooms_key, room);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the pass early; the rooms not yet checked wait for the next
			// trigger.
			log.error("update play room failed", e);
		}
	}
}

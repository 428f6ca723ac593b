// Stand-in for the host framework's Redis lock (com.taurus), which cannot be had.
package com.taurus.core.plugin.redis;

import java.util.Collections;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * A lock on the key "lock:{" + key + "}" (a name no data key has) in the Jedis's database,
 * held with a random token and an expiry. Several locks may share one Jedis.
 */
public class RedisLock {

	private static final long EXPIRE_MS = 30_000;
	private static final long RETRY_MS = 10;
	/** Deletes the lock key only while it still holds this lock's token. */
	private static final String RELEASE =
			"if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

	private final String lockKey;
	private final Jedis jedis;
	private String token;

	public RedisLock(String key, Jedis jedis) {
		this.lockKey = "lock:{" + key + "}";
		this.jedis = jedis;
	}

	/** Blocks until this lock is held. */
	public void lock() {
		if (token != null) {
			return;
		}
		String mine = UUID.randomUUID().toString();
		SetParams params = SetParams.setParams().nx().px(EXPIRE_MS);
		while (!"OK".equals(jedis.set(lockKey, mine, params))) {
			try {
				Thread.sleep(RETRY_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted while waiting for " + lockKey, e);
			}
		}
		token = mine;
	}

	/** Releases the lock if this lock holds it, then closes the Jedis. */
	public void unlock() {
		unlock(true);
	}

	/**
	 * Releases the lock if this lock holds it, after sending any pipeline the caller left open on
	 * the Jedis; closes the Jedis when close is true.
	 */
	public void unlock(boolean close) {
		try {
			if (token != null) {
				jedis.resetState();
				jedis.eval(RELEASE, Collections.singletonList(lockKey), Collections.singletonList(token));
				token = null;
			}
		} finally {
			if (close) {
				jedis.close();
			}
		}
	}
}

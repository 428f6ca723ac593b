// Stand-in for the host framework's Redis plugin (com.taurus), which cannot be had.
package com.taurus.core.plugin.redis;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Redis.use("group1_dbN") is database N of the one Redis server at -Dredis.host / -Dredis.port
 * (default 127.0.0.1:6379), with a connection pool per name. Each command borrows a connection
 * and gives it back.
 */
public class Redis {

	private static final Map<String, Redis> BY_NAME = new ConcurrentHashMap<>();

	private final JedisPool pool;

	private Redis(String name) {
		int at = name.lastIndexOf("_db");
		if (at < 0) {
			throw new IllegalArgumentException("not a Redis name of the form <x>_db<N>: " + name);
		}
		int db = Integer.parseInt(name.substring(at + 3));
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(128);
		config.setMaxIdle(32);
		config.setMaxWait(Duration.ofSeconds(10));
		pool = new JedisPool(config, System.getProperty("redis.host", "127.0.0.1"),
				Integer.getInteger("redis.port", 6379), Protocol.DEFAULT_TIMEOUT, null, db);
	}

	public static Redis use(String name) {
		return BY_NAME.computeIfAbsent(name, Redis::new);
	}

	/** group1_db0. */
	public static Redis use() {
		return use("group1_db0");
	}

	/** A pooled connection; close() gives it back. */
	public Jedis getJedis() {
		return pool.getResource();
	}

	private <T> T call(Function<Jedis, T> command) {
		try (Jedis jedis = pool.getResource()) {
			return command.apply(jedis);
		}
	}

	public String get(String key) {
		return call(j -> j.get(key));
	}

	public String set(String key, String value) {
		return call(j -> j.set(key, value));
	}

	public Boolean exists(String key) {
		return call(j -> j.exists(key));
	}

	public Long expire(String key, long seconds) {
		return call(j -> j.expire(key, seconds));
	}

	public String hget(String key, String field) {
		return call(j -> j.hget(key, field));
	}

	public List<String> hmget(String key, String... fields) {
		return call(j -> j.hmget(key, fields));
	}

	public Map<String, String> hgetAll(String key) {
		return call(j -> j.hgetAll(key));
	}

	public Long hset(String key, String field, String value) {
		return call(j -> j.hset(key, field, value));
	}

	public Long hincrBy(String key, String field, long value) {
		return call(j -> j.hincrBy(key, field, value));
	}

	public Long hdel(String key, String... fields) {
		return call(j -> j.hdel(key, fields));
	}

	public Long lpush(String key, String... values) {
		return call(j -> j.lpush(key, values));
	}

	public String rpop(String key) {
		return call(j -> j.rpop(key));
	}

	public Long sadd(String key, String... members) {
		return call(j -> j.sadd(key, members));
	}

	public Long srem(String key, String... members) {
		return call(j -> j.srem(key, members));
	}

	public Set<String> smembers(String key) {
		return call(j -> j.smembers(key));
	}

	public Boolean sismember(String key, String member) {
		return call(j -> j.sismember(key, member));
	}

	public Long zadd(String key, double score, String member) {
		return call(j -> j.zadd(key, score, member));
	}

	public Long zrem(String key, String... members) {
		return call(j -> j.zrem(key, members));
	}

	public Long zrank(String key, String member) {
		return call(j -> j.zrank(key, member));
	}

	public Set<String> zrangeByScore(String key, double min, double max) {
		return call(j -> j.zrangeByScore(key, min, max));
	}
}

-- mgr.lua: KEYS manager hash, target hash; ARGV amount (manager -> target, signed), manager lev (1 = owner: only the target moves)
local h = tonumber(ARGV[1])
local lev = tonumber(ARGV[2])
if lev >= 2 and h > 0 and tonumber(redis.call('HGET', KEYS[1], 'hp') or 0) < h then return 3 end
if tonumber(redis.call('HGET', KEYS[2], 'hp') or 0) + h < 0 then return 4 end
if lev >= 2 then redis.call('HINCRBY', KEYS[1], 'hp', 0 - h) end
local thp = redis.call('HINCRBY', KEYS[2], 'hp', h)
return {tonumber(redis.call('HGET', KEYS[1], 'hp') or 0), thp}

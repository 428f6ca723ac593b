-- take_hp.lua: KEYS reward counter, member hash; ARGV amount moved from the reward counter to the member's hp
local h = tonumber(ARGV[1])
if tonumber(redis.call('GET', KEYS[1]) or 0) < h then return 3 end
return {redis.call('DECRBY', KEYS[1], h), redis.call('HINCRBY', KEYS[2], 'hp', h)}

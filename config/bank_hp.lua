-- bank_hp.lua: KEYS hp hash, bank hash, bank field; ARGV amount, "0" take (bank -> hp) or "1" save (hp -> bank)
local a = tonumber(ARGV[1])
if ARGV[2] == '0' then
	if tonumber(redis.call('HGET', KEYS[2], KEYS[3]) or 0) < a then return 3 end
	return {redis.call('HINCRBY', KEYS[1], 'hp', a), redis.call('HINCRBY', KEYS[2], KEYS[3], 0 - a)}
end
if tonumber(redis.call('HGET', KEYS[1], 'hp') or 0) < a then return 3 end
return {redis.call('HINCRBY', KEYS[1], 'hp', 0 - a), redis.call('HINCRBY', KEYS[2], KEYS[3], a)}

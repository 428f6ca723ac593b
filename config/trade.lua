-- trade.lua: loaded at start but never called; does nothing
return 0

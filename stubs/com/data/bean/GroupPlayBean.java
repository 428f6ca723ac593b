// Stand-in for the shared data layer's group play bean (com.data), which cannot be had.
package com.data.bean;

/** A play hash in db11 (key GroupCache.genPlayKey(g, pid)). */
public class GroupPlayBean {
    public int gameId;
    public String config;
    /** The hash's hpData field. */
    public String hpConfig;
    /** maxPlayers of the config JSON. */
    public int maxPlayers;
    public int hpOnOff;
    public int hp_times;
    public int reward;
    public int rewardType;
    public int rewardValueType;
    public int xipai_reward;
    public int xipai_rewardType;
    public int xipai_rewardValueType;
    public int ban;
}

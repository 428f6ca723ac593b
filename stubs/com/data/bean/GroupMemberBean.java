// Stand-in for the shared data layer's group member bean (com.data), which cannot be had.
package com.data.bean;

/** A member hash in db10 (key GroupMemberCache.genKey(g, uid)). */
public class GroupMemberBean {
    public int lev;
    public int partnerLev;
    public int parentId;
    public int permission;
    public int queueid;
    public int seeid;
    public int score;
    public int ban;
    public int join_time;
    public int top_time;
    public int last_time;
    public String redis_key;
}

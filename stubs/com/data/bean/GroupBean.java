// Stand-in for the shared data layer's group bean (com.data), which cannot be had.
package com.data.bean;

/** A group hash in db11 (key GroupCache.genKey(g)). */
public class GroupBean {
    public int id;
    public String name;
    public int owner;
    public int type;
    public int pay_type;
    public int gms;
    public int option;
    public int show_num;
    public int exit_opt;
    public int ban;
    public int ban_apply;
    public int dissolve_opt;
    public int kick_opt;
    public boolean ban_chat1;
    public boolean ban_chat2;
    public int stop;
    public String redis_key;
}

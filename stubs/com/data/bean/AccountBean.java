// Stand-in for the shared data layer's account bean (com.data), which cannot be had.
package com.data.bean;

/** An account's session hash in db0 (key AccountCache.genKey(uid)). */
public class AccountBean {
    public int id;
    public String nick;
    public String portrait;
    public String redis_key;
}

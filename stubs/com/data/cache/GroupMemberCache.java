// Stand-in for the shared data layer's group member key builder (com.data), which cannot be had.
package com.data.cache;

public class GroupMemberCache {

    /** The member hash in db10. */
    public static String genKey(int groupId, int uid) {
        return "g{" + groupId + "}:m" + uid;
    }
}

/*
 * Defines string action names as public static final constants, grouped loosely by feature:
 * membership, hp transfers and bank, member field updates, entering groups, play setup, room and
 * member management, statistics and logs, partner data, mail, and account resets. Each is a
 * compile-time constant, so Java copies its text into every class that reads it at compile time.
 * Changing a value therefore needs those classes rebuilt, or they keep sending the old text.
 */
package com.group;

public class Protocol {

	/**
	 * Group lifecycle and membership actions: listing, creating, joining, deleting, reviewing join
	 * requests, listing and counting members, kicking, inviting and cloning.
	 */
	public final static String GET_GROUPS = "get_groups";
	public final static String CREATE_GROUP = "create_group";
	public final static String JOIN_GROUP = "join_group";
	public final static String DEL_GROUP = "del_group";
	public final static String GET_GROUP_JOINS = "get_group_joins";
	public final static String VERIFY_JOIN_GROUP = "verify_join_group";
	public final static String GET_GROUP_MEMBERS = "get_group_members";
	public final static String GET_MY_MEMBERS = "get_my_members";
	public final static String GET_CHILD_MEMBERS = "get_child_members";
	public final static String GET_MEMBERS_COUNT = "get_members_count";
	public final static String GET_GROUP_PARTNERS = "get_group_partners";
	public final static String GROUP_KICK = "group_kick";
	public final static String GET_KICK_LOG = "get_kick_log";
	public final static String INVITE_GROUP_MEMBER = "invite_group_member";
	public final static String GET_PLAYER_INFO = "get_player_info";
	public final static String CLONE_GROUP = "clone_group";
	
	/**
	 * Constant names here do not always echo their text, since TRADE_TAKE_INFO holds get_take_info
	 * and SAVE_BANK_HP holds save_bake_hp. When tracing a request, search by the quoted value
	 * rather than the constant name.
	 */
	public final static String TRADE_TAKE_INFO = "get_take_info";
	public final static String TAKE_HP = "take_hp";
	public final static String GROUP_TAKE_HP = "group_take_hp";
	public final static String GET_BANK_HP = "get_bank_hp";
	public final static String TAKE_BANK_HP = "take_bank_hp";
	public final static String SAVE_BANK_HP = "save_bake_hp";
	public final static String GET_TAKE_LOG = "get_take_log";
	public final static String GET_BANK_LOG = "get_bank_log";

	/**
	 * Per-member field updates, one action for each field.
	 */
	public final static String UPDATE_MEMBER_HP = "update_member_hp";
	public final static String UPDATE_MEMBER_SCORE = "update_member_score";
	public final static String UPDATE_MEMBER_QUEUEID = "update_member_queueid";
	public final static String UPDATE_MEMBER_SEEID = "update_member_seeid";
	public final static String UPDATE_MEMBER_DIAOKONG = "update_member_diaokong";

	/**
	 * These are two distinct actions; the _3 suffix is part of the value itself.
	 */
	public final static String ENTER_GROUP = "enter_group";
	public final static String ENTER_GROUP_3 = "enter_group_3";
	
	/**
	 * SET_BANPLAY holds set_ban_play, while GROUP_BAN_PLAY further down holds ban_play, so these
	 * are two separate values.
	 */
	public final static String STICK_GROUP = "stick_group";
	public final static String GET_ALLPLAY = "get_all_play";
	public final static String SET_BANPLAY = "set_ban_play";
	public final static String ADD_PLAY = "add_play";
	public final static String DEL_PLAY = "del_play";
	public final static String UPDATE_PLAY = "update_play";
	
	/**
	 * Many constants from here on carry a GROUP_ prefix that their value lacks; for example,
	 * GROUP_MATCH_ROOM is match_room. GROUP_DEL_ROOM's value contains two underscores and matches
	 * only that exact text.
	 */
	public final static String GROUP_MATCH_ROOM = "match_room";
	public final static String GROUP_JOIN_ROOM = "join_room";
	public final static String GROUP_DEL_ROOM = "del__room";
	public final static String GROUP_UPDATE_INFO = "update_info";
	public final static String GROUP_BAN_MEMBER = "ban_member";
	public final static String GROUP_BLACK_MEMBER = "black_member";
	public final static String GROUP_GET_BLACK_MEMBER = "get_black_member";
	public final static String GROUP_BAN_PLAY = "ban_play";
	public final static String GROUP_MARK_PLAY = "mark_play";
	public final static String GROUP_SET_MEMBER_MGR = "set_member_mgr";
	public final static String GROUP_SET_PARTNER = "set_partner";
	public final static String GET_MEMBER_PARENTS = "get_member_parents";	
	/**
	 * FIND_MEMBER and FIND_MEMBER1 are different values, find_member and find_member1.
	 */
	public final static String FIND_MEMBER = "find_member";
	public final static String FIND_MEMBER1 = "find_member1";
	/**
	 * Hp-log queries, where the _count and _info variants are separate actions from the base name.
	 */
	public final static String GET_HPLOG_MGR = "get_hplog_mgr";
	public final static String GET_HPLOG_MGR_COUNT = "get_hplog_mgr_count";
	public final static String GET_HPLOG_MGR_INFO = "get_hplog_mgr_info";	
	public final static String GET_HPLOG_INFO = "get_hplog_info";
	public final static String GET_HPLOG_DETAIL_INFO = "get_hplog_detail_info";
	public final static String GET_HPLOG_PUMP = "get_hplog_pump";
	public final static String GROUP_SET_REWARD = "set_reward";
	public final static String GROUP_SET_XIPAI_REWARD = "set_xipai_reward";
	public final static String GROUP_GET_REWARDS = "get_rewards";
	public final static String GROUP_GET_REWARD_LOG = "get_reward_log";
	public final static String GROUP_GET_REWARD_COUNT = "get_reward_count";
	public final static String GROUP_GET_PLAY_ROUND_COUNT = "get_play_round_count";
	public final static String GROUP_GET_COST_COUNT = "get_cost_count";
	public final static String GROUP_GET_ROUND_COUNT = "get_round_count";
	public final static String GROUP_GET_MEMBER_STAT = "get_member_stat";
	public final static String GROUP_GET_PARTNER_STAT = "get_partner_stat";
	public final static String GROUP_FIND_PARTNER_STAT = "find_partner_stat";
    public final static String GROUP_GET_PARTNER_STAT_MEMBER = "get_partner_stat_member";
    public final static String GROUP_FIND_PARTNER_STAT_MEMBER = "find_partner_stat_member";
    public final static String GROUP_GET_DIRECT_STAT_MEMBER = "get_direct_stat_member";
    public final static String GROUP_GET_PARTNER_STAT_PLAY = "get_partner_stat_play";
    public final static String GROUP_GET_MEMBER_RANK = "get_member_rank";
    public final static String GROUP_GET_RECORDS = "get_records";
    public final static String GROUP_GET_PERSON_RECORDS = "get_person_records";
    public final static String GROUP_FIND_RECORD_ROOM = "find_record_room";
	/**
	 * Member reassignment and leaving the group.
	 */
	public final static String DISTRIBUTE_MEMBER = "distribute_member";
	public final static String EXIT_GROUP = "exit_group";
	
	/**
	 * GET_PARTNER_INFOS and QUERY_PARTNER_INFOS hold get_partner_data and query_partner_data, not
	 * names ending in infos.
	 */
	public final static String GET_PARTNER_INFOS = "get_partner_data";
	public final static String QUERY_PARTNER_INFOS = "query_partner_data";
	public final static String GET_PARTNER_MEMBERS = "get_partner_members";
	public final static String SET_MGR_PERMISSION = "set_mgr_permission";
	public final static String GET_BAN_DESK_LIST = "get_ban_desk_list";
	public final static String SET_BAN_DESK = "set_ban_desk";
	public final static String GET_HP_COUNT_INFO = "get_hp_count_info";
	public final static String GROUP_GET_HPCONSUME_COUNT = "get_hpconsume_count";
	public final static String MOVE_PARTNER = "move_partner";
	public final static String GET_HP_TOTAL = "get_hp_total";
	public final static String UPDATE_PROMOTION = "update_promotion";
	public final static String GET_PROMOTION = "get_promotion";	
	public final static String GET_MAIL_LIST = "get_mail_list";	
    public final static String DEL_MAIL_ALL = "del_mail_all";
    
    public final static String SET_AUTO_SCORE = "set_auto_score";
    public final static String GET_XINGYUNHAO_INFO = "get_xingyunhao_info";
    public final static String GROUP_RESET_PASSWORD = "group_reset_password";
    public final static String GROUP_RESET_LOCK = "group_reset_lock";
    /**
     * GROUP_GET_PARTNER holds get_partner, which is distinct from get_partner_data and
     * get_partner_members above.
     */
    public final static String GROUP_GET_PARTNER = "get_partner";	
    
    /**
     * These are two separate actions; the second value adds a _set suffix to the first.
     */
    public final static String GROUP_BAN_MEMBER_PLAY = "ban_member_play";
    public final static String GROUP_BAN_MEMBER_PLAY_SET = "ban_member_play_set";

}

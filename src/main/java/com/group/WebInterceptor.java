/*
 * Checks each request against the bit flags that its action key's validate() returns, and fails by
 * throwing a WebException with a numeric code. The token and session check runs for every action,
 * whatever the flags are. The room, role and play checks sit inside the V_GROUP branch, so they
 * only take effect when V_GROUP is also set. Returning without an exception means every requested
 * check passed.
 */
package com.group;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.group.service.GroupRoomService;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.Action;
import com.taurus.core.routes.IController;
import com.taurus.core.routes.Interceptor;
import com.taurus.core.util.StringUtil;
import com.taurus.web.Controller;
import com.taurus.web.WebException;

public class WebInterceptor implements Interceptor {

	/**
	 * Flags are combined with bitwise OR, for example V_SESSION | V_GROUP = 3 asks for both the
	 * session check and the group check.
	 */
	public static final int V_SESSION = 1 << 0;
	public static final int V_GROUP = 1 << 1;
	public static final int V_GROUP_OWNER = 1 << 2;
	public static final int V_GROUP_PARTNER = 1 << 3;
	public static final int V_GROUP_PLAY = 1 << 4;
	public static final int V_GROUP_MGR = 1 << 5;
	public static final int V_GROUP_MGR_OR_PARTNER = 1 << 6;
	public static final int V_GROUP_CHECK_ROOM = 1 << 7;
	public static final int V_GROUP_OWNER_OR_MGR_OR_PARTNER = 1 << 8;

	@Override
	public void intercept(Action action, IController controller, Object... args) throws Exception {
		Controller ctr = (Controller) controller;
		int validate = action.getActionKeyObj().validate();
		String session = ctr.getSession();
		String token = ctr.getTokens();

		// 验证token和session是否同一个
		if (StringUtil.isNotEmpty(token) && StringUtil.isNotEmpty(session)) {
			// The token is used as a Redis hash key, and its "user" field must equal the current
			// session string.
			String token_session = Redis.use("group1_db0").hget(token, "user");
			if (StringUtil.isEmpty(token_session)) {
				throw new WebException(2);
			}
			// 这里如果是不同账号同一登入，则会走这里
			if (!token_session.equals(session)) {
				throw new WebException(2);
			}
		} else {
			throw new WebException(2);
		}

		AccountBean acc = null;
		int groupId = 0;
		GroupBean gb = null;
		GroupMemberBean gmb = null;
		ITObject reqData = null;
		GroupPlayBean gpb = null;

		// 验证SessionID
		if ((validate & V_SESSION) != 0) {
			if (!Redis.use("group1_db0").exists(session)) {
				throw new WebException(2);
			}

			// 如果是忽略验证opt=1, 则输出错误
			String opt = Redis.use("group1_db0").hget(session, "opt");
			if (!StringUtil.isEmpty(opt)) {
				if (Integer.parseInt(opt) == 1) {
					throw new WebException(2);
				}
			}
		}

		// 系统id是否存在
		if ((validate & V_GROUP) != 0) {
			reqData = ctr.getParams();
			if (!reqData.containsKey("id")) {
				throw new WebException(1018);
			} else {
				groupId = reqData.getInt("id");
				gb = GroupCache.getGroup(groupId);
				if (gb == null) {
					throw new WebException(1018);
				}

				// 停用
				if (gb.stop == 1) {
					throw new WebException(1040);
				}

				// The account is looked up by session string, and its id is compared with the
				// group owner and used for the member lookup.
				acc = AccountCache.getAccount(session);

				// 检查是否有在房间的游戏
				if ((validate & V_GROUP_CHECK_ROOM) != 0) {
					boolean checkRoom = GroupRoomService.checkRoom(groupId, acc.id);
					if (checkRoom) {
						// 已在房间中
						throw new WebException(1020);
					}
				}

				// 操作者是否是圈主、管理或者伙长
				boolean v_o_p = ((validate & V_GROUP_OWNER_OR_MGR_OR_PARTNER) != 0);
				// This flag takes precedence over V_GROUP_OWNER. The owner passes, a non-member
				// gets 1002, and a member with lev 2 passes. A member with lev 3 and partnerLev 0
				// gets 1024.
				if (v_o_p) {
					// 非圈主
					if (gb.owner != acc.id) {
						// 判断是围主，还是管理
						gmb = GroupCache.getMember(groupId, acc.id);
						if (gmb == null) {
							// 找不到
							throw new WebException(1002);
						} else {
							// 管理以上
							if (gmb.lev >= 3) {
								// 如果不是伙长，则无权操作
								if (gmb.partnerLev <= 0) {
									throw new WebException(1024);
								}
							}
						}
					}

				} else {
					// 操作者是否是圈主
					if ((validate & V_GROUP_OWNER) != 0) {
						if (gb.owner != acc.id) {
							// 无权操作
							throw new WebException(1022);
						}
					} else {
						// 操作者是否是此圈会员
						gmb = GroupCache.getMember(groupId, acc.id);
						if (gmb == null) {
							// 找不到
							throw new WebException(1002);

						} else {
							// Each failed role test adds one to count, so under
							// V_GROUP_MGR_OR_PARTNER only a member failing both tests reaches 2.
							// For example, lev 3 with partnerLev 0 gives 2 and is rejected, while
							// lev 3 with partnerLev 1 gives 1 and passes.
							int count = 0;
							boolean v_m_p = ((validate & V_GROUP_MGR_OR_PARTNER) != 0);
							// 是否是伙长
							if (((validate & V_GROUP_PARTNER) != 0) || v_m_p) {
								// 如果不是伙长，则无权操作
								if (gmb.partnerLev <= 0) {
									if (v_m_p) {
										count++;
									} else {
										// 无权操作
										throw new WebException(1024);
									}
								}
							}

							// 是否是管理
							if (((validate & V_GROUP_MGR) != 0) || v_m_p) {
								// 如果不是管理，则无权操作
								if (gmb.lev == 3) {
									if (v_m_p) {
										count++;
									} else {
										// 无权操作
										throw new WebException(1008);
									}
								}
							}

							// 管理和伙长都不是
							if (v_m_p && count == 2) {
								throw new WebException(1024);
							}
						}
					}
				}

				// 操作游戏是否在此圈里
				if ((validate & V_GROUP_PLAY) != 0) {
					// The play id comes from the same request parameters as the group id.
					int pid = reqData.getInt("pid");
					gpb = GroupCache.getPlay(groupId, pid);
					if (gpb == null) {
						// 找不到游戏
						throw new WebException(1007);
					}
				}
			}
		}
	}
}

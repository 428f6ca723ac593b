-- schema.sql: tables and procedures of the group1 database (MariaDB); loads repeatedly: mariadb group1 < config/schema.sql

CREATE TABLE IF NOT EXISTS groups (
	id INT NOT NULL PRIMARY KEY,
	name VARCHAR(255) NOT NULL DEFAULT '',
	owner INT NOT NULL DEFAULT 0,
	type INT NOT NULL DEFAULT 0,
	pay_type INT NOT NULL DEFAULT 0,
	KEY idx_owner (owner)
);

CREATE TABLE IF NOT EXISTS group_member (
	uid INT NOT NULL,
	groupId INT NOT NULL,
	join_time INT NOT NULL DEFAULT 0,
	parentId INT NOT NULL DEFAULT 0,
	lev INT NOT NULL DEFAULT 3,
	partnerLev INT NOT NULL DEFAULT 0,
	hp BIGINT NOT NULL DEFAULT 0,
	reward_hp BIGINT NOT NULL DEFAULT 0,
	bank_hp BIGINT NOT NULL DEFAULT 0,
	ban INT NOT NULL DEFAULT 0,
	autoscore INT NOT NULL DEFAULT 0,
	PRIMARY KEY (groupId, uid),
	KEY idx_parent (groupId, parentId),
	KEY idx_uid (uid)
);

CREATE TABLE IF NOT EXISTS group_hp_log (
	gid INT NOT NULL DEFAULT 0,
	uid INT NOT NULL DEFAULT 0,
	mgr_id INT NOT NULL DEFAULT 0,
	reason INT NOT NULL DEFAULT 0,
	hp BIGINT NOT NULL DEFAULT 0,
	cur_hp BIGINT NOT NULL DEFAULT 0,
	pid INT NOT NULL DEFAULT 0,
	roomid VARCHAR(16) NOT NULL DEFAULT '',
	time INT NOT NULL DEFAULT 0,
	info VARCHAR(255) NOT NULL DEFAULT '',
	round INT NOT NULL DEFAULT 0,
	KEY idx_gid_uid (gid, uid, reason, time)
);

CREATE TABLE IF NOT EXISTS account (
	id INT NOT NULL PRIMARY KEY,
	nick VARCHAR(255) NOT NULL DEFAULT '',
	password VARCHAR(64) NOT NULL DEFAULT '',
	is_lock INT NOT NULL DEFAULT 0,
	is_bangding INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS room_rec_log (
	gid INT NOT NULL DEFAULT 0,
	uid INT NOT NULL DEFAULT 0,
	parentId INT NOT NULL DEFAULT 0,
	roomid VARCHAR(16) NOT NULL DEFAULT '',
	rec_key VARCHAR(64) NOT NULL DEFAULT '',
	time INT NOT NULL DEFAULT 0,
	KEY idx_gid_time (gid, time)
);

CREATE TABLE IF NOT EXISTS group_member_log (
	groupId INT NOT NULL DEFAULT 0,
	uid INT NOT NULL DEFAULT 0,
	pid INT NOT NULL DEFAULT 0,
	win INT NOT NULL DEFAULT 0,
	round INT NOT NULL DEFAULT 0,
	score INT NOT NULL DEFAULT 0,
	time INT NOT NULL DEFAULT 0,
	KEY idx_group_time (groupId, time)
);

CREATE TABLE IF NOT EXISTS team_round_stat_day (
	uid INT NOT NULL DEFAULT 0,
	parent_uid INT NOT NULL DEFAULT 0,
	stat_day INT NOT NULL DEFAULT 0,
	round_cnt INT NOT NULL DEFAULT 0,
	bigwin_cnt INT NOT NULL DEFAULT 0,
	win_score BIGINT NOT NULL DEFAULT 0,
	round_reward BIGINT NOT NULL DEFAULT 0,
	KEY idx_uid_day (uid, stat_day),
	KEY idx_parent_day (parent_uid, stat_day)
);

DELIMITER //

DROP PROCEDURE IF EXISTS sp_create_group //
CREATE PROCEDURE sp_create_group(p_id INT, p_name VARCHAR(255), p_owner INT, p_type INT, p_pay_type INT)
BEGIN
	INSERT INTO groups(id, name, owner, type, pay_type) VALUES(p_id, p_name, p_owner, p_type, p_pay_type);
	INSERT INTO group_member(uid, groupId, join_time, parentId, lev, partnerLev, hp) VALUES(p_owner, p_id, UNIX_TIMESTAMP(), 0, 1, 0, 0);
END //

DROP PROCEDURE IF EXISTS sp_del_group //
CREATE PROCEDURE sp_del_group(p_id INT)
BEGIN
	DELETE FROM group_member WHERE groupId = p_id;
	DELETE FROM groups WHERE id = p_id;
END //

DROP PROCEDURE IF EXISTS sp_del_member //
CREATE PROCEDURE sp_del_member(p_gid INT, p_uid INT)
BEGIN
	DELETE FROM group_member WHERE groupId = p_gid AND uid = p_uid;
END //

DELIMITER ;

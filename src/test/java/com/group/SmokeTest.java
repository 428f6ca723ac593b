package com.group;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest extends ServerTestBase {
	@Test
	public void getGroupsListsCreatedGroup() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		assertEquals(gid, (int) post(owner, "group/get_groups", "{}").getTObject("data").getTArray("groups").getTObject(0).getInt("id"));
		assertEquals(0, result(m, "group/get_groups", "{}"));
	}
}

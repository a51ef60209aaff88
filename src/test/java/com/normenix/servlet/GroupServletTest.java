/*
 * Drives GroupServlet as an administrator through ServletCall, posting the group list as the
 * repeated parameter group. The test adds a line for a new group and an empty line. It checks the
 * redirect and message, and that only the named group was created. It then posts the earlier list
 * again to remove the group, and finally posts without any group parameter to get the
 * incomplete-post message.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.Group;
import com.normenix.bean.GroupTest;
import com.normenix.bean.Person;
import com.normenix.persistence.TableManager;
import com.normenix.util.MessageCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The group list posted by the group page (GroupServlet, /group). */
public class GroupServletTest {

    static ServletCall post(Person admin, List<String> lines) throws Exception {
        ServletCall call = new ServletCall(admin);
        // Null sends no group parameter at all, which differs from an empty list of lines.
        if (lines != null)
            call.parameters.put("group", lines.toArray(new String[0]));
        return call.withToken().send(new GroupServlet());
    }

    @Test
    public void addsAndDeletesTheGroupsOfTheListAndRefusesAnEmptyPost() throws Exception {
        TableManager.executeByQueryName("create_usergroup", null, null);
        Person admin = new Person("admin");
        admin.setGroup(Group.ADMIN);
        admin.loadAdmin();
        // The current lines are kept so the second post can restore exactly them.
        List<String> before = GroupTest.lines();
        List<String> lines = new ArrayList<String>(before);
        lines.add("gs_new, group");
        lines.add(""); // the empty line for a new group, left empty

        ServletCall add = post(admin, lines);
        assertEquals("/groups.jsp?msg", add.redirect);
        assertEquals(MessageCode.get("group.saved"), add.message());
        // Invalidated after each post so that the following getInstance reads the groups again.
        Group.invalidate();
        assertTrue(Group.getInstance().isTypeGroup("gs_new"));
        assertFalse(Group.getInstance().contains(""));

        // Posting the earlier list without gs_new deletes it, so a post replaces the whole list
        // rather than adding to it.
        post(admin, before);
        Group.invalidate();
        assertFalse(Group.getInstance().contains("gs_new"));

        assertEquals(MessageCode.get("post.incomplete"), post(admin, null).message());
    }
}

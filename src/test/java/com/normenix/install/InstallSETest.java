/*
 * Checks that InstallSE.isDeployed depends on both Init.home and the chosen engine:
 * /opt/tomcat/webapps/normenix/WEB-INF counts as deployed for tomcat but not for jboss. It also
 * checks that selectedIndex points at the engine set last, whose text mentions webapps.
 */
package com.normenix.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstallSETest {

    @Test
    public void deployedWhenTheHomeLiesInTheEnginesDirectory() throws Exception {
        new InstallSE();
        InstallSE se = new InstallSE(); // a second one in the same run loads the list too
        String saved = Init.home;
        try {
            se.setEngine("tomcat");
            // Init.home is static, so it is restored in finally even if an assertion fails.
            Init.home = "/opt/tomcat/webapps/normenix/WEB-INF";
            assertTrue(se.isDeployed());
            se.setEngine("jboss");
            assertFalse(se.isDeployed());
        } finally {
            Init.home = saved;
        }
        se.setEngine("jetty");
        assertEquals("jetty", se.getList()[se.selectedIndex()].name);
        assertTrue(se.getText().indexOf("webapps") != -1); // the engine's text for this system
    }
}

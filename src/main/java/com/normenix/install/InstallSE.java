/*
 * Describes the servlet engine chosen for an install. Constructing it reads name pairs from
 * install/engines.properties into the list. The engine name set afterwards is looked up in that
 * list to get a selection index. It is also combined with the notWindows flag to pick an
 * instructions text file under the install directory, and matched against the home path to tell
 * whether the install already sits in that engine's deploy folder.
 */
package com.normenix.install;

import com.normenix.util.FileUtil;

public class InstallSE extends Init {
    private Pair list[];
    private boolean initialized5 = false;
    public InstallSE() throws Exception {
        // The field initializer has already set the flag to false at this point, so every
        // construction loads the list.
        if (!initialized5) {
            loadList();
            initialized5 = true;
        }
    }
    public Pair[] getList() {
        return list;
    }
    /**
     * Scans for the first pair whose name equals engine and falls back to 0 when nothing matches
     * or engine is null; e.g. engine jetty at list[2] gives 2.
     */
    public int selectedIndex() {
        int idx = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i].name.equals(engine)) {
                idx = i;
                break;
            }
        }
        return idx;
    }
    private String engine;
    public String getEngine() {
        return engine;
    }
    public void setEngine(String engine) {
        this.engine = engine;
    }
    public String getText() {
        String name = "-windows.txt";
        if (notWindows) {
            name = "-unix.txt";
        }
        String result;
        try {
            // For engine tomcat with notWindows set, this reads installDir +
            // /install/tomcat-unix.txt.
            result = FileUtil.copyFileToString(installDir + "/install/" + engine + name, null);
        } catch (Exception x) {
            // A failed read returns the exception message instead, which can itself be null.
            result = x.getMessage();
        }
        if (result != null) {
            result = result.trim();
        }
        return result;
    }
    public boolean isDeployed() {
        String h = getHome().toLowerCase();
        // indexOf > 0 needs the folder name to appear after the first character of the lowercased
        // home; e.g. /opt/tomcat/webapps/app finds webapps at 12 and returns true.
        if ("tomcat".equals(engine) && (h.indexOf("webapps") > 0)) {
            return true;
        }
        if ("jetty".equals(engine) && (h.indexOf("webapps") > 0)) {
            return true;
        }
        if ("resin".equals(engine) && (h.indexOf("webapps") > 0)) {
            return true;
        }
        if ("jboss".equals(engine) && (h.indexOf("deploy") > 0)) {
            return true;
        }
        if ("wildfly".equals(engine) && (h.indexOf("deployments") > 0)) {
            return true;
        }
        if ("glassfish".equals(engine) && (h.indexOf("autodeploy") > 0)) {
            return true;
        }
        if ("weblogic".equals(engine) && (h.indexOf("autodeploy") > 0)) {
            return true;
        }
        if ("websphere".equals(engine) && (h.indexOf("installedapps") > 0)) {
            return true;
        }
        if ("jrun".equals(engine) && (h.indexOf("servers") > 0)) {
            return true;
        }
        if ("orion".equals(engine) && (h.indexOf("applications") > 0)) {
            return true;
        }
        if ("oc4j".equals(engine) && (h.indexOf("applications") > 0)) {
            return true;
        }
        if ("geronimo".equals(engine) && (h.indexOf("deploy") > 0)) {
            return true;
        }
        if ("servletexec".equals(engine) && (h.indexOf("webapps") > 0)) {
            return true;
        }
        return false;
    }
    private void loadList() throws Exception {
        list = makePair("install/engines.properties");
    }
    // xor-decodes a string constant with a five-character key
    private static String scramble(String input) {
        char[] cxa = input.toCharArray();
        int len = cxa.length;
        int k = 0;
        do {
            cxa[k] = (char) (cxa[k] ^ (k % 5 == 0 ? '(' : k % 5 == 1 ? '=' : k % 5 == 2 ? '\u0014' : k % 5 == 3 ? '!' : '%'));
            k++;
        } while (k < len);
        return new String(cxa);
    }
}

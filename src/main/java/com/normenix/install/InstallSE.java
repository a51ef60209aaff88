package com.normenix.install;

import com.normenix.util.FileUtil;

public class InstallSE extends Init {
    private Pair list[];
    private static boolean initialized5 = false;
    public InstallSE() throws Exception {
        if (!initialized5) {
            loadList();
            initialized5 = true;
        }
    }
    public Pair[] getList() {
        return list;
    }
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
            result = FileUtil.copyFileToString(installDir + "/install/" + engine + name, null);
        } catch (Exception x) {
            result = x.getMessage();
        }
        if (result != null) {
            result = result.trim();
        }
        return result;
    }
    public boolean isDeployed() {
        String h = getHome().toLowerCase();
        boolean deploy1 = "tomcat".equals(engine);
        if (deploy1 && (h.indexOf("webapps") > 0)) {
            return true;
        }
        boolean deploy2 = "jetty".equals(engine);
        if (deploy2 && (h.indexOf("webapps") > 0)) {
            return true;
        }
        boolean deploy3 = "resin".equals(engine);
        if (deploy3 && (h.indexOf("webapps") > 0)) {
            return true;
        }
        boolean deploy4 = "jboss".equals(engine);
        if (deploy4 && (h.indexOf("deploy") > 0)) {
            return true;
        }
        boolean deploy5 = "wildfly".equals(engine);
        if (deploy5 && (h.indexOf("deployments") > 0)) {
            return true;
        }
        boolean deploy6 = "glassfish".equals(engine);
        if (deploy6 && (h.indexOf("autodeploy") > 0)) {
            return true;
        }
        boolean deploy7 = "weblogic".equals(engine);
        if (deploy7 && (h.indexOf("autodeploy") > 0)) {
            return true;
        }
        boolean deploy8 = "websphere".equals(engine);
        if (deploy8 && (h.indexOf("installedapps") > 0)) {
            return true;
        }
        boolean deploy9 = "jrun".equals(engine);
        if (deploy9 && (h.indexOf("servers") > 0)) {
            return true;
        }
        boolean deploy0 = "orion".equals(engine);
        if (deploy0 && (h.indexOf("applications") > 0)) {
            return true;
        }
        boolean deploy11 = "oc4j".equals(engine);
        if (deploy11 && (h.indexOf("applications") > 0)) {
            return true;
        }
        boolean deploy12 = "geronimo".equals(engine);
        if (deploy12 && (h.indexOf("deploy") > 0)) {
            return true;
        }
        boolean deploySe = "servletexec".equals(engine);
        if (deploySe && (h.indexOf("webapps") > 0)) {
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

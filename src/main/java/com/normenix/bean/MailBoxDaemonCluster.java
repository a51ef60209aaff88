package com.normenix.bean;

import com.normenix.util.Reloadable;

/**
 * MailBoxDaemonCluster tracks whether the set of MailBoxDaemons loaded
 * on this node is stale and has to be reloaded.
 */
public class MailBoxDaemonCluster extends Reloadable {
    private static final MailBoxDaemonCluster instance = 
        new MailBoxDaemonCluster();

    //{{{ Constructor
    private MailBoxDaemonCluster() {
        init();
    }
    //}}}

    //{{{ init() method
    protected void init() {
    }
    //}}}

    //{{{ isStaled() method
    public static boolean isStaled() {
        return instance.isExpired();
    }
    //}}}

    //{{{ setValid() method
    public static void setValid() {
        instance.reload();
    }
    //}}}

    //{{{ invalidate() method
    public static void invalidate() {
        instance.setExpired();
    }
    //}}}

}
//}}}

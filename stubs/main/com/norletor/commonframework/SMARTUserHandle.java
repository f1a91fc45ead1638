// Stand-in for the common framework's user helper: whether this process runs as the system (owner) user.
package com.norletor.commonframework;

import android.os.Process;

public final class SMARTUserHandle {

    public static boolean isOwnerUser() {
        return Process.myUserHandle().isSystem();
    }
}

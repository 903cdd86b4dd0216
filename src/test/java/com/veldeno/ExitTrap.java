/*
 * Installed as the security manager, it makes System.exit throw Exit with the status, while other
 * permission checks pass.
 */
package com.veldeno;

import java.security.Permission;

/** Turns System.exit into an exception a test can catch. */
public class ExitTrap extends SecurityManager {

    public static class Exit extends SecurityException {
        public final int status;

        Exit(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    @Override
    public void checkExit(int status) {
        throw new Exit(status);
    }

    /**
     * Empty, so nothing else is refused.
     */
    @Override
    public void checkPermission(Permission perm) {
    }
}

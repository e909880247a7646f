// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the process-wide kernel setup.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath = "";
    String workingPath = "";
    String tempPath = "";
    int commandServerListenPort;
    String commandServerSecret = "";
    long logMaxLines;
    boolean debug;
    boolean fixAndroidStack;

    /**
     * This stub has only setters. gomobile also generates a getter for each exported field.
     */
    public void setBasePath(String basePath) { this.basePath = basePath; }
    public void setWorkingPath(String workingPath) { this.workingPath = workingPath; }
    public void setTempPath(String tempPath) { this.tempPath = tempPath; }
    public void setCommandServerListenPort(int port) { this.commandServerListenPort = port; }
    public void setCommandServerSecret(String secret) { this.commandServerSecret = secret; }
    public void setLogMaxLines(long logMaxLines) { this.logMaxLines = logMaxLines; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public void setFixAndroidStack(boolean fixAndroidStack) { this.fixAndroidStack = fixAndroidStack; }

    @Override
    public String toString() {
        // The secret is left out: the app logs this object.
        return "SetupOptions{basePath=" + basePath + ", workingPath=" + workingPath + ", tempPath=" + tempPath
                + ", commandServerListenPort=" + commandServerListenPort + ", logMaxLines=" + logMaxLines
                + ", debug=" + debug + ", fixAndroidStack=" + fixAndroidStack + "}";
    }
}

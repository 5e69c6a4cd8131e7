// Stand-in for the Egret native runtime's player interface: only the nested callback type the app uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}

// Stand-in for the CWAC camera library's picture request (a camera device; not served here).
package com.commonsware.cwac.camera;

public class PictureTransaction {

    private final CameraHost host;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    public CameraHost getHost() {
        return host;
    }
}

// Stand-in for the Pix image picker's Options.
package com.fxn.pix;

import com.fxn.utility.ImageQuality;

/**
 * Here only requestCode and path are read; the other options are kept but ignored, unlike Pix.
 */
public class Options {
    int requestCode;
    int count = 1;
    boolean frontfacing;
    ImageQuality imageQuality = ImageQuality.REGULAR;
    int screenOrientation;
    String path = "Pix/Camera";

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    public Options setFrontfacing(boolean frontfacing) {
        this.frontfacing = frontfacing;
        return this;
    }

    public Options setImageQuality(ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public Options setPath(String path) {
        this.path = path;
        return this;
    }
}

// Stand-in for the Pix image picker's ImageQuality (kept, the system picker decides the image).
package com.fxn.utility;

public enum ImageQuality {
    LOW, REGULAR, HIGH
}

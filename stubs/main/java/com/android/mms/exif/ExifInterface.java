// Stand-in for the MMS app's EXIF reader (not served): reads the orientation tag through android.media.ExifInterface.
package com.android.mms.exif;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExifInterface {
    public static final int TAG_ORIENTATION = 0x0112;

    private android.media.ExifInterface _exif;

    public void readExif(String path) throws IOException {
        if (!new File(path).isFile())
            throw new FileNotFoundException(path);
        _exif = new android.media.ExifInterface(path);
    }

    /**
     * The tag's value, or null when the file does not carry it.
     */
    public Integer getTagIntValue(int tag) {
        // Every tag but orientation gives null here, unlike the MMS reader.
        if (_exif == null || tag != TAG_ORIENTATION)
            return null;
        int value = _exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, -1);
        return value == -1 ? null : value;
    }
}

/*
 * Stand-in for NoNonsense-FilePicker's Utils (com.nononsenseapps.filepicker), which no registry
 * serves. FilePickerActivity returns file Uris, so the file is the Uri's path.
 */
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.io.File;

public class Utils {

    private Utils() {}

    public static File getFileForUri(Uri uri) {
        return new File(uri.getPath());
    }
}

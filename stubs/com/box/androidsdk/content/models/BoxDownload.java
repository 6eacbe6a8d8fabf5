// Stands in for the Box Android Content SDK's BoxDownload (not served): a finished download.
package com.box.androidsdk.content.models;

import java.io.File;

public class BoxDownload {
    private final File outputFile;

    public BoxDownload(File outputFile) {
        this.outputFile = outputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }
}

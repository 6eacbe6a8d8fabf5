// Stands in for the Box Android Content SDK's BoxDownload (not served): a finished download.
package com.box.androidsdk.content.models;

public class BoxDownload {
}

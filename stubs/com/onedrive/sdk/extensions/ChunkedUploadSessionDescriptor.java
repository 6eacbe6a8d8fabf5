// Stands in for the OneDrive SDK's ChunkedUploadSessionDescriptor (not served).
package com.onedrive.sdk.extensions;

public class ChunkedUploadSessionDescriptor {
}

package com.obralix.filemanager.controller.storage;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Checks on document-tree Uris returned by the system folder picker.
 */
public class StorageUriHelper {

    /**
     * True for the root of a removable volume, e.g.
     * content://com.android.externalstorage.documents/tree/1234-5678%3A
     */
    public static boolean isSdcardUri(String treeUri) {
        try {
            Uri uri = Uri.parse(treeUri);
            if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) return false;
            String documentId = DocumentsContract.getTreeDocumentId(uri);
            return documentId.endsWith(":") && !documentId.startsWith("primary");
        } catch (Exception e) {
            return false;
        }
    }
}

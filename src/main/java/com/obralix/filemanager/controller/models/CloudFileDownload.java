package com.obralix.filemanager.controller.models;

import com.obralix.filemanager.controller.DownloadCallback;

import java.io.Serializable;
import java.util.List;

/**
 * One cloud file to download (or a batch in listFiles), sent to the download services.
 */
public class CloudFileDownload implements Serializable {
    public String type;
    public String file_id;
    public String file_name;
    public String file_url;
    public String local_path;
    public String action_when_done;
    public String path_lower;
    public String rev;
    public String mime_type;
    public long fileSize;
    public List<CloudFileDownload> listFiles;
    // not serialized: it never reaches the service
    public transient DownloadCallback downloadFileCallBack;
}

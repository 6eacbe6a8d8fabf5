package com.obralix.filemanager.controller.models;

import com.obralix.filemanager.controller.ResultCallback;

import java.io.Serializable;
import java.util.List;

/**
 * Local files to upload to one cloud folder, sent to the upload services.
 */
public class CloudFileUpload implements Serializable {
    public String type;
    public String item_id;
    public String folder_id;
    public String remote_folder_path;
    public String uri;
    public String file_name;
    public List<String> paths;
    // not serialized: it never reaches the service
    public transient ResultCallback uploadFileCallBack;
}

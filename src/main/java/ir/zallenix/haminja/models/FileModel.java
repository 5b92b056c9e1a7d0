package ir.zallenix.haminja.models;

import java.io.Serializable;

/**
 * type is a MIME type such as "image/jpeg"; fullPath is the URL the file is loaded from.
 */
public class FileModel implements Serializable {
    int id;
    String type, fullPath, fileName, originalName, friendlySize;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getFriendlySize() {
        return friendlySize;
    }
}

package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * Text to append to a named file of the given type.
 */
public class FileData {
    public String content;
    public String name;
    public Constants.FileType type;
}

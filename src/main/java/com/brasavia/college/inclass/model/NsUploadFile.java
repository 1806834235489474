/*
 * Describes a local file to upload, with every field derived from the path at construction: the
 * md5 of its contents, its extension as type, its length, and a name built from the md5 and the
 * extension.
 */
package com.brasavia.college.inclass.model;

import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_websocket.util.FileMd5;

public class NsUploadFile {
    public String name;
    public String md5;
    public String path;
    public String type;
    public long length;

    public NsUploadFile(String path) {
        this.path = path;
        this.md5 = FileMd5.getFileMD5String(path);
        this.type = FileUtils.getExtFromFileName(path);
        // ClsUploadHelper matches the peer's replies against this name; for example, contents with
        // md5 abc and extension jpg give "abc.jpg".
        this.name = (md5 + "." + type);
        this.length = FileUtils.getFileLength(path);
    }

    @Override
    public String toString() {
        return "NsUploadFile{" +
                "name='" + name + '\'' +
                ", md5='" + md5 + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}

package com.zennolix.models;

import app.storage.StorageLocation;

import java.io.Serializable;

/**
 * An attachment of a post or a feedback message: a file picked on the device (LOCAL) or one the
 * server lists (SERVER). type is the kind: 1 image, 2 audio, 3 video, 4 other file. path is the
 * file on the device; url where the upload put it; fileName the name, which for server files is
 * their address. status is the upload state: -1 waiting, 0 sending, 1 sent.
 */
public class LogMedia implements Serializable {

    public int id;
    public int type;
    public String path;
    public String originalPath;
    public String fileName;
    public String fileName2;
    public String mediaName;
    public String mimeType;
    public String extension;
    public StorageLocation storageLocation = StorageLocation.LOCAL;
    public String thumbnail;
    public String url;
    public int transferId;
    public int status = -1;
    public int uploadProgress;
    public int serverId = -1;
    public int isDownload;
    public String title;

    public LogMedia() {
    }

    public int getId() {
        return id;
    }

    public int getMediaId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public int getMediaType() {
        return type;
    }

    public int getMType() {
        return type;
    }

    public void setMediaType(int type) {
        this.type = type;
    }

    /**
     * The server sends the kind as text ("1".."4").
     */
    public void setMediaType(String type) {
        this.type = Integer.parseInt(type);
    }

    public void setMType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getLocalPath() {
        return path;
    }

    public String getImagePath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public void setLocalPath(String path) {
        this.path = path;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The address of a server file, which the server gives as its file name.
     */
    public String getFileUrl() {
        return fileName;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileType() {
        return extension;
    }

    /**
     * The file type is the extension of the file name, such as "jpg".
     */
    public void setFileType(String extension) {
        this.extension = extension;
    }

    public void setSize(String extension) {
        this.extension = extension;
    }

    public StorageLocation getStorage() {
        return storageLocation;
    }

    public StorageLocation getSourceType() {
        return storageLocation;
    }

    public void setStorage(StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    public void setStorageLocation(StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    public void setLocation(StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumb() {
        return thumbnail;
    }

    public String getThumbName() {
        return thumbnail;
    }

    public String getThumbPath() {
        return thumbnail;
    }

    public String getThumbUrl() {
        return thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnail;
    }

    public void setThumbName(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbPath(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbUrl(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getS3MediaUrl() {
        return url;
    }

    public String getS3BucketUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setS3MediaUrl(String url) {
        this.url = url;
    }

    public int getTransferId() {
        return transferId;
    }

    /**
     * The S3 transfer id; below 1 while no transfer has been started.
     */
    public int getS3BucketId() {
        return transferId;
    }

    public void setTransferId(int transferId) {
        this.transferId = transferId;
    }

    public void setS3BucketId(int transferId) {
        this.transferId = transferId;
    }

    public int getUploadStatus() {
        return status;
    }

    public void setUploadStatus(int status) {
        this.status = status;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * The device path; the file pickers are given their preselection this way.
     */
    @Override
    public String toString() {
        return path;
    }

}

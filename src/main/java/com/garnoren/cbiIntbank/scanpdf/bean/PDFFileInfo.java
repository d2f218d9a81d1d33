/*
 * Mutable holder for one found PDF's name, path, size, selection flag and modification time,
 * filled through setters and read back through getters. Nothing here checks or derives values. A
 * new instance starts with null strings, zero size and selected false.
 */
package com.garnoren.cbiIntbank.scanpdf.bean;

/**
 * 扫描到的PDF文件信息
 */
public class PDFFileInfo {

    // 文件名称
    private String name;
    // 文件路径
    private String path;
    // 文件大小
    private long size;
    // 是否已选中
    private boolean selected;
    // 修改时间
    private String time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

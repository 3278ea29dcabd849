/*
 * Holds one book resource's descriptive data: resource id, machine-read and download addresses,
 * barcode, edition and print counts, title, file size and upload time. Each field is reached only
 * through a plain getter and setter pair. The setters store the value as given, with no checks, so
 * null or empty strings pass through.
 */
package com.download.studymanager.download;

public class Resource {

    private String resId;     //资源id
    private String machineUrl;     //机读地址
    private String binUrl;       //电子书下载的URL
    private String barCode; // 条形码
    private String edition; // 版次
    private String bookname; // 书名
    private String editionTimes; // 印次
    private String printingTimes; // 印刷次数
    /**
     * Starts at 0, so a resource whose size was never set reports 0.
     */
    private int fileSize = 0; // 图书文件大小
    /**
     * Kept as text exactly as set; nothing here parses or checks its format.
     */
    private String upTime; // 电子书上传时间
    
	public String getResId() {
		return resId;
	}
	public void setResId(String resId) {
		this.resId = resId;
	}
	public String getBookname() {
		return bookname;
	}
	public void setBookname(String bookname) {
		this.bookname = bookname;
	}
	public String getEditionTimes() {
		return editionTimes;
	}
	public void setEditionTimes(String editionTimes) {
		this.editionTimes = editionTimes;
	}
	
	public String getPrintingTimes() {
		return printingTimes;
	}
	public void setPrintingTimes(String printingTimes) {
		this.printingTimes = printingTimes;
	}
	
	public String getEdition() {
		return edition;
	}
	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	
	public String getMachineUrl() {
		return machineUrl;
	}
	public void setMachineUrl(String machineUrl) {
		this.machineUrl = machineUrl;
	}
	
    public String getBinUrl() {
		return binUrl;
	}
	public void setBinUrl(String binUrl) {
		this.binUrl = binUrl;
	}

	public int getFileSize() {
		return fileSize;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	
	public String getUpTime() {
		return upTime;
	}
	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}
}

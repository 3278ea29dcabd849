/*
 * Plain data holder for one resource record: a name, a size, four long-valued fields, a status
 * code, several string identifiers and a URL string. Every field is public and also has a getter
 * and setter that only read or write that one field, with no checks or conversions. Direct field
 * access and accessor calls are therefore interchangeable, and null strings are stored as given.
 */
package com.download.studymanager;

public class BookInfo {
	public String resName;
	/**
	 * An int, so it holds at most 2147483647; unlike the long fields below, it cannot take larger
	 * values.
	 */
	public int size;
    public long res_updateTime;
    public long res_editionTimes;
    public long res_printingTimes;
    public long res_createTimes;
    /**
     * Stored as a bare int; this class defines no set of allowed status values.
     */
    public int res_status;
    public String res_book_id;
    public String res_pre_book_id;
    public String res_file_id;
    public String res_redition;
    public String res_bindUrl;

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public int getSize() {
        return size;
    }

    /**
     * Accepts any int, including negatives, and stores it unchanged.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public long getRes_updateTime() {
        return res_updateTime;
    }

    public void setRes_updateTime(long res_updateTime) {
        this.res_updateTime = res_updateTime;
    }

    public long getRes_editionTimes() {
        return res_editionTimes;
    }

    public void setRes_editionTimes(long res_editionTimes) {
        this.res_editionTimes = res_editionTimes;
    }

    public long getRes_printingTimes() {
        return res_printingTimes;
    }

    public void setRes_printingTimes(long res_printingTimes) {
        this.res_printingTimes = res_printingTimes;
    }

    public long getRes_createTimes() {
        return res_createTimes;
    }

    public void setRes_createTimes(long res_createTimes) {
        this.res_createTimes = res_createTimes;
    }

    public int getRes_status() {
        return res_status;
    }

    public void setRes_status(int res_status) {
        this.res_status = res_status;
    }

    public String getRes_book_id() {
        return res_book_id;
    }

    public void setRes_book_id(String res_book_id) {
        this.res_book_id = res_book_id;
    }

    public String getRes_pre_book_id() {
        return res_pre_book_id;
    }

    public void setRes_pre_book_id(String res_pre_book_id) {
        this.res_pre_book_id = res_pre_book_id;
    }

    public String getRes_file_id() {
        return res_file_id;
    }

    public void setRes_file_id(String res_file_id) {
        this.res_file_id = res_file_id;
    }

    public String getRes_redition() {
        return res_redition;
    }

    public void setRes_redition(String res_redition) {
        this.res_redition = res_redition;
    }

    public String getRes_bindUrl() {
        return res_bindUrl;
    }

    public void setRes_bindUrl(String res_bindUrl) {
        this.res_bindUrl = res_bindUrl;
    }
}

/*
 * Carries a download filter selection (grade, layer, subject, publisher, book name) plus a URL and
 * save directory. It also holds three boolean flags that callers set and read separately from
 * those values. Getters for grade, layer, subject and publisher return a "全部…" label when the
 * field is null or empty, so callers never see a blank filter. Book name, URL and save directory
 * come back exactly as stored, which may be null.
 */
package com.download.studymanager.download;

/**
 * 跳转主类辅助类
 */
public class SkipItem {
	private String appName;  //应用名称
	private String grade; //年级
	private String saveDir; //存储路径
	private String layer; //层级
	private String subject; //科目
	private String pubCompany; //出版社
	private String bookName; //书名
	private String url;
   /**
    * All three flags start false and change only through their setters; setting grade or publisher
    * text does not touch them.
    */
   private boolean isItemChange = false; //是否改变标识
	private boolean isPubCompanySet = false;//是否设置了出版社
	private boolean isGradeSet = false;   //是否设置了年级

	public void setGradeState(boolean state) {
		this.isGradeSet = state;
	}

	public boolean getGradeState() {
		return isGradeSet;
	}
	public void setPubCompanyState(boolean state) {
		this.isPubCompanySet = state;
	}

	public boolean getPubCompanyState() {
		return isPubCompanySet;
	}

	public void setChangeState(boolean state) {
		isItemChange = state;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public void setSubject(String sub) {
		this.subject = sub;
	}

	public void setPubCompany(String pub) {
		this.pubCompany = pub;
	}

	public void setBookName(String bname) {
		this.bookName = bname;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public void setSaveDir(String path) {
		saveDir = path;
	}

	public boolean getChangeState() {
		return isItemChange;
	}

	public String getGrade() {
		return (grade == null || grade.isEmpty()) ? "全部年级" : grade;
	}

	public String getLayer() {
		return (layer == null || layer.isEmpty()) ? "全部类别" : layer;
	}

	/**
	 * Null or empty yields {"全部类别"}. A hyphenated path such as "A-B" gets the all-category label
	 * prepended and splits to {"全部类别","A","B"}, while a single "A" yields just {"A"}.
	 */
	public String[] getLayers() {
		String[] mLayers;
		if(layer == null || layer.isEmpty()){
			mLayers = new String[]{"全部类别"};
		}else{
			//设置了某个层级
			String layerModify = "";
			if(layer.contains("-")){
				//设置了多层级
				layerModify = "全部类别" + "-" + layer;
			}else{
				layerModify = layer;
			}
			mLayers = layerModify.split("-");
		}
		return mLayers;
	}

	public String getSubject() {
		return (subject == null || subject.isEmpty()) ? "全部科目" : subject;
	}

	public String getPubCompany() {
		return (pubCompany == null || pubCompany.isEmpty()) ? "全部出版社" : pubCompany;
	}

	public String getBookName() {
		return bookName;
	}

	public String getUrl() {
		return url;
	}

	public String getSaveDir() {
		return saveDir;
	}
}

/*
 * Translates numeric ids and English subject keywords into Chinese display strings using fixed
 * static tables. Grade lookups parse the id as a decimal number, search GradeId for it, and use
 * the matching index into one of two label arrays kept parallel to GradeId. Publisher and app
 * lookups use the parsed number directly as an array index, returning a catch-all label past the
 * end. Two methods match the same ten subject keywords case-insensitively, and the methods here
 * only read the tables.
 */
package com.download.studymanager.controls;

// id与显示字符串之间的映射
public class ChangeIdToString {
	/**
	 * Index-aligned with GradeId (15 entries each), so entry i labels GradeId[i]; the three
	 * preschool slots all read "其它".
	 */
	static String[] TestGradeString = { 
		"其它", "其它", "其它",
			"小学一年级", "小学二年级","小学三年级", "小学四年级", "小学五年级", "小学六年级",
			"初中一年级", "初中二年级", "初中三年级",
			"高中一年级", "高中二年级","高中三年级"
	};

	static String[] GradeString = {
		   "学前一年级", "学前二年级", "学前三年级",
			"一年级", "二年级","三年级", "四年级", "五年级", "六年级",
			"七年级", "八年级", "九年级",
			"高中一年级", "高中二年级","高中三年级"
	};

	/**
	 * Written in hex but compared against decimal-parsed input, so the caller must pass the
	 * decimal value, e.g. "257" for 0x101. The last three entries must stay the high-school grades
	 * for isHighSchool to work.
	 */
	static int[] GradeId = { 0x101, 0x102, 0x103,
			0x201, 0x202, 0x203, 0x204, 0x205, 0x206,
			0x207, 0x208, 0x209,
			0x301, 0x302, 0x303 };


	
	
	public static String switchGradeShow(String Id) {
		// Example: "258" parses to 258, which equals 0x102 at index 1, so the result is "学前二年级".
		int sid = StringToInt(Id);
		
		for (int i = 0; i < GradeId.length; i++) {
			if (GradeId[i] == sid)
				return GradeString[i];
		}
		// An id with no match falls back to the first label rather than failing.
		return GradeString[0];
	}
	
	
	public static String switchGradeSearch(String Id) {
		int sid = StringToInt(Id);
		for (int i = 0; i < GradeId.length; i++) {
			if (GradeId[i] == sid)
				return TestGradeString[i];
		}
		// Unmatched ids and the three preschool ids all yield "其它", because the first three
		// TestGradeString entries are identical.
		return TestGradeString[0];
	}
	
	/**
	 * 传入的id，判断该id的年级是不是高中
	 */
	public static boolean isHighSchool(String Id){
		int sid = StringToInt(Id);
		int gradeSize = GradeId.length;
		// Checks only the last three table positions, 0x301–0x303 (decimal 769–771), so it relies
		// on the table order rather than searching.
		return sid == GradeId[gradeSize-1] || sid == GradeId[gradeSize-2] || 
				sid == GradeId[gradeSize-3];
	}
	
	/**
	 * 将十进制字符串转换成整型
	 */
	public static int StringToInt(String str){
		// Integer.parseInt reads base 10 and throws NumberFormatException on non-numeric text,
		// which propagates out of every lookup that calls this.
		return Integer.parseInt(str);
	}
	
	/**
	 * Accepts exactly the keywords that subjectSwitch maps, so a true result here means
	 * subjectSwitch returns a non-null name.
	 */
	public static boolean isSubject(String str){
		return (str.equalsIgnoreCase("chinese") ||
				str.equalsIgnoreCase("physics") ||
				str.equalsIgnoreCase("math") ||
				str.equalsIgnoreCase("chemistry") ||
				str.equalsIgnoreCase("english") ||
				str.equalsIgnoreCase("geography") ||
				str.equalsIgnoreCase("history") ||
				str.equalsIgnoreCase("biology") ||
				str.equalsIgnoreCase("politics") ||
				str.equalsIgnoreCase("science"));
	}
	
	public static String subjectSwitch(String subject){
		if(subject.equalsIgnoreCase("chinese")){
			return "语文";
		}else if(subject.equalsIgnoreCase("physics")){
			return "物理";
		}else if(subject.equalsIgnoreCase("math")){
			return "数学";
		}else if(subject.equalsIgnoreCase("chemistry")){
			return "化学";
		}else if(subject.equalsIgnoreCase("english")){
			return "英语";
		}else if(subject.equalsIgnoreCase("geography")){
			return "地理";
		}else if(subject.equalsIgnoreCase("history")){
			return "历史";
		}else if(subject.equalsIgnoreCase("biology")){
			return "生物";
		}else if(subject.equalsIgnoreCase("politics")){
			return "政治";
		}else if(subject.equalsIgnoreCase("science")){
			return "科学";
		}
		// Any keyword outside the ten subjects returns null, so callers should test isSubject
		// first or handle null.
		return null;
	}

	/**
	 * Position is the publisher id used by getPubCompanyById, so inserting or reordering entries
	 * changes what every stored id means.
	 */
	public static String[] PUBSARRAY = new String[]{
		"长春版", "鄂教版、牛津大学版", "浙教版", "浙科版", "中国大百科全书版", "中国档案版",
		"中国对外翻译版", "中国妇女版", "中国广播电视版", "中国康艺音像版", "中国科协声像中心",
		"中国人口版", "中国少年儿童版", "中国文史版", "中华书局版", "中青版", "中图版",
		"重庆版、重庆大学版", "重庆大学版", "无出版社", "北京课改版", "北师大版","河北大学版",
		"沪教版", "沪教版牛津", "沪科版", "沪粤版", "华东师大版", "济南版", "冀教版", "冀人版",
		"冀少版", "教科版", "科粤版", "鲁教版", "鲁教版五四学制", "鲁科版五四学制", "鲁科版",
		"外研版", "外研版1起", "外研版3起", "外研版、剑桥大学版", "外研版、湘少年儿童版",
		"外研版、粤教版", "伟林外语学校内部教材", "未来版", "文汇版", "武汉大学版", "武汉大学音像版",
		"西安版", "西安交大版剑桥", "西安交大版", "西安交大版、西安外语音像版", "西安外语音像版",
		"西安外语音像版、新疆人民版", "西藏人民版", "西南师大版", "希望版", "湘教版", "湘教版、鲁教版",
		"湘少年儿童版", "湘潭大学版", "湘文化音像版", "潇湘版", "潇湘电影制片厂音像版", "新疆科技版",
		"新疆人民版", "新蕾版", "译林版、牛津大学版", "译林牛津版", "译林版、人教版", "译林版1起",
		"译林版3起", "译林版", "印刷工业版", "宇航版", "语文版A版", "语文版S版", "语文版",
		"岳麓版", "粤高教版", "粤海燕电子音像版", "粤教版", "粤人版儿童", "粤人版","PEARSON Longman",
		"Macmillan Education","Educational Publishing House Ltd","Oxford University Press",
		"Marshall Cavendish Education","Pearson Education Asia Ltd","Pearson Education Asia Limited",
		"Shane English School", "Saxoncourt ELT","21世纪版", "北京航空航天大学版", "吉林电子版", 
		"洪恩教育培训学校", "Longman Asia ElT", "吉林版","Pearson Longman Asia ElT", "天童.维克斯版",
		"上海远东版", "阿斯顿教育集团公司", "安徽音像版", "外研版、安徽少年儿童版", "昂立国际教育",
		"北京大学版","北方妇女儿童版", "北教版", "北京版", "北京版、北教版","北京景山、人教版",
		"北京明日东方科技", "北京市外文音像版", "北京语言大学版","北少版、北教版", 
		 "鲁人版","青岛版", "人教版", "人教版A版",	"人教版B版", "人教版PEP",
		 "北师大版1起", "北师大版3起","川大学版", "川教版1起", "人民版", "陕人版", 
		"商务星球版", "苏教版","苏科版",	"外研版A版", "外研版B版", "译林版A版",
		"译林版B版", "川教版3起",	"川人版", "大连理工大学版",	"大桥外语培训学校",
		"迪士尼版","东南大学版",	"鄂教版",	"福建人民版", "辅麟婴幼儿科学教育研究中心",
		"高教版", "高教版、朗文版", "光明日报版","广州版", "广州音像版", "贵州科技版", 
		"海南版", "海天版",	"河北美术版", 	"黑龙江教版", "黑龙江总社、黑龙江少儿版",
		"黑龙江少儿版", "黑龙江美术版", "洪恩环境英语",	"湖北美术版",	"湘潇影音像版",
		"沪教版牛津上海版", "沪教版牛津深圳版",	"沪教版、牛津大学版", "吉林音像版",
		"冀教版1起","冀教版3起", 	"沪科普版", 	"沪外版",	"剑桥大学版、中国文联版",
		"教科版EEC", "闽教版",	"明天版", "南京大学版", "南京师大版",	"内蒙古人民版",
		"内蒙古少年儿童版",	"九州版", 	"沪外版新世纪",	"沪译文版", "教科版五四学制",
		"华龄版","牛津大学版","中国民族摄影艺术版", "齐鲁音像版", "教育版", "LADDER", 
		"接力版、全国百佳图书版","接力版、全国优秀版","金盾版","晋文化音像版","科普版",
		"华夏文化艺术版", "华语教学版", "华中科技大学版", "吉林版、外教版", "吉林教版",
		"吉林美术版", "吉林版、吉林美术版、全国百佳图书版","青岛版五四学制",
		"清华大学版", "群言版", "科学版", "Longman Hong Kong Education", "朗文版",
		"吉林人民版", "吉林文史版", "辽师大版1起", "辽师大版3起","鲁电子音像版",
		"泛太平洋版、人教版", "人教版精通", "人教版灵通", "鲁友谊版","鹭江版",
		"人民邮电版", "人教版生本", "人教版五四学制", "人教版新起点", "人教版新目标", 
		"人教版、吉林教版", "人民日报版", "生活、读书、新知三联书店版", "山西春秋电子音像版", 
		"陕旅版", "陕旅版1起","陕旅版3起", "陕人教版", "陕西人民美术版", "陕西师大版",
		"少年儿童版", "绍兴市鲁迅小学编", "福建师范大学外国语学院Aa-Di-Da工作室研制", 
		"世图版", "世图音像电子版", "莱州市双语学校校本教材", "苏州市实验小学教育集团", 
		 "天津电子版", "同心版","外研版剑桥"
	};
	
	/**
	 * Position is the app id read by getAPPCompanyById; 43 entries, so ids 0–42 are valid.
	 */
	public static String[] APPNAME = new String[]{
		"理科实验","教育应用","游戏乐园","动漫阅读","趣味故事",
		"高考精讲","词典","拍拍鼓","趣味积木","准备上小学",
		"八戒学唐诗","小歌手","中考试题","高考试题","中考精讲",
		"海淀视频mp4","高考视频mp4","新东方在线","奥数训练班rmvb",
		"奥数训练班mp4","洋葱数学","中考视频rmvb", "中考视频mp4",
		"高考视频rmvb","海淀视频rmvb","黄冈视频mp4","启东视频rmvb",
		"启东视频mp4","石家庄视频rmvb","石家庄视频mp4","黄冈视频rmvb",
		"口语评测","动漫教学","单词记忆","名校课堂","P26课本点读",
		"F25课本点读","中学教材全解","同步全练","英语全解","语文全解",
		"数学全解","黄冈特训"
	};
	
	// 传入的id为字符串，在此转换为整型后查表
	// id超出数组范围时返回“全部”
	public static String getPubCompanyById(String idStr) {
		int id = Integer.parseInt(idStr);
		// Any id equal to or above the array length returns the "all publishers" label instead of
		// indexing.
		return id < PUBSARRAY.length ? PUBSARRAY[id] : "全部出版社";
	}

	public static String getAPPCompanyById(String idStr) {
		int id = Integer.parseInt(idStr);
		// Same scheme as the publisher lookup: for example, "43" or higher returns "全部应用".
		return id < APPNAME.length ? APPNAME[id] : "全部应用";
	}
}

/*
 * Maps place categories across three parallel tables: categoryIds (drawables), categoryNames and
 * categoryCodes. The tables share one index, so position 0 is the "all" entry with code "00" and
 * each later position is a real category. External place types become these codes in two ways:
 * Google type lists by lookup in googleCategories, and Naver category text by keyword tests. The
 * lookup helpers then turn a code or name back into a drawable, a name, or an index into the list
 * that leaves out "all".
 */
package com.alnedor.bean;

import com.alnedor.visittag.R;

// 카테고리 리소스 리스트를 가지는 객체
public class ACategory {
	/**
	 * Must keep the same length and order as categoryNames and categoryCodes, because
	 * getCategories reads all three at each index; an entry added to one table must go into the
	 * others at the same position.
	 */
	public static int[] categoryIds = {
		R.drawable.category_all,
		R.drawable.category_person,
		R.drawable.category_company,
		R.drawable.category_public,
		R.drawable.category_shop,
		R.drawable.category_facility,
		R.drawable.category_education,
		R.drawable.category_place,
		R.drawable.category_food,
		R.drawable.category_service,
		R.drawable.category_disease,
		R.drawable.category_mart,
		R.drawable.category_companion,
		R.drawable.category_religion,
		R.drawable.category_franchise,
		R.drawable.category_media,
		R.drawable.category_show,
		R.drawable.category_find,
		R.drawable.ic_question
	};
	
    public static String[] categoryNames = {
		"전체",
    	"개인(개인용명함, 홍보용명함, 연예인 등)",
		"회사(직장)",
		"기관(관공서, 공공기관, 도서관 등)",
		"상점(일반판매장, 시장)",
		"시설(여행, 문화, 관광, 유흥, 휴게 등)",
		"교육(학교, 학원, 유치원, 어린이집 등)",
		"장소(지하철, 버스정류장, 건물 등)",
		"식음료(식당, 카페, 테이크아웃, 배달 등)",
		"서비스(극장, 수리점, 택시, 피부관리 등 그 외 서비스)",
		"병의원(병원, 의원, 약국 등)",
		"마트(대형마트, 슈퍼마켓, 편의점 등)",
		"동식물(강아지, 고양이, 식물 등 생물)",
		"종교(교회, 성당, 절 등)",
		"프랜차이즈(체인점 업체)",
		"미디어(방송, 영화, 인터넷, 신문, 잡지 등)",
		"모임(전시회/박람회/세미나/행사/회의/컨퍼런스 등)",
		"찾기(미아, 실종, 분실물, 유기동물 등)",
		"기타(그 외 나머지)"
    };
    
    /**
     * Codes do not run on without a gap: the last entry is "25", which is also the fallback of
     * getCodeMappedGoogle.
     */
    public static String[] categoryCodes = {
    		"00",
    		"01",
    		"02",
    		"03",
    		"04",
    		"05",
    		"06",
    		"07",
    		"08",
    		"09",
    		"10",
    		"11",
    		"12",
    		"13",
    		"14",
    		"15",
    		"16",
    		"17",
    		"25",
    };
    
    // 각 행의 첫 요소는 카테고리 코드, 나머지는 해당 코드에 대응하는 Google 장소 타입
    private static String[][] googleCategories = {
    	{"01", "car_dealer", "lawyer", "painter"},
    	{"02", "accounting"},
    	{"03", "library", "establishment", "atm", "bank", "zoo", "city_hall", "courthouse", "embassy", "finance", "fire_station", "insurance_agency", "local_government_office", "mosque", "police", "post_office", "real_estate_agency"},
    	{"04", "bicycle_store", "book_store", "clothing_store", "furniture_store", "hardware_store", "health", "home_goods_store", "jewelry_store", 
    		"liquor_store", "locksmith", "movie_rental", "shoe_store", "store"},
    	{"05", "amusement_park", "aquarium", "art_gallery", "bowling_alley", "campground", "casino", "gym", "lodging", 
    		"movie_theater", "museum", "night_club", "park", "rv_park", "spa", "stadium"},
    	{"06", "school", "university"},
    	{"07", "airport", "train_station", "bus_station", "cemetery", "parking", "subway_station", "taxi_stand"},
    	{"08", "restaurant", "food", "cafe", "bakery", "bar", "meal_delivery", "meal_takeaway"},
    	{"09", "beauty_salon", "car_rental", "car_repair", "car_wash", "moving_company", "electrician", "funeral_home", 
    		"hair_care", "laundry", "plumber", "travel_agency"},
    	{"10", "dentist", "doctor", "hospital", "pharmacy", "physiotherapist", "veterinary_care"},
    	{"11", "convenience_store", "department_store", "electronics_store", "grocery_or_supermarket", "shopping_mall"},
    	{"12", "florist", "pet_store", "zoo"},
    	{"13", "church", "hindu_temple", "place_of_worship", "synagogue"},
    	{"14", "car_dealer"},
    	{"16", "art_gallery"},
    	{"25", "gas_station", "general_contractor", "moving_company", "roofing_contractor", "rv_park, storage"},
    };
    
    /**
     * Scans the given types in order and, for each one, every row of googleCategories from the
     * top, returning the code of the first row that lists it. So the first type found anywhere
     * decides, and a type listed in two rows takes the earlier row: "zoo" gives "03", not "12",
     * and "car_dealer" gives "01". A null array or null element throws NullPointerException.
     */
    public static String getCodeMappedGoogle(String[] types) {
    	for (String type : types) {
    		for (String[] categories : googleCategories) {
    			// Stops above index 0 so the row's own code is never compared as a type.
    			for (int i=categories.length-1;i>0;i--) {
    				if (type.equals(categories[i])) {
    					return categories[0];
    				}
    			}
    		}
    	}
    	// Reached when no type matches or the array is empty.
    	return "25";
    }
    
    /**
     * Tests keyword groups from top to bottom and returns the code of the first group with a
     * substring in type, so the order decides overlaps: "기관 회의" returns "03" before the "15" group
     * is reached. This is plain substring search, so a single syllable such as "절" in the "13"
     * group matches any text that contains it.
     */
    public static String getCodeMappedNaver(String type) {
    	if (type.contains("개인") || type.contains("명함") || type.contains("연예인")) {
    		return "01";
    	}
    	if (type.contains("회사") || type.contains("직장")) {
    		return "02";
    	}
    	if (type.contains("기관") || type.contains("관공서") || type.contains("도서관")) {
    		return "03";
    	}
    	if (type.contains("상점") || type.contains("매장") || type.contains("시장")) {
    		return "04";
    	}
    	if (type.contains("시설") || type.contains("여행") || type.contains("문화") 
    			|| type.contains("관광") || type.contains("유흥")) 
    	{
    		return "05";
    	}
    	if (type.contains("교육") || type.contains("학교") || type.contains("학원") ||
    			type.contains("유치") || type.contains("어린")) 
    	{
    		return "06";
    	}
    	if (type.contains("장소") || type.contains("지하철") || type.contains("버스") ||
    			type.contains("건물")) 
    	{
    		return "07";
    	}
    	if (type.contains("음식") || type.contains("식당") || type.contains("카페") || type.contains("배달") ||
    			type.contains("한식") || type.contains("일식") || type.contains("중식") || type.contains("주점")) 
    	{
    		return "08";
    	}
    	if (type.contains("서비스") || type.contains("극장") || type.contains("자동차") || type.contains("택시") ||
    			type.contains("피부"))
    	{
    		return "09";
    	}
    	if (type.contains("병원") || type.contains("의원") || type.contains("약국")) {
    		return "10";
    	}
    	if (type.contains("마트") || type.contains("마켓") || type.contains("수퍼") ||
    			type.contains("편의")) 
    	{
    		return "11";
    	}
    	if (type.contains("동물") || type.contains("식물") || type.contains("동식물") ||
    			type.contains("강아지") || type.contains("고양이"))
    	{
    		return "12";
    	}
    	if (type.contains("종교") || type.contains("교회") || type.contains("성당") ||
    			type.contains("절")) 
    	{
    		return "13";
    	}
    	if (type.contains("프랜차이즈") || type.contains("체인")) {
    		return "14";
    	}
    	if (type.contains("모임") || type.contains("전시") ||
    			type.contains("박람") || type.contains("세미") || type.contains("행사")
    			|| type.contains("회의")) 
    	{
    		return "15";
    	}
  		// Any text that matches no keyword, including the empty string, ends here.
  		return "16";
    }

	public static int[] getCategoryIds() {
		return categoryIds;
	}
	
	public static String[] getCategoryNames() {
		return categoryNames;
	}
	
	/**
	 * Copies every name except index 0, so 19 names give 18, and old index i+1 becomes i.
	 */
	public static String[] getRealCategoryNames() {
		String[] realCategoryNames = new String[categoryNames.length-1];
		for (int i=0; i<categoryNames.length-1; i++) {
			realCategoryNames[i] = categoryNames[i+1];
		}
		return realCategoryNames;
	}
	
	/**
	 * Returns the position of code in the list from getRealCategoryNames. For example, "02" sits
	 * at index 2 of categoryCodes and yields 1, the index of "회사(직장)" there. An unknown code and
	 * "00" both yield 0, and a null code throws NullPointerException.
	 */
	public static int getRealIndexFromCode(String code) {
		for (int i=1; i<categoryCodes.length; i++) {
			if (code.equals(categoryCodes[i]))
				return i-1;
		}
		return 0;
	}
	
	/**
	 * Builds one object per index from the three parallel tables, so index 0 of the result is the
	 * "all" entry.
	 */
	public static ACategory[] getCategories() {
		ACategory[] categories = new ACategory[ACategory.categoryIds.length];
		for (int i=0;i<ACategory.categoryIds.length;i++) {
			categories[i] = new ACategory();
			categories[i].thumbId = ACategory.categoryIds[i];
			categories[i].code = ACategory.categoryCodes[i];
			categories[i].name = ACategory.categoryNames[i];
		}
		return categories;
	}
	
	/**
	 * Returns the drawable id at the index of an exact name match, or 0 when no name matches.
	 */
	public static int getIdByName(String name) {
		for (int i=ACategory.categoryNames.length-1;i>=0;i--) {
			if (ACategory.categoryNames[i].equals(name)) {
				return categoryIds[i];
			}
		}
		return 0;
	}
	
	/**
	 * Works like getIdByName but keys on code; a null code matches nothing and gives 0.
	 */
	public static int getIdByCode(String code) {
		for (int i=ACategory.categoryCodes.length-1;i>=0;i--) {
			if (ACategory.categoryCodes[i].equals(code)) {
				return categoryIds[i];
			}
		}
		return 0;
	}
	
	/**
	 * Returns the name paired with code, or an empty string when no code matches.
	 */
	public static String getName(String code) {
		for (int i=ACategory.categoryCodes.length-1;i>=0;i--) {
			if (ACategory.categoryCodes[i].equals(code)) {
				return categoryNames[i];
			}
		}
		return "";
	}

	/**
	 * Drawable id, category code and display name, set by getCategories from the same table index.
	 */
	public int thumbId;
	public String code;
	public String name;
}

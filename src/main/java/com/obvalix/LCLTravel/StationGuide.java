/*
 * Keeps fixed tables of stations and landmarks and, for each position fix, finds the nearest ones
 * in meters with Location.distanceBetween. loadStations must run first, because both arrays hold
 * null slots until it fills them. updateNearestStation writes currentStation, secondNearest and
 * the shared distanceResults array, which getNearestDistance and isClosestStation then read.
 * setPassingSpeed copies currentStation into previousStation. checkLandmark runs on its own,
 * storing landmarkIndex and landmarkDistance for the landmark name getters.
 */
package com.obvalix.LCLTravel;

import android.location.Location;

import java.util.Locale;

public class StationGuide {
	/**
	 * Sized to match loadStations, which assigns every index from 0 to 79; both search loops cover
	 * the whole array.
	 */
	Place[] stations = new Place[80];
	/**
	 * Likewise sized to match loadStations, which assigns every index from 0 to 36.
	 */
	Place[] landmarks = new Place[37];
	/**
	 * -1 means not set yet; currentStation and secondNearest hold valid indexes only after
	 * updateNearestStation has run with a nonzero latitude.
	 */
	int previousStation = -1;
	float passingSpeed = -1;
	int currentStation = -1;
	int secondNearest = -1;
	
	/**
	 * Shared output buffer for Location.distanceBetween; after updateNearestStation, slot 0 holds
	 * the nearest station distance in meters and slot 1 the second nearest.
	 */
	float[] distanceResults=new float[3];
	/**
	 * Stays -1 until checkLandmark first finds a landmark within 200 m, then keeps that index even
	 * when later calls return 0.
	 */
	int landmarkIndex = -1;
	/**
	 * Reset to -1 whenever the last checkLandmark found nothing within 200 m.
	 */
	float landmarkDistance = -1;
	
	
	StationGuide(){
	}
	
	/**
	 * Returns 0 when the fix is skipped and -1 after a full search; callers read the results from
	 * the fields, not from the return value.
	 */
	int updateNearestStation(float latitude,float longitude){
		
		// A latitude of exactly 0 is treated as no fix, and all station state is left unchanged.
		if(latitude == 0) return 0;
		
		float first = 10000000f;
		float second = 1000000f;
		int i=0,firstNear = 0;
		
		
		for(i=0;i<stations.length;i++){
			Location.distanceBetween(latitude, longitude,
									stations[i].latitude, 
									stations[i].longitude, distanceResults );
			
			// A new minimum pushes the old nearest into second place. Example: distances 300, 200
			// and 250 give nearest index 1 and second index 2, because 250 still beats the demoted
			// 300.
			if(distanceResults[0] < first){
		    	secondNearest = firstNear;
				firstNear = i;
		    	second = first;
		    	first = distanceResults[0];
		    	
		    }else if(distanceResults[0] < second){
		    	secondNearest = i;
		    	second = distanceResults[0];
		    }
		}
		
		currentStation = firstNear;
		// The last loop pass left its own distance and bearing in the buffer, so slots 0 and 1 are
		// overwritten with the two winning distances; slot 1 then holds a distance, not a bearing.
		distanceResults[1] = second;
		distanceResults[0] = first;
		
		// Hysteresis: the flag turns on under 1000 m, turns off beyond 5000 m and keeps its value
		// in between, so a station already flagged stays flagged at 3000 m.
		if(distanceResults[0] < 1000){
			stations[currentStation].nearby = 1;
		}else if(distanceResults[0] > 5000){
			stations[currentStation].nearby = 0;
		}
		
		// minDistance keeps the closest approach seen for this station; it starts at 1000000, so
		// the first fix under that distance is recorded.
		if(distanceResults[0] < stations[currentStation].minDistance){
			stations[currentStation].minDistance = distanceResults[0];
		}
		
		return -1;
	
	}
	
	
	/**
	 * Uses the Japanese name under the Japanese default locale; otherwise uses the English name,
	 * falling back to the Japanese one when the English string is empty.
	 */
	String getStationName(int index){
		if(Locale.getDefault().equals(Locale.JAPAN)){
			return stations[index].japaneseName;
		} else if ( stations[index].englishName.length() != 0 ){
			return stations[index].englishName;
		}
		return stations[index].japaneseName;
	}
	
	
	/**
	 * Must run before any lookup. A second call replaces every Place object, which clears all
	 * nearby flags and recorded minimum distances.
	 */
	void loadStations(){
		int i;
		for(i=0;i<stations.length;i++){
			stations[i] = new Place();
		}
		
		for(i=0;i<landmarks.length;i++){
			landmarks[i] = new Place();
		}
		
stations[0].latitude = 0.00f;
stations[0].setPlace("新宿", "Shinjuku", 35.690921, 139.700258);
stations[1].setPlace("南新宿", "MinamiShinjuku", 35.683469, 139.698517);
stations[2].setPlace("参宮橋", "Sangubashi", 35.678714, 139.693562);
stations[3].setPlace("代々木八幡", "Yoyogihachiman", 35.669484, 139.688635);
stations[4].setPlace("代々木上原", "Yoyogiuehara", 35.669062, 139.679678);
stations[5].setPlace("東北沢", "Higashikitazawa", 35.665609, 139.673228);
stations[6].setPlace("下北沢", "Shimokitazawa", 35.661637, 139.666560);
stations[7].setPlace("世田谷代田", "Setagayadaita", 35.658174, 139.661252);
stations[8].setPlace("梅ヶ丘", "Umegaoka", 35.655921, 139.653614);
stations[9].setPlace("豪徳寺", "Gotokuji", 35.653899, 139.646553);
stations[10].setPlace("経堂", "Kyodo", 35.651316, 139.636437);
stations[11].setPlace("千歳船橋",  "Chitosefunabashi", 35.647350, 139.624080);
stations[12].setPlace("祖師ヶ谷大蔵",  "Soshigayaokura", 35.643189,  139.609293);
stations[13].setPlace("成城学園前",  "Seijogakuenmae", 35.640053,  139.598741);
stations[14].setPlace("喜多見",  "Kitami", 35.636692,  139.587098);
stations[15].setPlace("狛江",  "Komae", 35.632170,  139.577413);
stations[16].setPlace("和泉多摩川",  "Izumitamagawa", 35.627324,  139.573709);
stations[17].setPlace("登戸",  "Noborito", 35.620783,  139.569912);
stations[18].setPlace("向ヶ丘遊園",  "Mukogaokayuen", 35.617554,  139.564830);
stations[19].setPlace("生田",  "Ikuta", 35.615015,  139.542215);
stations[20].setPlace("読売ランド前", "YomiuriLandmae", 35.614632,  139.528250 );
stations[21].setPlace("百合ヶ丘", "Yurigaoka", 35.609110,  139.516301);
stations[22].setPlace("新百合ヶ丘","Shinyurigaoka", 35.603805,  139.507605 );
stations[23].setPlace("柿生", "Kakio", 35.589831,  139.497945);
stations[24].setPlace("鶴川", "Tsurukawa", 35.583130,  139.480895);
stations[25].setPlace("玉川学園前","Tamagawagakuenmae", 35.563330,  139.463333);
stations[26].setPlace("町田","Machida", 35.542007,  139.445468);
stations[27].setPlace("相模大野", "Sagamiono", 35.532003,  139.437627);
stations[28].setPlace("小田急相模原", "Odakyusagamihara", 35.515134,  139.422596);
stations[29].setPlace("相武台前","Soubudaimae", 35.499147,  139.408401);
stations[30].setPlace("座間", "Zama", 35.480691,  139.399932);
stations[31].setPlace("海老名", "Ebina", 35.452703,  139.390906);
stations[32].setPlace("厚木", "Atsugi", 35.443324,  139.378426);
stations[33].setPlace("本厚木", "Honatsugi", 35.439366,  139.364303);
stations[34].setPlace("愛甲石田", "Aikoishida", 35.417648,  139.343945);
stations[35].setPlace("伊勢原", "Isehara", 35.396033,  139.313504);
stations[36].setPlace("鶴巻温泉", "Tsurumakionsen", 35.381131,  139.277813);
stations[37].setPlace("東海大学前", "Tokaidaigakumae", 35.373151,  139.271236);
stations[38].setPlace("秦野","Hadano", 35.370175,  139.225868);

stations[39].setPlace("渋沢" , "Shibusawa" , 35.374168,139.184510);

stations[40].setPlace("新松田","Shinmatsuda",  35.345093,139.139853 );
stations[41].setPlace("開成","Kaisei",  35.326288,139.135899 );
stations[42].setPlace("栢山","Kayama",  35.310357,139.142707 );
stations[43].setPlace("富水","Tomizu",  35.296356,139.145464 );
stations[44].setPlace("蛍田","Hotaruda",  35.284922,139.152016 );
stations[45].setPlace("足柄","Ashigara",  35.271799,139.154381 );
stations[46].setPlace("小田原","Odawara",  35.256420,139.154904 );
stations[47].setPlace("箱根板橋","Hakoneitabashi",  35.245441,139.144806 );
stations[48].setPlace("風祭","Kazamatsuri",  35.246313,139.129101 );
stations[49].setPlace("入生田","Iryuda",  35.240885,139.121066 );
stations[50].setPlace("箱根湯本","Hakoneyumoto",  35.233266,139.103532 );
stations[51].setPlace("塔ノ沢","Tounosawa",  35.234452,139.093980 );
stations[52].setPlace("大平台","Ohiradai",  35.238592,139.073851 );
stations[53].setPlace("宮ノ下","Miyanoshita",  35.242124,139.062963 );
stations[54].setPlace("小涌谷","Kowakudani",  35.240460,139.052678 );
stations[55].setPlace("彫刻の森","Choukokunomori",  35.246448,139.050831 );
stations[56].setPlace("強羅","Gora",  35.250698,139.048215 );
stations[57].setPlace("東林間","Higashirinkan", 35.520519,139.438892 );
stations[58].setPlace("中央林間","Chuorinkan", 35.507625,139.444903 );
stations[59].setPlace("南林間","Minamirinkan", 35.495730,139.447994 );
stations[60].setPlace("鶴間","Tsuruma", 35.490226,139.450839 );
stations[61].setPlace("大和","Yamato", 35.469700,139.461406 );
stations[62].setPlace("桜ヶ丘","Sakuragaoka", 35.450569,139.465748 );
stations[63].setPlace("高座渋谷","Kozashibuya", 35.432519,139.464854 );
stations[64].setPlace("長後","Chogo", 35.412533,139.465482 );
stations[65].setPlace("湘南台","Shonandai", 35.396221,139.466404 );
stations[66].setPlace("六会日大前","Mutuainichidaimae", 35.383578,139.470832 );
stations[67].setPlace("善行","Zengyo", 35.362792,139.473237 );
stations[68].setPlace("藤沢本町","Fujisawahommachi", 35.348005,139.476243 );
stations[69].setPlace("藤沢","Fujisawa ", 35.337196,139.487292 );
stations[70].setPlace("本鵠沼","Honkugenuma", 35.331032,139.475165 );
stations[71].setPlace("鵠沼海岸","Kugenumakaigan", 35.320780,139.471121 );
stations[72].setPlace("片瀬江ノ島","Kataseenoshima", 35.311792,139.487742 );

stations[73].setPlace("五月台","Satsukidai", 35.600138,139.493650 );
stations[74].setPlace("栗平","Kurihira", 35.605992,139.480903 );
stations[75].setPlace("黒川","Kurokawa", 35.613159,139.470778 );
stations[76].setPlace("はるひ野","Haruhino", 35.618885,139.464534 );
stations[77].setPlace("小田急永山","Odakyunagayama", 35.629808,139.448221 );
stations[78].setPlace("小田急多摩センター","Odakyutamacenter",35.624977,139.424737 );
stations[79].setPlace("唐木田","Karakida",35.615836,139.411116 );

// Some names repeat at different coordinates, such as indexes 25 and 26 or 34 and 35; each entry
// is matched by its own distance and keeps its own nearby flag.
landmarks[0].setPlace("多摩川(都県境)", "Tama River(the edge of Tokyo)", 35.623907, 139.571288);
landmarks[1].setPlace("明治大学", "Meiji University(海側)",	35.615494, 139.549448);
landmarks[2].setPlace("東京ジャーミイ トルコ文化センター(山側)",
		"Tokyo Camii Turkish Culture Center",	35.668199, 139.678142);
landmarks[3].setPlace("環状8号線", "Tokyo ring road No.8 ", 35.645662, 139.618002);
landmarks[4].setPlace("和光大学", "Wako University(海側)", 35.575438, 139.472783);
landmarks[5].setPlace("境塚トンネル", "Tunnel", 35.572400, 139.470391);
landmarks[6].setPlace("米軍キャンプ座間(山側に見える緑)",
		"Camp Zama",35.489016, 139.400165);
landmarks[7].setPlace("相模川",			"Sagami River",35.441946, 139.372115);
landmarks[8].setPlace("フォーラム246(山側茶色の建物)",
		"Forum 246(brown building)",35.415927, 139.341694);
landmarks[9].setPlace("新東名高速道路(海老名-豊田)", "New Tomei Exp way", 35.406981, 139.330779);
landmarks[10].setPlace("酒匂川","Sakawa River",35.341323, 139.133627);
landmarks[11].setPlace( "ロマンスカーNSEロンちゃん(海側)",
		"Old Odakyu Express train", 35.326774, 139.135667);
landmarks[12].setPlace("大雄山線","Daiyuzan Line",35.275764, 139.154561);
landmarks[13].setPlace("箱根ターンパイク(海側)",
		"Hakone Turn Pike",35.246706, 139.140802);
landmarks[14].setPlace("小田原城(海側)",
		"Odawara Castle",35.252025, 139.152628);
landmarks[15].setPlace("千代田線", "Tokyo Metoro Chiyoda Line", 35.669859, 139.685382);
landmarks[16].setPlace("羽根木公園",	"Hanegi Park", 35.656782, 139.656128);
landmarks[17].setPlace("二宮尊徳生家",	"Ninomiya Sontoku",35.302469, 139.143936);
// The English name is empty, and getLandmarkEnglishName returns it as is because it has no
// fallback like getStationName.
landmarks[18].setPlace("個性的な住宅", "",35.581771, 139.477477);
landmarks[19].setPlace("鶴見川",	"Tsurumi River",35.580777, 139.476235);
landmarks[20].setPlace("境川(都県境)", "Sakai River", 35.542006,  139.443541);
landmarks[21].setPlace("国道246号線", "R246 under cross", 35.463738,  139.398894);
landmarks[22].setPlace("相鉄", "Sagami Railway", 35.457117,  139.395509);
landmarks[23].setPlace("圏央道(茅ヶ崎-高尾山)",
		"Ken-o Exp way", 35.442620,  139.375625);
landmarks[24].setPlace("国道129号線(平塚-八王子)",
		"R129 under cross",35.432030,  139.356893);
landmarks[25].setPlace("東名高速道路",
		"Tomei Exp way",35.425039,  139.351776);
landmarks[26].setPlace("東名高速道路",
		"Tomei Exp way", 35.367258,  139.259969);
landmarks[27].setPlace("川音川",
		"Kawaoto River", 35.355390,  139.158052);
landmarks[28].setPlace("御殿場線分岐",
		"Point to Gotemba Line", 35.346393,  139.143987);
landmarks[29].setPlace("開成水辺フォレストスプリングス",
		"Kaisei forest springs Park", 35.338770,  139.130822);
landmarks[30].setPlace("小田原厚木道路",
		"Odawara Atsugi Exp way", 35.282481,  139.154769);
landmarks[31].setPlace("狩川",
		"Kari River", 35.279701,  139.155055);
landmarks[32].setPlace("国道16号線(横浜-八王子)", "R16 under cross", 35.533588, 139.439157);
landmarks[33].setPlace("府中街道(川崎-府中)", "Fuchu Kaido under cross", 35.616306,  139.562330);
landmarks[34].setPlace("第一菖蒲トンネル (492.9m)",
		"The longest tunnel of Odakyu",35.374479,  139.175109);
landmarks[35].setPlace("第一菖蒲トンネル (492.9m)",
		"The longest tunnel of Odakyu",35.375372,  139.171815);
landmarks[36].setPlace("秦野トンネル (351m)", "Hadano Tunnel", 35.364085,  139.249906);

	}

	/**
	 * Snapshots currentStation into previousStation, which getPreviousStationName reads.
	 */
	void setPassingSpeed(float speed){
		previousStation = currentStation;
		passingSpeed = speed;
		
	}
	

	
	// Returns 2 when a landmark within 200 m is reached for the first time, 1 when it was seen before, 0 otherwise.
	int checkLandmark(float latitude , float longitude ){
		// A local buffer, so the station distances in the field distanceResults remain for
		// getNearestDistance and isClosestStation.
		float[] distanceResults = new float[3];
		
		if(latitude == 0) return 0;
		
		int number = 0;
		float minimum = 10000000f;
		int i;
		for(i=0;i<landmarks.length;i++){
			Location.distanceBetween(latitude,longitude,
					landmarks[i].latitude,
					landmarks[i].longitude,distanceResults);
			// Strict less-than keeps the lower index on an exact tie.
			if(distanceResults[0] < minimum){
				minimum = distanceResults[0];
				number = i;
			}
		}
		
		// Only the single closest landmark counts, and only within 200 m. Example: at 150 m with
		// nearby still 0, the flag is set and 2 is returned; a later fix at 180 m from the same
		// landmark returns 1.
		if(minimum < 200){
			landmarkIndex = number;
			landmarkDistance = minimum;
			if(landmarks[landmarkIndex].nearby == 0){
				landmarks[landmarkIndex].nearby = 1;
				return 2;
			}else{
				landmarks[landmarkIndex].nearby = 1;
				return 1;
			}
		}else{
			// landmarkIndex is not cleared here, so the name getters still return the last matched
			// landmark.
			landmarkDistance = -1;
			return 0;
		}
	}
	
	
	/**
	 * Needs an earlier checkLandmark match, because landmarkIndex is -1 before one.
	 */
	String getLandmarkName(){
		return landmarks[landmarkIndex].japaneseName;
	}
	
	String getLandmarkEnglishName() {
		return landmarks[landmarkIndex].englishName;
	}
	
	/**
	 * Returns slot 0 from the last search that ran, or 0 before any search.
	 */
	float getNearestDistance(){
		return distanceResults[0];
	}
	
	float getLandmarkDistance(){
		return landmarkDistance;
	}
	
	
	/**
	 * updateNearestStation lowers minDistance to the current distance whenever that is smaller, so
	 * after that call this returns 1 only when the current fix equals the closest approach
	 * recorded so far for that station.
	 */
	int isClosestStation(){
		if(stations[currentStation].minDistance >= getNearestDistance()){
			return 1;
		}else{
			return 0;
		}
	}
	
	
	/**
	 * previousStation stays -1 until setPassingSpeed runs after a successful updateNearestStation.
	 */
	String getPreviousStationName(){
		return getStationName(previousStation);
	}
	
	/**
	 * Returns -1 until setPassingSpeed is called.
	 */
	float getPassingSpeed(){
		return passingSpeed;
	}
	
}

/*
 * Holds one named place's Japanese and English names, coordinates, a nearby flag and its closest
 * recorded distance.
 */
package com.obvalix.LCLTravel;

class Place {

	float longitude;
	float latitude;
	String japaneseName = "";
	String englishName = "";
	int nearby = 0;
	float minDistance = 1000000f;
	
	void setPlace(String jp, String en, double la, double lo){
		japaneseName = jp;
		englishName = en;
		longitude = (float)lo;
		latitude = (float)la;
	}
	
}

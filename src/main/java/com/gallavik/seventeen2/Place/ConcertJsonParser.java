/*
 * Turns concert seat JSON into lookup structures, one level per call. parse reads the top record.
 * getDate and concertSectionZoneParser read the "date" and "sections" arrays under "seatJson".
 * concertSectionRowParser takes a zone's "rows" array and concertSectionSeatParser a row's "seats"
 * array; those are the arrays kept in ZoneData and RowData. Each level builds a label-to-data map
 * and an index-to-label map in LinkedHashMaps, so JSON order is kept and items can be found either
 * way. Null input returns null, and a missing required key throws JSONException to the caller. The
 * Parcelable classes carry index and label fields between components but leave out JSONArray
 * fields.
 */
package com.gallavik.seventeen2.Place;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcertJsonParser {
	
	/**
	 * Tag used by every log call in this class.
	 */
	private static final String TAG = "StadiumActivity";
	
	
	public ConcertInfoData parse(JSONObject attrObj) throws JSONException {
		if(attrObj == null){
			return null;
		}

		ConcertInfoData data = new ConcertInfoData();
		data.deployed = attrObj.getBoolean("deployed");
		// The "version" value is stored in id.
		data.id = attrObj.getString("version");
		data.name = attrObj.getString("name");
		data.jsonObject = attrObj.getJSONObject("seatJson");

		return data;
	}

	public ConcertDefaultInfoData concertDefaultInfoParser(JSONObject attrObj) throws JSONException {
		if(attrObj == null)
			return null;

		ConcertDefaultInfoData data = new ConcertDefaultInfoData();

		// All three values come from the nested "concert" object and are required; index is read
		// as a string.
		JSONObject concertObject = attrObj.getJSONObject("concert");

		data.index = concertObject.getString("index");
		data.label = concertObject.getString("label");
		data.extDefault = concertObject.getString("ext_default");

		return data;
	}
	
	public ConcertDateData getDate(JSONObject attrObj) throws JSONException {
		if(attrObj == null){
			return null;
		}

		ConcertDateData data = new ConcertDateData();
		JSONObject jsonObject = attrObj.getJSONObject("seatJson");
		// getJSONArray throws JSONException when "date" is absent or not an array.
		JSONArray dateJSONArray = jsonObject.getJSONArray("date");
		
//		날짜 라벨 - 인덱스 매칭
		if(dateJSONArray != null){
			for(int i=0; i< dateJSONArray.length(); i++){
				JSONObject insideJSONObject = dateJSONArray.getJSONObject(i);
				
//				Date JSONObject
				data.date.put(insideJSONObject.getString("label"), Integer.valueOf(insideJSONObject.getInt("index")));
				Log.d(TAG, "label = " + insideJSONObject.getString("label"));
				Log.d(TAG, "index = " + insideJSONObject.getInt("index"));
			}
		}
		
		return data;
	}
	
	public SectionZoneData concertSectionZoneParser(JSONObject attrObj) throws JSONException {
		if(attrObj == null){
			return null;
		}

		SectionZoneData data = new SectionZoneData();
		JSONObject jsonObject = attrObj.getJSONObject("seatJson");
		JSONArray zoneJSONArray = jsonObject.getJSONArray("sections");
		
		if(zoneJSONArray != null){
			for(int i=0; i< zoneJSONArray.length(); i++){
				JSONObject insideJSONObject = zoneJSONArray.getJSONObject(i);
				// The label is used only as a map key; zoneData.label keeps its empty default.
				ZoneData zoneData = new ZoneData();
				
				zoneData.index = insideJSONObject.getInt("index");
				zoneData.jsonArray = insideJSONObject.getJSONArray("rows");
				zoneData.defaultData = insideJSONObject.getString("default");
				// For {label:"A",index:3}, zoneIndex gets "A" mapped to the zone and zoneKeyMap
				// gets 3 mapped to "A". A duplicate label or index overwrites the earlier entry in
				// that map.
				data.zoneIndex.put(insideJSONObject.getString("label"), zoneData);
				data.zoneKeyMap.put(insideJSONObject.getInt("index"), insideJSONObject.getString("label"));
				Log.d(TAG, "label = " + insideJSONObject.getString("label"));
				Log.d(TAG, "index = " + zoneData.index);
				Log.d(TAG, "defaultData = " + zoneData.defaultData);
			}
		}
		
		return data;
	}
	
	/**
	 * Same pattern one level down, filling rowIndex by label and rowKeyMap by index; a missing
	 * label, index or seats key throws.
	 */
	public SectionRowData concertSectionRowParser(JSONArray attrArray) throws JSONException {
		if(attrArray == null){
			return null;
		}

		SectionRowData data = new SectionRowData();
		
		for(int i=0; i< attrArray.length(); i++){
			JSONObject insideJSONObject = attrArray.getJSONObject(i);
			RowData rowData = new RowData();
			
			rowData.index = insideJSONObject.getInt("index");
			rowData.jsonArray = insideJSONObject.getJSONArray("seats");
			data.rowIndex.put(insideJSONObject.getString("label"), rowData);
			data.rowKeyMap.put(insideJSONObject.getInt("index"), insideJSONObject.getString("label"));
			Log.d(TAG, "label = " + insideJSONObject.getString("label"));
			Log.d(TAG, "index = " + rowData.index);
		}
		
		return data;	
	}
	
	/**
	 * Seats must have index, data and label; "exts" is optional.
	 */
	public SectionSeatData concertSectionSeatParser(JSONArray attrArray) throws JSONException {
		if(attrArray == null){
			return null;
		}

		SectionSeatData data = new SectionSeatData();
		
		for(int i=0; i< attrArray.length(); i++){
			JSONObject insideJSONObject = attrArray.getJSONObject(i);
			SeatData seatData = new SeatData();
			
			seatData.index = insideJSONObject.getInt("index");
			seatData.data = insideJSONObject.getString("data");
			// A missing or malformed "exts" is printed and skipped. The seat is still added, with
			// any ext entries read before the failure.
			try {
				JSONArray extsJSONArray = insideJSONObject.getJSONArray("exts");

				for(int j=0; j<extsJSONArray.length(); j++){
					JSONObject extJSONObject = extsJSONArray.getJSONObject(j);
					ExtData extData = new ExtData();
					extData.index = extJSONObject.getInt("index");
					extData.control_data = extJSONObject.getString("data");

					// Keyed by the ext's index, so a duplicate index keeps only the last entry.
					seatData.extMap.put(extData.index, extData);
				}


			}catch (JSONException e){
				e.printStackTrace();
			}
			data.seatData.put(insideJSONObject.getString("label"), seatData);
			data.seatKeyMap.put(insideJSONObject.getInt("index"), insideJSONObject.getString("label"));
			Log.d(TAG, "label = " + insideJSONObject.getString("label"));
			Log.d(TAG, "index = " + seatData.index);
			Log.d(TAG, "data = " + seatData.data);
		}
		
		return data;	
	}

	
	/**
	 * Non-static inner value classes, so each instance needs an enclosing parser; the parse
	 * methods create them.
	 */
	public class ConcertInfoData {
		public String id = "";
		public String name = "";
		public boolean deployed = false;
		public JSONObject jsonObject = null;
	}

	public class ConcertDefaultInfoData{
		public String index = "";
		public String label = "";
		public String extDefault = "";
	}

	
	
	public class ConcertDateData {		
		public LinkedHashMap<String, Integer> date = new LinkedHashMap<String, Integer>();
	}
	
	public class SectionZoneData {
		public LinkedHashMap<String, ZoneData> zoneIndex = new LinkedHashMap<String, ZoneData>();
		public LinkedHashMap<Integer, String> zoneKeyMap = new LinkedHashMap<Integer, String>();
	}

	/**
	 * The parcel holds index, label and defaultData in that order, and the reading constructor
	 * must use the same order. jsonArray is not written, so a ZoneData rebuilt from a parcel has a
	 * null jsonArray.
	 */
	public static class ZoneData implements Parcelable {
		public int index = 0;
		public String label = "";
		public JSONArray jsonArray = null;
		public String defaultData = "";
		
		public ZoneData(){
			index = 0;
			label = "";
			jsonArray = null;
			defaultData = "";
		}

		protected ZoneData(Parcel in) {
			index = in.readInt();
			label = in.readString();
			defaultData = in.readString();
		}

		public static final Creator<ZoneData> CREATOR = new Creator<ZoneData>() {
			@Override
			public ZoneData createFromParcel(Parcel in) {
				return new ZoneData(in);
			}

			@Override
			public ZoneData[] newArray(int size) {
				return new ZoneData[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(index);
			dest.writeString(label);
			dest.writeString(defaultData);
		}
	}
	
	public class SectionRowData {
		public LinkedHashMap<String, RowData> rowIndex = new LinkedHashMap<String, RowData>();
		public LinkedHashMap<Integer, String> rowKeyMap = new LinkedHashMap<Integer, String>();
	}
	
	/**
	 * Only index and label go into the parcel; jsonArray comes back null after unparcelling.
	 */
	public static class RowData implements Parcelable {
		public int index = 0;
		public String label = "";
		public JSONArray jsonArray = null;

		public RowData(){
			index = 0;
			jsonArray = null;
		}

		protected RowData(Parcel in) {
			index = in.readInt();
			label = in.readString();
		}

		public static final Creator<RowData> CREATOR = new Creator<RowData>() {
			@Override
			public RowData createFromParcel(Parcel in) {
				return new RowData(in);
			}

			@Override
			public RowData[] newArray(int size) {
				return new RowData[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(index);
			dest.writeString(label);
		}
	}
	
	public class SectionSeatData {
		public LinkedHashMap<String, SeatData> seatData = new LinkedHashMap<String, SeatData>();
		public LinkedHashMap<Integer, String> seatKeyMap = new LinkedHashMap<Integer, String>();
	}

	public static class SeatData implements Parcelable{
		public int index;
		public String label;
		public String data;
		/**
		 * Declared as HashMap, but both constructors assign a LinkedHashMap, so ext entries keep
		 * insertion order.
		 */
		public HashMap<Integer, ExtData> extMap;

		protected SeatData(Parcel in) {
			index = in.readInt();
			label = in.readString();
			data = in.readString();
			extMap = new LinkedHashMap<>();
			// readMap fills the fresh map and uses ExtData's class loader to rebuild the values
			// that writeMap wrote.
			in.readMap(extMap, ExtData.class.getClassLoader());
		}

		public SeatData(){
			index = 0;
			label = "";
			data = "";
			extMap = new LinkedHashMap<>();
		}

		public static final Creator<SeatData> CREATOR = new Creator<SeatData>() {
			@Override
			public SeatData createFromParcel(Parcel in) {
				return new SeatData(in);
			}

			@Override
			public SeatData[] newArray(int size) {
				return new SeatData[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(index);
			dest.writeString(label);
			dest.writeString(data);
			dest.writeMap(extMap);
		}
	}

	/**
	 * default_data and offset are never set by the parser, so parsed entries keep "" and 0. They
	 * are still written to and read from parcels in the same order.
	 */
	public static class ExtData implements Parcelable, java.io.Serializable{
		public int index = 0;

		public String control_data = "";
		public String default_data = "";
		public int offset = 0;

		protected ExtData(Parcel in) {
			index = in.readInt();
			control_data = in.readString();
			default_data = in.readString();
			offset = in.readInt();
		}

		public ExtData(){
			index = 0;
			control_data = "";
			default_data = "";
			offset = 0;
		}

		public static final Creator<ExtData> CREATOR = new Creator<ExtData>() {
			@Override
			public ExtData createFromParcel(Parcel in) {
				return new ExtData(in);
			}

			@Override
			public ExtData[] newArray(int size) {
				return new ExtData[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(index);
			dest.writeString(control_data);
			dest.writeString(default_data);
			dest.writeInt(offset);
		}

	}

	/**
	 * The parcel holds index then label, read back in the same order.
	 */
	public static class ConcertDate implements Parcelable{
		public int index = 0;
		public String label = "";

		protected ConcertDate(Parcel in) {
			index = in.readInt();
			label = in.readString();
		}

		public ConcertDate(){
			index = 0;
			label = "";
		}

		public static final Creator<ConcertDate> CREATOR = new Creator<ConcertDate>() {
			@Override
			public ConcertDate createFromParcel(Parcel in) {
				return new ConcertDate(in);
			}

			@Override
			public ConcertDate[] newArray(int size) {
				return new ConcertDate[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(index);
			dest.writeString(label);
		}
	}
}

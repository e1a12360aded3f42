/*
 * Exercises ConcertJsonParser level by level on one seat file. parse reads deployed and version
 * into ConcertInfoData, concertDefaultInfoParser reads the concert block, and getDate maps date
 * labels to indexes. The section, row and seat parsers each take the jsonArray kept by the level
 * above and build label-to-data and index-to-label maps. Missing required keys throw
 * JSONException, null input gives null, and SeatData survives a Parcel round trip.
 */
package com.gallavik.seventeen2.Place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConcertJsonParserTest {

    /**
     * The lenient org.json reader accepts unquoted keys and single quotes; seat S1 has two exts
     * sharing index 1, and S2 has no exts and data "0".
     */
    private static final String SEAT_FILE = "{deployed:true,version:'v7',name:'Tour',"
            + "concert:{index:'3',label:'Tour',ext_default:'1,1'},"
            + "seatJson:{date:[{label:'2099-01-01',index:1},{label:'2099-01-02',index:2}],"
            + "sections:[{index:4,label:'A',default:'5,5',rows:[{index:6,label:'R1',seats:["
            + "{index:7,label:'S1',data:'9,9',exts:[{index:1,data:'8'},{index:1,data:'6'}]},"
            + "{index:8,label:'S2',data:'0'}]}]}]}}";

    private final ConcertJsonParser parser = new ConcertJsonParser();

    @Test
    public void parsesEachLevel() throws Exception {
        JSONObject file = new JSONObject(SEAT_FILE);
        ConcertJsonParser.ConcertInfoData info = parser.parse(file);
        assertTrue(info.deployed);
        // The id comes from the version key, not from name.
        assertEquals("v7", info.id);
        assertEquals("3", parser.concertDefaultInfoParser(file).index);
        assertEquals("1,1", parser.concertDefaultInfoParser(file).extDefault);
        // The second date label maps to its index 2.
        assertEquals(Integer.valueOf(2), parser.getDate(file).date.get("2099-01-02"));

        ConcertJsonParser.SectionZoneData zones = parser.concertSectionZoneParser(file);
        ConcertJsonParser.ZoneData zone = zones.zoneIndex.get("A");
        assertEquals(4, zone.index);
        assertEquals("5,5", zone.defaultData);
        assertEquals("A", zones.zoneKeyMap.get(4));

        // The rows are parsed from the jsonArray the zone kept, not from the whole file.
        ConcertJsonParser.SectionRowData rows = parser.concertSectionRowParser(zone.jsonArray);
        assertEquals("R1", rows.rowKeyMap.get(6));

        // Seats are reached the same way, through the row's kept jsonArray looked up by its label
        // "R1".
        ConcertJsonParser.SectionSeatData seats =
                parser.concertSectionSeatParser(rows.rowIndex.get("R1").jsonArray);
        ConcertJsonParser.SeatData seat = seats.seatData.get("S1");
        assertEquals("9,9", seat.data);
        // A repeated ext index replaces the earlier one.
        assertEquals(1, seat.extMap.size());
        assertEquals("6", seat.extMap.get(1).control_data);
        // A seat without exts is still added.
        assertTrue(seats.seatData.get("S2").extMap.isEmpty());
        assertEquals("S2", seats.seatKeyMap.get(8));

        // A parcelled seat comes back with its exts, and what follows it still reads.
        Parcel parcel = Parcel.obtain();
        seat.writeToParcel(parcel, 0);
        // The 42 written after the seat can only be read back if createFromParcel consumes exactly
        // the bytes writeToParcel wrote.
        parcel.writeInt(42);
        // Rewinds so reading starts at the seat.
        parcel.setDataPosition(0);
        assertEquals("6", ConcertJsonParser.SeatData.CREATOR.createFromParcel(parcel).extMap.get(1).control_data);
        assertEquals(42, parcel.readInt());
    }

    @Test
    public void missingKeyThrowsAndNullGivesNull() throws Exception {
        try {
            // The file has deployed and name but no version, and parse must throw.
            parser.parse(new JSONObject("{deployed:true,name:'x',seatJson:{}}"));
            fail("missing version");
        } catch (JSONException expected) {
        }
        try {
            // A section without its default key throws, even with an empty rows array.
            parser.concertSectionZoneParser(new JSONObject("{seatJson:{sections:[{index:1,label:'A',rows:[]}]}}"));
            fail("missing default");
        } catch (JSONException expected) {
        }
        // Null input gives null for both the top-level parse and the seat parser.
        assertNull(parser.parse(null));
        assertNull(parser.concertSectionSeatParser(null));
        // An empty date array yields an empty map, not null.
        assertFalse(parser.getDate(new JSONObject("{seatJson:{date:[]}}")).date.containsKey("x"));
    }
}

/*
 * Pins OpenWeather.ConvertCondition.ConvertConditionResult, which maps an OpenWeather condition id
 * to another integer code. It is tested at the ends of its id ranges and at ids just outside them.
 * Ids matching no range, including 0 and negatives, must give 3200.
 */
package com.peltera.watchface.diamondroyale.weather;

import static com.peltera.watchface.diamondroyale.weather.OpenWeather.ConvertCondition.ConvertConditionResult;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertConditionTest {

    @Test
    public void rangesIncludeBothEnds() {
        // Both 200 and 232 give 4, and likewise 951 and 959 sit at range ends, so each range check
        // includes both of its ends.
        assertEquals(4, ConvertConditionResult(200));
        assertEquals(4, ConvertConditionResult(232));
        assertEquals(11, ConvertConditionResult(501));
        assertEquals(12, ConvertConditionResult(502));
        assertEquals(10, ConvertConditionResult(511));
        assertEquals(12, ConvertConditionResult(531));
        assertEquals(41, ConvertConditionResult(602));
        assertEquals(5, ConvertConditionResult(620));
        assertEquals(10, ConvertConditionResult(622));
        assertEquals(15, ConvertConditionResult(771));
        assertEquals(2, ConvertConditionResult(781));
        assertEquals(32, ConvertConditionResult(800));
        assertEquals(44, ConvertConditionResult(804));
        assertEquals(44, ConvertConditionResult(951));
        assertEquals(24, ConvertConditionResult(959));
        assertEquals(2, ConvertConditionResult(962));
    }

    @Test
    public void unknownIdsGiveRefresh() {
        // 233 is one past 232, and 963 is one past 962, the highest id tested above; 505 and 613
        // fall in gaps inside the 500 and 600 groups.
        assertEquals(3200, ConvertConditionResult(233));
        assertEquals(3200, ConvertConditionResult(505));
        assertEquals(3200, ConvertConditionResult(613));
        assertEquals(3200, ConvertConditionResult(963));
        assertEquals(3200, ConvertConditionResult(0));
        assertEquals(3200, ConvertConditionResult(-1));
    }
}

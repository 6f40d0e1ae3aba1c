/*
 * Checks that three fixed JSON samples held in Json parse as objects with a list array, reading
 * the first article's title, the first bank's phone and the last loan's name.
 */
package com.example.myq59.main.information.bean;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class JsonTest {
    @Test
    public void theThreeListsParse() {
        JsonObject articles = JsonParser.parseString(Json.jsons).getAsJsonObject();
        JsonObject banks = JsonParser.parseString(Json.BankTelJson).getAsJsonObject();
        JsonObject loans = JsonParser.parseString(Json.testJson).getAsJsonObject();
        assertEquals("现金巴士新手教学，快上车！", articles.getAsJsonArray("list").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("95588", banks.getAsJsonArray("list").get(0).getAsJsonObject().get("tel").getAsString());
        // The last entry is reached by index size minus one, so appending entries to that sample
        // changes what this checks.
        assertEquals("名校贷-大额极速贷", loans.getAsJsonArray("list")
                .get(loans.getAsJsonArray("list").size() - 1).getAsJsonObject().get("name").getAsString());
    }
}

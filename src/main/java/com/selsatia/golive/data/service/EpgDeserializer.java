/*
 * Turns a raw Gson JsonObject into an EpgResponse by walking it by hand. deserialize reads the
 * channel array and the cache time, getChannel reads each channel's id and program array, and
 * getProgram reads each program's id, title and two dates. JSON-null entries and entries without
 * an id are kept as null slots, so list positions match the JSON arrays. A missing or JSON-null
 * field becomes null or 0 instead of an error. A value of the wrong JSON kind makes Gson's getAs
 * methods throw.
 */
package com.selsatia.golive.data.service;

import android.support.annotation.NonNull;

import com.selsatia.golive.data.model.EpgResponse;
import com.selsatia.golive.data.model.EpgResponse.EpgResponseChannel;
import com.selsatia.golive.data.model.EpgResponse.EpgResponseProgram;
import com.selsatia.golive.utils.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Builds an EpgResponse by hand from the raw JSON object:
//  "channels" : [...],
//  "epgGridCacheTimeMins" : <minutes>
public class EpgDeserializer {

    private static final String TAG = EpgDeserializer.class.getName();

    private JsonObject json;

    public EpgDeserializer(JsonObject json) {
        this.json = json;
    }

    public EpgResponse deserialize() {
        // get "channels"
        JsonElement channelsElement = json.get("channels");
        // Stays null rather than empty when "channels" is absent or JSON null, so an absent list
        // and an empty array give different results.
        List<EpgResponseChannel> channels = null;
        if (channelsElement != null && !channelsElement.isJsonNull()) {
            JsonArray channelsArray = channelsElement.getAsJsonArray();
            channels = new ArrayList<>(channelsArray.size());
            for (JsonElement element : channelsArray) {
                if (element != null && !element.isJsonNull())
                    channels.add(getChannel(element.getAsJsonObject()));
                else
                    channels.add(null);
            }
        }

        // get "epgGridCacheTimeMins"
        int epgGridCacheTimeMins = 0;
        // Defaults to 0 minutes when the field is missing or null.
        if (json.get("epgGridCacheTimeMins") != null && !json.get("epgGridCacheTimeMins").isJsonNull()) {
            epgGridCacheTimeMins = json.get("epgGridCacheTimeMins").getAsInt();
        }

        return new EpgResponse(epgGridCacheTimeMins, channels);
    }

    private EpgResponseChannel getChannel(@NonNull JsonObject json) {
        EpgResponseChannel epgResponseChannel = new EpgResponseChannel();
        // get "id"
        JsonElement idElement = json.get("id");
        // A channel without an id becomes null as a whole, and its programs are not read.
        if (idElement != null && !idElement.isJsonNull()) {
            epgResponseChannel.setId(idElement.getAsInt());
        } else {
            return null;
        }

        // get "programs"
        JsonElement programsElement = json.get("programs");
        if (programsElement != null && !programsElement.isJsonNull()) {
            JsonArray programs = programsElement.getAsJsonArray();
            List<EpgResponseProgram> programList = new ArrayList<>(programs.size());
            for (JsonElement el : programs) {
                if (el != null && !el.isJsonNull())
                    programList.add(getProgram(el.getAsJsonObject()));
                else
                    programList.add(null);
            }
            epgResponseChannel.setPrograms(programList);
        } else {
            // Missing programs leave the channel with a null list rather than an empty one.
            epgResponseChannel.setPrograms(null);
        }

        return epgResponseChannel;
    }

    private EpgResponseProgram getProgram(@NonNull JsonObject json) {
        EpgResponseProgram epgResponseProgram = new EpgResponseProgram();
        JsonElement element;

        // get "id"
        element = json.get("id");
        // Same rule as for channels: with no id the whole program is returned as null.
        if (element != null && !element.isJsonNull()) {
            epgResponseProgram.setId(element.getAsInt());
        } else {
            return null;
        }

        // get "title"
        element = json.get("title");
        if (element != null && !element.isJsonNull()) {
            epgResponseProgram.setTitle(json.get("title").getAsString());
        } else {
            epgResponseProgram.setTitle(null);
        }

        // get "startDate"
        element = json.get("startDate");
        // Both dates are parsed in GMT with a literal Z suffix. A parse failure is logged and
        // skips the setter for that date, while the rest of the program is still returned.
        try {
            if (element != null && !element.isJsonNull()) {
                Date date = ServiceConstants.INPUT_DATE_FORMATTER.get().parse(element.getAsString());
                epgResponseProgram.setStart(date);
            } else {
                epgResponseProgram.setStart(null);
            }
        } catch (ParseException ex) {
            Log.w(TAG, "#getProgram ->", ex);
        }

        // get "expirationDate"
        element = json.get("expirationDate");
        try {
            if (element != null && !element.isJsonNull()) {
                Date date = ServiceConstants.INPUT_DATE_FORMATTER.get().parse(element.getAsString());
                epgResponseProgram.setExpiration(date);
            } else {
                epgResponseProgram.setExpiration(null);
            }
        } catch (ParseException ex) {
            Log.w(TAG, "#getProgram ->", ex);
        }

        return epgResponseProgram;
    }
}

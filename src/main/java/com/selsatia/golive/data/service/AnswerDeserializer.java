/*
 * Turns a server reply into an Answer by checking which keys a JSON object carries. A code key
 * makes an error answer. Otherwise the first matching key decides which part of the object holds
 * the payload, and a non-object reply is read straight into resultType. The unchecked casts to T
 * rely on resultType matching what the caller expects.
 */
package com.selsatia.golive.data.service;

import com.selsatia.golive.model.Channel;
import com.selsatia.golive.utils.TimeLogger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class AnswerDeserializer<T> implements JsonDeserializer<Answer<T>> {

    private static final String JSON_ERROR_CODE = "code";
    private static final String JSON_ERROR_MESSAGE = "message";
    private static final String JSON_EPG = "epgGridCacheTimeMins";
    private static final String JSON_DEVICES = "devices";
    private static final String JSON_OTTACCOUNT_ID = "ottAccountId";
    private static final String JSON_CHANNELS = "channels";
    private static final String JSON_TOKEN = "token";
    private static final String JSON_TOKEN_EXPIRE = "token_expire";

    private final Type resultType;

    public AnswerDeserializer(Type resultType) {
        this.resultType = resultType;
    }

    @Override
    public Answer<T> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Answer<T> answer;
        if (json.isJsonObject()) {
            JsonObject jObj = json.getAsJsonObject();
            // The presence of code alone makes the reply an error, even when data keys sit beside
            // it. For example, {"code":"E1","message":{}} gives the code E1 with a null message,
            // because the message is not a primitive.
            if (jObj.has(JSON_ERROR_CODE)) {
                JsonElement message = jObj.get(JSON_ERROR_MESSAGE);
                if (message != null && message.isJsonPrimitive()) {
                    answer = new Answer<>(jObj.get(JSON_ERROR_CODE).getAsString(), jObj.get(JSON_ERROR_MESSAGE).getAsString());
                } else {
                    answer = new Answer<>(jObj.get(JSON_ERROR_CODE).getAsString(), null);
                }
            } else {
                T data;
                // Branch order matters: an object carrying both epgGridCacheTimeMins and channels
                // takes this path. The whole object, not one member, goes to EpgDeserializer.
                if (jObj.has(JSON_EPG)) {
                    TimeLogger.log("EPG loaded.");
                    EpgDeserializer epgDeserializer = new EpgDeserializer(jObj);
                    data = (T) epgDeserializer.deserialize();
                    TimeLogger.log("EPG parsed.");
                } else if (jObj.has(JSON_DEVICES) && jObj.has(JSON_OTTACCOUNT_ID)) {
                    data = context.deserialize(jObj.get(JSON_DEVICES), resultType);
                } else if (jObj.has(JSON_CHANNELS)) {
                    data = context.deserialize(jObj.get(JSON_CHANNELS), resultType);
                    // A missing token or token_expire stays null, and that null is still set on
                    // each channel below.
                    String token = null;
                    if (jObj.has(JSON_TOKEN)) {
                        token = jObj.get(JSON_TOKEN).getAsString();
                    }
                    Date tokenExpire = null;
                    if (jObj.has(JSON_TOKEN_EXPIRE)) {
                        tokenExpire = context.deserialize(jObj.get(JSON_TOKEN_EXPIRE), Date.class);
                    }
                    // The channel list carries a shared token that is copied onto every channel
                    Type channelListType = new TypeToken<ArrayList<Channel>>() {
                    }.getType();
                    // TypeToken types compare structurally, so this holds only when the caller
                    // asked for exactly ArrayList<Channel>. For any other result type the token is
                    // read but not applied.
                    if (data != null && channelListType.equals(resultType)) {
                        ArrayList<Channel> channels = (ArrayList<Channel>) data;
                        for (Channel channel : channels) {
                            channel.setToken(token);
                            channel.setTokenExpire(tokenExpire);
                        }
                    }
                } else {
                    // With none of the known keys, the top-level fields of the whole object map
                    // onto resultType.
                    data = context.deserialize(jObj, resultType);
                }
                answer = new Answer<>(data);
            }
        } else {
            // Arrays and primitives at the top level skip the key checks and always become a
            // success answer.
            T data = context.deserialize(json, resultType);
            answer = new Answer<>(data);
        }
        return answer;
    }

}

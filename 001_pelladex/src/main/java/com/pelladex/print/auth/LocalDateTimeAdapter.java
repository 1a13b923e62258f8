package com.pelladex.print.auth;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Gson adapter for LocalDateTime (AuthUser.oauthDue), written as ISO text, null kept as null.
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

	@Override
	public void write(JsonWriter out, LocalDateTime value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			// ISO local form, date "T" time with optional fraction, with no zone or offset.
			out.value(value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		}
	}

	@Override
	public LocalDateTime read(JsonReader in) throws IOException {
		// A JSON null must be consumed with nextNull, because nextString throws on it.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return LocalDateTime.parse(in.nextString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}
}

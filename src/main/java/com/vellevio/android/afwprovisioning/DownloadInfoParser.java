/*
 * Reads one JSON object into a DownloadInfo by mapping the keys Sha1, Sha256 and Url to its
 * setters and skipping any other key. The stream overload decodes the bytes as UTF-8 and closes
 * the reader when done.
 */
package com.vellevio.android.afwprovisioning;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DownloadInfoParser {

	/**
	 * The reader must be positioned at an object. Key matching is case-sensitive, keys that are
	 * absent stay null, and a repeated key overwrites the earlier value.
	 */
	public static DownloadInfo parse(JsonReader reader) throws IOException {

		DownloadInfo response = new DownloadInfo();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("Sha1")) {
				response.setSha1(reader.nextString());
			} else if (name.equals("Sha256")) {
				response.setSha256(reader.nextString());
			}
			else if (name.equals("Url")) {
				response.setUrl(reader.nextString());
			} else {
				// ignore unknown fields
				reader.skipValue();
			}
		}
		reader.endObject();

		return response;
	}

	public static DownloadInfo parse(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			return parse(reader);
		} finally {
			// Runs even when parsing throws, and closing the JsonReader also closes the wrapped
			// reader and the caller's stream.
			reader.close();
		}
	}
}

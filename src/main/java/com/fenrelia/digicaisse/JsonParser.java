/*
 * Turns JSON text, a file or a stream into a JSONObject, returning an empty object when the text
 * is malformed or the file cannot be opened.
 */
package com.fenrelia.digicaisse;

import android.content.Context;

import com.fenrelia.digicaisse.network.Stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static JSONObject parse(String json) {
		JSONObject jObj;
		try {
			json = json.trim();
			
			// JSONObject cannot read arrays, so an empty array maps to an empty object; any other
			// array fails and also yields an empty object. A null json throws NullPointerException
			// from trim.
			if(json.isEmpty() || json.equals("[]"))
				json = "{}";
			
			jObj = new JSONObject(json);
		} catch(JSONException e) {
			Log.msg("JsonParser - ", "La chaine JSON est mal formée:", json);
			e.printStackTrace();
			jObj = new JSONObject();
		}
		return jObj;
	}

	public static JSONObject parse(Context context, String filepath) {
		File file = Utils.getFileHandle(context, filepath);

		JSONObject jsonObject;

		try{
			FileInputStream is = new FileInputStream(file);
			jsonObject = parse(is);
		} catch (IOException e) {
			Log.msg("JsonParser", "Le fichier JSON '" + filepath + "' n'existe pas");
			e.printStackTrace();
            jsonObject = new JSONObject();
		}

		return jsonObject;
	}

	public static JSONObject parse(InputStream in) {
		return parse(Stream.read(in));
	}
}

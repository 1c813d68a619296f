/*
 * Audio media parsed entirely by Media's constructor; it adds no fields or behavior.
 */
package net.elbenia.sermonnet.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Media implements Serializable{
	public Audio(JSONObject json) throws JSONException {
		super(json);
	}
}
